/*
 * Holds the listener an ad countdown tells when it ends; finishCountdown nulls it, so a later
 * finish tells nobody.
 */
package control;

/**
 * Owns an ad countdown and the listener that hears when it ends.
 */
public class CountdownHost {

    /** Told when the countdown ends; an ads.timer.CountdownListener or null. */
    public Object countdownListener;

    /** Ends the countdown: the listener is released, so nobody is told again. */
    public void finishCountdown() {
        countdownListener = null;
    }
}

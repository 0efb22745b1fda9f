/*
 * Callback that a finishing AdCountdown reaches through its host's listener field.
 */
package ads.timer;

public interface CountdownListener {

    void onCountdownFinished();

}

/*
 * Countdown timer that ignores ticks; when it finishes, it notifies the host's countdown listener,
 * if one is set, then tells the host to finish.
 */
package ads.timer;

import android.os.CountDownTimer;

import control.CountdownHost;

public final class AdCountdown extends CountDownTimer {

    public final CountdownHost owner;

    public AdCountdown(CountdownHost owner, long totalTime, long interval) {
        super(totalTime, interval);
        this.owner = owner;
    }

    @Override
    public void onTick(long millisUntilFinished) { }

    @Override
    public void onFinish() {
        CountdownListener callback = (CountdownListener) owner.countdownListener;
        if (callback != null) callback.onCountdownFinished();
        // Runs whether or not a listener was set, always after it.
        owner.finishCountdown();
    }
}

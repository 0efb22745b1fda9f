/*
 * Drives AdCountdown on Robolectric's main looper. Listener and host calls go into one shared
 * buffer, so the test can check their order and timing, including a null field and a field that is
 * not a listener.
 */
package ads.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import control.CountdownHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdCountdownTest {

    private final StringBuilder events = new StringBuilder();

    private CountdownHost host(Object listener) {
        CountdownHost host = new CountdownHost() {
            @Override
            public void finishCountdown() {
                events.append("finish;");
                super.finishCountdown();
            }
        };
        host.countdownListener = listener;
        return host;
    }

    /**
     * Advances the main looper clock by millis, running every task the countdown has posted for
     * that span.
     */
    private static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void finishedCountdownTellsTheListenerThenFinishesTheHost() {
        CountdownHost host = host((CountdownListener) () -> events.append("told;"));
        new AdCountdown(host, 3000, 1000).start();
        // Only two of the three seconds have passed, so nothing may have fired yet.
        runFor(2000);
        assertEquals("", events.toString());
        runFor(1000);
        // The listener is told first, then the host finishes and drops it.
        assertEquals("told;finish;", events.toString());
        assertNull(host.countdownListener);

        events.setLength(0);
        // With no listener nothing is told, but the host still finishes.
        new AdCountdown(host(null), 3000, 1000).start();
        runFor(3000);
        assertEquals("finish;", events.toString());

        AdCountdown wrongListener = new AdCountdown(host("not a listener"), 3000, 1000);
        // Calling onFinish directly shows the field is cast to CountdownListener with no type
        // check first.
        assertThrows(ClassCastException.class, wrongListener::onFinish);
    }
}

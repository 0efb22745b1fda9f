/*
 * Tests RunnerApplication's startup through the stubbed metrics and runner, reading back their
 * Android log lines by tag. The first test checks activation, activity tracking and runner
 * initialisation. The second reruns onCreate twice, first with the failed-library flag set and
 * then under a non-main process name, and expects no runner log either time.
 */
package com.jaldania.learncolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.yoyogames.runner.RunnerJNILib;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RunnerApplicationTest {

    /**
     * Joins every message logged under the tag, one per line, so an empty string means nothing was
     * logged.
     */
    private static String log(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) text.append(item.msg).append('\n');
        return text.toString();
    }

    @Test
    public void startActivatesMetricsTracksActivitiesAndInitialisesRunnerInMainProcess() {
        RunnerApplication app = (RunnerApplication) RuntimeEnvironment.getApplication();
        assertEquals("com.jaldania.learncolors", app.getPackageName());
        assertEquals("activated with API key YOUR_APPMETRICA_API_KEY\n", log("YandexMetrica"));
        assertEquals("runner initialised\n", log("RunnerJNILib"));

        Robolectric.buildActivity(Activity.class).setup();
        // setup drives the activity to resumed, which the auto-tracking callback logs.
        assertTrue(log("YandexMetrica").contains("activity resumed: android.app.Activity"));
    }

    @Test
    public void runnerIsNotInitialisedInAnotherProcessOrWhenItsLibraryFailed() {
        RunnerApplication app = (RunnerApplication) RuntimeEnvironment.getApplication();
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The first running process lends its pid to the remote process built below.
        ActivityManager.RunningAppProcessInfo main = manager.getRunningAppProcesses().get(0);

        RunnerJNILib.ms_loadLibraryFailed = true;
        try {
            // Clearing the log separates this onCreate call from the startup output.
            ShadowLog.clear();
            app.onCreate();
            assertEquals("", log("RunnerJNILib"));
        } finally {
            // The flag is static, so it is reset in finally lest it leak into other tests.
            RunnerJNILib.ms_loadLibraryFailed = false;
        }

        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
                "com.jaldania.learncolors:remote", main.pid, null);
        shadowOf(manager).setProcesses(Collections.singletonList(other));
        ShadowLog.clear();
        app.onCreate();
        assertEquals("", log("RunnerJNILib"));
    }
}

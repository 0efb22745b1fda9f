/*
 * Sets up the app when its process starts: it activates AppMetrica analytics with automatic
 * activity tracking, then starts the native runner. The runner starts only when this process is
 * the app's main one and the runner's library-load failure flag is not set. The main process is
 * found by matching this process's pid against the running app processes and comparing that
 * entry's name with the package name.
 */
package com.jaldania.learncolors;

import android.app.ActivityManager;
import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yoyogames.runner.RunnerJNILib;

public class RunnerApplication  extends MultiDexApplication
{
    @Override
    public void onCreate() {
        super.onCreate();
        // Creating an extended library configuration.
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build();
        // Initializing the AppMetrica SDK.
        YandexMetrica.activate(getApplicationContext(), config);
        // Automatic tracking of user activity.
        YandexMetrica.enableActivityAutoTracking(this);

        // Secondary processes of the same app also run onCreate, so this check keeps the runner
        // from starting there.
        if (isMainProcess() && !RunnerJNILib.ms_loadLibraryFailed) {
            RunnerJNILib.Init();
        }
    }

    private boolean isMainProcess() {
        return getPackageName().equals(getCurrentProcessName());
    }

    private String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        // When no running entry has this pid, the result is null, and isMainProcess then returns
        // false because equals(null) is false.
        return null;
    }
}

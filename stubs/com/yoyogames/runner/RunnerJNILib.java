// Stand-in for the game engine's native runner, which is not rebuilt here. There is no native
// library to load, so it never fails to load; Init() only logs that the runner was initialised.
package com.yoyogames.runner;

import android.util.Log;

public class RunnerJNILib {

    public static boolean ms_loadLibraryFailed = false;

    public static void Init() {
        Log.i("RunnerJNILib", "runner initialised");
    }
}

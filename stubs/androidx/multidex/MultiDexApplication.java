// Stand-in for androidx.multidex's MultiDexApplication, which no registry here serves. On API 21
// and up the platform loads every dex file itself, so the class adds nothing to Application.
package androidx.multidex;

import android.app.Application;

/**
 * Unlike the library class, this stub has no attachBaseContext override calling MultiDex.install.
 */
public class MultiDexApplication extends Application {
}

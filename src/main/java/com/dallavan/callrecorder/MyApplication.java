/*
 * Keeps the application object in a static field from onCreate on, so code with no Context of its
 * own can reach the app context and the saved tree URI preference.
 */
package com.dallavan.callrecorder;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;
import android.preference.PreferenceManager;

public class MyApplication extends Application {
    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // file:// links for share and open with, as before Android 7
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    public static Context getAppContext() {
        // Works only after onCreate has run; before that, instance is null.
        return instance.getApplicationContext();
    }

    public static String getUriTree() {
        // Null when no tree URI has been saved.
        return PreferenceManager.getDefaultSharedPreferences(instance).getString("uri_tree", null);
    }
}

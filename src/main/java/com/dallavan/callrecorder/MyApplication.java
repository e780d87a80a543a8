package com.dallavan.callrecorder;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

public class MyApplication extends Application {
    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static String getUriTree() {
        return PreferenceManager.getDefaultSharedPreferences(instance).getString("uri_tree", null);
    }
}

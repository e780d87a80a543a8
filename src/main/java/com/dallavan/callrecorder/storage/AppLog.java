/*
 * Thin wrappers over android.util.Log: debug and info lines use the fixed tag unless one is given,
 * and logError joins its arguments with spaces.
 */
package com.dallavan.callrecorder.storage;

import android.text.TextUtils;
import android.util.Log;

public class AppLog {
    private static final String TAG = "CallRecorder";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logWithTag(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logError(String... messages) {
        Log.e(TAG, TextUtils.join(" ", messages));
    }

    public static void print(String message) {
        Log.i(TAG, message);
    }
}

/*
 * Shows a toast from either a text or a string resource, in the given duration.
 */
package com.dallavan.callrecorder.view;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static void show(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static void show(Context context, int messageRes, int duration) {
        Toast.makeText(context, messageRes, duration).show();
    }
}

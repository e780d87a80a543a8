/*
 * Builds a titled message dialog with a single OK button in the app's alert style, setting the
 * window's animation style to DialogAnimation; returns null when no context is given.
 */
package com.dallavan.callrecorder.storage;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import com.lockscreen.recorder.callrecorder.R;

public class DialogFactory {
    public static AlertDialog createDialog(Context context, String title,
                                           String message) {
        AlertDialog mDialog = null;
        if (context != null) {
            mDialog = (new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                    .setTitle(title).setMessage(message).setPositiveButton(
                            R.string.dialog_btn_ok, null)).create();
            if (mDialog.getWindow() != null) {
                WindowManager.LayoutParams wmlp = mDialog.getWindow().getAttributes();
                wmlp.windowAnimations = R.style.DialogAnimation;
            }
        }

        return mDialog;
    }
}

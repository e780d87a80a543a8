/*
 * Base for fragments that show one AlertDialog at a time through showDialog. showDialog keeps the
 * latest dialog in the protected field and applies the DialogAnimation window style before showing
 * it. When the enable_app_lock preference is on, onPause dismisses that dialog if it is showing;
 * goBack pops the activity's fragment back stack.
 */
package com.dallavan.callrecorder.fragment;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.dallavan.callrecorder.storage.AppUtils;
import com.lockscreen.recorder.callrecorder.R;

public abstract class BaseFragment extends Fragment {
    protected AlertDialog dialog = null;

    @Override
    public void onPause() {
        if (AppUtils.getPreferences(getActivity()).getBoolean("enable_app_lock", false)
                && dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onPause();
    }

    public void showDialog(AlertDialog.Builder builder) {
        dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    public void goBack() {
        getActivity().getSupportFragmentManager().popBackStack();
    }
}

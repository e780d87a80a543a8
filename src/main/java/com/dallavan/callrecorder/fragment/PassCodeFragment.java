/*
 * Shows a four-digit code screen for one of three actions given in its arguments: set a code,
 * disable the lock, or unlock. A full entry clears the field and goes to checkCode. Setting needs
 * the same code twice before it is saved. The other two actions compare the entry with the saved
 * code. A match ends the screen through the base goBack, while a plain back press on the unlock
 * screen finishes the activity instead. Results go to the target fragment as request 4 with result
 * 16 or 17.
 */
package com.dallavan.callrecorder.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dallavan.callrecorder.storage.AppUtils;
import com.lockscreen.recorder.callrecorder.R;

public class PassCodeFragment extends BaseFragment {
    public static final String ACTION_SET_PASSWORD = "action_set_password";
    public static final String ACTION_DISABLE_PASS = "action_disable_pass";
    public static final String ACTION_UNLOCK = "action_unlock";

    private String action;
    /**
     * First entry while setting a code; null until then, and reset to null when the second entry
     * does not match.
     */
    private String firstCode;
    private SharedPreferences prefs;
    private TextView titleText, messageText;
    private EditText codeEdit;

    public static PassCodeFragment newInstance(String action) {
        PassCodeFragment fragment = new PassCodeFragment();
        Bundle args = new Bundle();
        args.putString("action", action);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pass_code, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The action is read once from the arguments set by newInstance.
        action = getArguments().getString("action");
        prefs = AppUtils.getPreferences(getActivity());
        titleText = (TextView) view.findViewById(R.id.text_pass_title);
        messageText = (TextView) view.findViewById(R.id.text_pass_message);
        codeEdit = (EditText) view.findViewById(R.id.edit_pass_code);
        titleText.setText(ACTION_SET_PASSWORD.equals(action) ? R.string.pass_title_new : R.string.pass_title_enter);
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Acts only once the fourth character is typed.
                if (s.length() == 4) {
                    String code = s.toString();
                    // Clearing first empties the field for the next try. The change this triggers
                    // has length 0 and is ignored, so checkCode runs once per entry.
                    s.clear();
                    checkCode(code);
                }
            }
        });
        codeEdit.requestFocus();
        // Posted so the keyboard request runs after the view has been laid out and has focus.
        codeEdit.post(new Runnable() {
            @Override
            public void run() {
                getInputManager().showSoftInput(codeEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    private void checkCode(String code) {
        if (ACTION_SET_PASSWORD.equals(action)) {
            // The first entry is only kept, and the same code must be typed again to confirm it.
            if (firstCode == null) {
                firstCode = code;
                titleText.setText(R.string.pass_title_confirm);
                messageText.setText("");
            } else if (firstCode.equals(code)) {
                SharedPreferences.Editor editor = prefs.edit().putString("pass_code", code);
                // With a target fragment, the new code also turns the lock on and reports result
                // 16. Without one, only the code is saved.
                if (getTargetFragment() != null) {
                    editor.putBoolean("enable_app_lock", true).apply();
                    getTargetFragment().onActivityResult(4, 16, null);
                } else {
                    editor.apply();
                }
                // Calls the base goBack directly, so this fragment's own back handling is skipped.
                super.goBack();
            } else {
                firstCode = null;
                titleText.setText(R.string.pass_title_new);
                messageText.setText(R.string.msg_pass_not_match);
            }
        } else if (code.equals(prefs.getString("pass_code", null))) {
            if (ACTION_DISABLE_PASS.equals(action)) {
                prefs.edit().putBoolean("enable_app_lock", false).apply();
                // Disabling needs a target fragment, since it is called without a null check.
                getTargetFragment().onActivityResult(4, 17, null);
            }
            super.goBack();
        } else {
            messageText.setText(R.string.msg_wrong_pass);
        }
    }

    private InputMethodManager getInputManager() {
        return (InputMethodManager) codeEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard while the field still has its window token, before the view is torn
        // down.
        getInputManager().hideSoftInputFromWindow(codeEdit.getWindowToken(), 0);
        super.onDestroyView();
    }

    @Override
    public void goBack() {
        if (ACTION_UNLOCK.equals(action)) {
            // Backing out of the unlock screen finishes the activity, so the content beneath it
            // stays hidden. A correct code avoids this path because checkCode calls the base
            // goBack instead.
            getActivity().finish();
        } else {
            super.goBack();
        }
    }
}

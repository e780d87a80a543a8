package com.dallavan.callrecorder.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.storage.AppUtils;
import com.lockscreen.recorder.callrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.dallavan.callrecorder.fragment.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExcludedNumbersFragmentTest {
    private MainActivity activity;
    private ExcludedNumbersFragment fragment;

    @After
    public void tearDown() throws Exception {
        closeDatabase();
    }

    private String add(String number) {
        ShadowToast.reset();
        click(fragment, R.id.btn_action);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void addByHandChecksTheNumberAndDropsTheCountryCode() {
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("vn");
        activity = start();
        click(openSettings(activity), R.id.excluded_numbers);
        fragment = waitFor(activity, ExcludedNumbersFragment.class);

        assertEquals(activity.getString(R.string.msg_number_empty), add(" "));
        assertEquals(activity.getString(R.string.msg_incorrect_phone_number_format), add("0912a45"));
        assertEquals(null, add("+84 912 345 678"));
        assertEquals("0912345678;", AppUtils.getPreferences(activity).getString("excluded_numbers", ""));
        assertEquals(activity.getString(R.string.msg_exist_number), add("0912345678"));
        assertEquals("0912345678;", AppUtils.getPreferences(activity).getString("excluded_numbers", ""));
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}

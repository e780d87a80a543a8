package com.dallavan.callrecorder.fragment;

import android.content.SharedPreferences;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.storage.AppUtils;
import com.lockscreen.recorder.callrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static com.dallavan.callrecorder.fragment.AppDriver.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PassCodeFragmentTest {
    private final SharedPreferences prefs = AppUtils.getPreferences(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() throws Exception {
        closeDatabase();
    }

    private static String message(PassCodeFragment fragment) {
        return ((TextView) fragment.getView().findViewById(R.id.text_pass_message)).getText().toString();
    }

    private static boolean lockSwitch(SettingFragment settings) {
        return ((SwitchCompat) settings.getView().findViewById(R.id.switch_app_lock)).isChecked();
    }

    @Test
    public void setPasswordTypedTwiceTurnsLockOn() {
        MainActivity activity = start();
        SettingFragment settings = openSettings(activity);
        click(settings, R.id.app_lock);
        PassCodeFragment passCode = waitFor(activity, PassCodeFragment.class);
        typeCode(passCode, "1234");
        typeCode(passCode, "5678");
        assertEquals(activity.getString(R.string.msg_pass_not_match), message(passCode));
        assertNull(prefs.getString("pass_code", null));
        typeCode(passCode, "1234");
        typeCode(passCode, "1234");
        assertEquals("1234", prefs.getString("pass_code", null));
        assertTrue(prefs.getBoolean("enable_app_lock", false));
        assertSame(settings, waitFor(activity, SettingFragment.class));
        assertTrue(lockSwitch(settings));

        // change password: only the code changes
        click(settings, R.id.change_password);
        passCode = waitFor(activity, PassCodeFragment.class);
        typeCode(passCode, "4321");
        typeCode(passCode, "4321");
        waitFor(activity, SettingFragment.class);
        assertEquals("4321", prefs.getString("pass_code", null));
        assertTrue(prefs.getBoolean("enable_app_lock", false));
    }

    @Test
    public void disableNeedsTheCurrentCode() {
        prefs.edit().putBoolean("enable_app_lock", true).putString("pass_code", "1234").commit();
        MainActivity activity = start();
        typeCode(activity.getSupportFragmentManager().findFragmentById(R.id.lock_layout), "1234");
        SettingFragment settings = openSettings(activity);
        assertTrue(lockSwitch(settings));
        click(settings, R.id.app_lock);
        PassCodeFragment passCode = waitFor(activity, PassCodeFragment.class);
        typeCode(passCode, "0000");
        assertEquals(activity.getString(R.string.msg_wrong_pass), message(passCode));
        assertTrue(prefs.getBoolean("enable_app_lock", false));
        assertSame(passCode, waitFor(activity, PassCodeFragment.class));
        typeCode(passCode, "1234");
        assertSame(settings, waitFor(activity, SettingFragment.class));
        assertFalse(prefs.getBoolean("enable_app_lock", false));
        assertFalse(lockSwitch(settings));
    }

    @Test
    public void lockAsksForCodeAtStartAndAfterBackground() {
        prefs.edit().putBoolean("enable_app_lock", true).putString("pass_code", "1234").commit();
        grantPermissions();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        PassCodeFragment lock = (PassCodeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.lock_layout);
        typeCode(lock, "9999");
        assertEquals(activity.getString(R.string.msg_wrong_pass), message(lock));
        typeCode(lock, "1234");
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.lock_layout));
        waitFor(activity, MainFragment.class);

        controller.pause().stop().start().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.lock_layout) instanceof PassCodeFragment);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

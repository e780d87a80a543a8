package com.dallavan.callrecorder.fragment;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.storage.CallDatabase;
import com.lockscreen.recorder.callrecorder.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

// Starts the app as a user does and finds the screens it shows
class AppDriver {

    static MainActivity start() {
        grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(activity, MainFragment.class);
        return activity;
    }

    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static <T extends Fragment> T waitFor(MainActivity activity, Class<T> type) {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    static SettingFragment openSettings(MainActivity activity) {
        waitFor(activity, MainFragment.class).getView().findViewById(R.id.nav_setting).performClick();
        return waitFor(activity, SettingFragment.class);
    }

    static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void typeCode(Fragment passCode, String code) {
        ((EditText) passCode.getView().findViewById(R.id.edit_pass_code)).setText(code);
        ShadowLooper.idleMainLooper();
    }

    static void closeDatabase() throws Exception {
        Field f = CallDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) != null) {
            ((CallDatabase) f.get(null)).close();
        }
        f.set(null, null);
    }
}

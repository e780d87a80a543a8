package com.dallavan.callrecorder.fragment;

import android.os.Environment;
import android.support.v7.app.AlertDialog;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.storage.CallDatabase;
import com.lockscreen.recorder.callrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import static com.dallavan.callrecorder.fragment.AppDriver.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    @After
    public void tearDown() throws Exception {
        closeDatabase();
    }

    private static File record(String name, boolean favorite) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.createNewFile();
        long threeDaysAgo = System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L;
        CallDatabase.getInstance(RuntimeEnvironment.getApplication()).insertCall(new CallRecord("0912345678", null,
                CallRecord.TYPE_INCOMING, threeDaysAgo, "", favorite, file.getPath(), 1000, "01/01/2026"));
        return file;
    }

    @Test
    public void autoDeleteIsAppliedByTheSplashAtNextStart() throws Exception {
        File old = record("old.amr", false);
        File favourite = record("fav.amr", true);
        MainActivity activity = start();
        assertEquals(2, CallDatabase.getInstance(activity).getAllCalls().size());

        click(openSettings(activity), R.id.auto_delete_record);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();

        start();
        List<CallRecord> calls = CallDatabase.getInstance(activity).getAllCalls();
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).isFavorite());
        assertFalse(old.exists());
        assertTrue(favourite.exists());
    }
}

/*
 * Tests the options sheet opened from a record row: favourite, note and delete changing the stored
 * record and its file, upload through a Drive folder picker into a service, the no-network case,
 * and the intents and screens of the remaining actions. setUp stores one record and starts the
 * app. openSheet clicks the options button of row 1 and returns the sheet's dialog, and stored
 * reads the first record back from the database. The sheet is opened anew for each action.
 */
package com.dallavan.callrecorder.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.MyApplication;
import com.dallavan.callrecorder.TestApp;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.service.DriveUploadService;
import com.dallavan.callrecorder.storage.CallDatabase;
import com.google.android.gms.drive.DriveId;
import com.lockscreen.recorder.callrecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallActionSheetTest {
    private MainActivity activity;
    private CallDatabase database;

    @Before
    public void setUp() {
        // Inserted before start so the first list already holds it; row 0 of that list is its day
        // header, so the record sits at row 1, which openSheet clicks.
        TestApp.insertRecord("0912345678", null, 1, System.currentTimeMillis(), false);
        activity = TestApp.startMain();
        // The same singleton the activity uses, so reads here see the app's writes.
        database = CallDatabase.getInstance(activity);
    }

    @After
    public void tearDown() {
        TestApp.resetDatabase();
    }

    private Dialog openSheet() {
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
        RecyclerView list = (RecyclerView) main.getCallListFragment(0).getView().findViewById(R.id.rv_call);
        TestApp.clickInRow(list, 1, R.id.btn_record_options);
        // The sheet is a child fragment of MainFragment, found by its TAG; its dialog is read
        // right after the click, with no idling.
        return ((CallActionSheet) main.getChildFragmentManager().findFragmentByTag(CallActionSheet.TAG)).getDialog();
    }

    private CallRecord stored() {
        // Null once the only record is deleted, which the last step of the first test checks.
        return database.getAllCalls().isEmpty() ? null : database.getAllCalls().get(0);
    }

    @Test
    public void favouriteNoteAndDeleteChangeTheDatabase() {
        openSheet().findViewById(R.id.action_add_to_fav).performClick();
        assertTrue(stored().isFavorite());

        // Editing the note opens a second dialog, reached as ShadowDialog's latest one after
        // idling lets it show.
        openSheet().findViewById(R.id.action_edit).performClick();
        TestApp.idleFor(50);
        AlertDialog noteDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) noteDialog.findViewById(R.id.edit_text)).setText("call back tomorrow");
        noteDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idleFor(50);
        assertEquals("call back tomorrow", stored().getNote());

        // The path is captured before deletion, since stored() returns null afterwards.
        File file = new File(stored().getFilePath());
        openSheet().findViewById(R.id.action_delete).performClick();
        TestApp.idleFor(50);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idleFor(50);
        assertNull(stored());
        assertFalse(file.exists());
    }

    @Test
    public void uploadGoesThroughTheFolderPickerIntoTheChosenDriveFolder() {
        String path = stored().getFilePath();
        openSheet().findViewById(R.id.action_upload).performClick();
        // The folder pick goes out as an intent sender for a result with request code 198, and the
        // test answers it on the same code.
        assertEquals(198, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // The upload's result is read from this local folder: the copy must appear under it with
        // the recording's file name and length.
        final File folder = new File(Environment.getExternalStorageDirectory(), "Drive/Recordings");
        folder.mkdirs();
        // The picker's answer carries the chosen folder's DriveId under the response_drive_id
        // extra.
        Intent result = new Intent().putExtra("response_drive_id", DriveId.decodeFromString("DriveId:Recordings"));
        shadowOf(activity).callOnActivityResult(198, Activity.RESULT_OK, result);

        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DriveUploadService.class.getName(), upload.getComponent().getClassName());
        // Robolectric only records started services, so the test builds the service from the
        // recorded intent and runs onStartCommand itself.
        Robolectric.buildService(DriveUploadService.class, upload).create().startCommand(0, 1);
        final File uploaded = new File(folder, new File(path).getName());
        // Polled, as the copy can finish after startCommand returns.
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return uploaded.exists();
            }
        });
        assertEquals(new File(path).length(), uploaded.length());
    }

    @Test
    public void uploadWithoutNetworkShowsTheMessageAndUploadsNothing() {
        // With no active network the upload must stop before the picker, so neither an intent
        // sender request nor a started service is recorded.
        shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        openSheet().findViewById(R.id.action_upload).performClick();
        assertEquals(activity.getString(R.string.not_connect_internet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** As Android 7+ starts an app that targets 24 or more: a file:// link handed to another app kills it. */
    public static class FileUriCheckApp extends MyApplication {
        @Override
        public void onCreate() {
            // Called reflectively because enableDeathOnFileUriExposure is a hidden StrictMode
            // method, and before super.onCreate so it is in force before any activity starts.
            ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
            super.onCreate();
        }
    }

    @Test
    @Config(application = FileUriCheckApp.class)
    public void theOtherActionsSendTheirIntentsAndScreens() {
        CallRecord record = stored();
        openSheet().findViewById(R.id.action_share).performClick();
        // Share and open-with start a chooser, and the real intent sits inside it as EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The stream URI's path must equal the record's file path.
        assertEquals(record.getFilePath(), ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        openSheet().findViewById(R.id.action_open_with).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(record.getFilePath(), view.getData().getPath());

        openSheet().findViewById(R.id.action_call).performClick();
        // Calling uses a tel: URI built from the stored number.
        assertEquals("tel:0912345678", shadowOf(activity).getNextStartedActivity().getDataString());

        openSheet().findViewById(R.id.action_add_to_contact).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals("0912345678", add.getStringExtra(android.provider.ContactsContract.Intents.Insert.PHONE));

        openSheet().findViewById(R.id.action_detail).performClick();
        TestApp.idleFor(50);
        // The detail dialog shows its text in the platform message view, which must name both the
        // number and the file path.
        String detail = ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(detail.contains("0912345678") && detail.contains(record.getFilePath()));

        openSheet().findViewById(R.id.action_history).performClick();
        TestApp.idleFor(50);
        // History replaces the main fragment in the same container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof HistoryFragment);
    }
}

/*
 * Exercises the settings screen through MainActivity: the pass code lock, the excluded numbers,
 * the recording source and automatic deletion of recordings. The helpers open settings, starting
 * the activity on first use, and click views. They also type a code and return the message shown,
 * and pick items from the latest list dialog. Each helper idles afterwards, so that fragment
 * changes land before the next step. Results are read from the shared preferences the screens
 * write, from the fragment on top of a container, and from toasts.
 */
package com.dallavan.callrecorder.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.TestApp;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.service.CallRecorderService;
import com.dallavan.callrecorder.storage.AppUtils;
import com.dallavan.callrecorder.storage.CallDatabase;
import com.lockscreen.recorder.callrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    /**
     * These are the same preferences the app uses: values written here before a start act as saved
     * settings, and values written by the screens are checked here.
     */
    private final SharedPreferences prefs = AppUtils.getPreferences(RuntimeEnvironment.getApplication());
    /**
     * Set by openSettings or by a test that starts the activity itself; top() needs it.
     */
    private MainActivity activity;

    @After
    public void tearDown() {
        TestApp.resetDatabase();
    }

    private Fragment top(int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    private SettingFragment openSettings() {
        // Reuses an activity that is already running, so a test that unlocked it first stays on
        // the same instance.
        if (activity == null) {
            activity = TestApp.startMain();
        }
        // The settings entry lives in the main fragment, and after the click the settings fragment
        // takes its place in the same container.
        click(top(R.id.main_layout), R.id.nav_setting);
        return (SettingFragment) top(R.id.main_layout);
    }

    private static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        // Idling afterwards lets work posted by the click run before the caller inspects the
        // screen.
        TestApp.idleFor(20);
    }

    /**
     * Sets the whole code at once and returns the message line under the field, which shows how
     * the fragment judged that entry.
     */
    private static String type(Fragment passCode, String code) {
        View view = passCode.getView();
        ((EditText) view.findViewById(R.id.edit_pass_code)).setText(code);
        TestApp.idleFor(20);
        return ((TextView) view.findViewById(R.id.text_pass_message)).getText().toString();
    }

    private static boolean lockSwitch(SettingFragment settings) {
        return ((SwitchCompat) settings.getView().findViewById(R.id.switch_app_lock)).isChecked();
    }

    private static void pickItem(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        TestApp.idleFor(20);
    }

    @Test
    public void passCodeTypedTwiceTurnsLockOn() {
        SettingFragment settings = openSettings();
        // With no code stored, the app lock row replaces settings with the pass code fragment, so
        // a new code can be set.
        click(settings, R.id.app_lock);
        Fragment passCode = top(R.id.main_layout);
        type(passCode, "1234");
        // A second entry that differs from the first is rejected with the mismatch message.
        assertEquals(activity.getString(R.string.msg_pass_not_match), type(passCode, "5678"));
        // After a mismatch the entry starts over, so this 1234 counts as a first entry again and
        // nothing is stored yet.
        type(passCode, "1234");
        assertNull(prefs.getString("pass_code", null));
        type(passCode, "1234");
        assertEquals("1234", prefs.getString("pass_code", null));
        assertTrue(prefs.getBoolean("enable_app_lock", false));
        // A confirmed code returns to the same settings instance, and its switch shows the lock as
        // on.
        assertSame(settings, top(R.id.main_layout));
        assertTrue(lockSwitch(settings));

        // Changing the code takes the new code twice, does not ask for the old one, and leaves the
        // lock on.
        click(settings, R.id.change_password);
        type(top(R.id.main_layout), "4321");
        type(top(R.id.main_layout), "4321");
        assertSame(settings, top(R.id.main_layout));
        assertEquals("4321", prefs.getString("pass_code", null));
        assertTrue(prefs.getBoolean("enable_app_lock", false));
    }

    @Test
    public void disablingTheLockNeedsTheCurrentCode() {
        // Stored before the start, so the activity opens behind the lock screen, which is passed
        // with 1234 before settings are reached.
        prefs.edit().putBoolean("enable_app_lock", true).putString("pass_code", "1234").commit();
        activity = TestApp.startMain();
        type(top(R.id.lock_layout), "1234");
        SettingFragment settings = openSettings();
        click(settings, R.id.app_lock);
        Fragment passCode = top(R.id.main_layout);
        // A wrong code keeps the lock on and leaves the pass code fragment on top.
        assertEquals(activity.getString(R.string.msg_wrong_pass), type(passCode, "0000"));
        assertTrue(prefs.getBoolean("enable_app_lock", false));
        assertSame(passCode, top(R.id.main_layout));
        // The current code turns the lock off and returns to settings.
        type(passCode, "1234");
        assertSame(settings, top(R.id.main_layout));
        assertFalse(prefs.getBoolean("enable_app_lock", false));
        assertFalse(lockSwitch(settings));
    }

    @Test
    public void lockAsksForTheCodeAtStartAndAfterBackground() {
        // The lock is switched on only after a first start, so only the activity built next meets
        // it.
        TestApp.startMain();
        prefs.edit().putBoolean("enable_app_lock", true).putString("pass_code", "1234").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestApp.idleFor(20);
        // The lock fragment sits in its own container, separate from the main one.
        Fragment lock = top(R.id.lock_layout);
        assertEquals(activity.getString(R.string.msg_wrong_pass), type(lock, "9999"));
        type(lock, "1234");
        // The right code removes the lock fragment; the main fragment arrives later, hence the
        // wait.
        assertNull(top(R.id.lock_layout));
        TestApp.waitFor(() -> top(R.id.main_layout) instanceof MainFragment);

        Bundle saved = new Bundle(); // restored from its saved state, as after the process ended in the background
        // An activity rebuilt from its saved bundle must ask for the code again, even though the
        // earlier one had been unlocked.
        controller.pause().stop().saveInstanceState(saved).destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
        activity = controller.get();
        TestApp.idleFor(20);
        type(top(R.id.lock_layout), "1234");
        assertNull(top(R.id.lock_layout));

        // Stopping and starting the same instance, as when the app returns from the background,
        // brings the lock back.
        controller.pause().stop().start().resume();
        TestApp.idleFor(20);
        assertTrue(top(R.id.lock_layout) instanceof PassCodeFragment);
        // Back on the lock screen finishes the activity instead of revealing the app.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private String exclude(Fragment excluded, String number) {
        // Cleared so that the returned text belongs to this attempt; a null result means no toast,
        // which is how an accepted number shows.
        ShadowToast.reset();
        click(excluded, R.id.btn_action);
        // Item 0 of the add dialog is entry by hand, and it opens a dialog with one text field.
        pickItem(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idleFor(20);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void excludedNumberByHandIsCheckedAndLosesTheCountryCode() {
        // With the SIM country set to vn, a leading +84 is treated as the country code.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimCountryIso("vn");
        click(openSettings(), R.id.excluded_numbers);
        Fragment excluded = top(R.id.main_layout);
        // The attempts are a blank, a number containing a letter, the number with +84 and spaces,
        // then the same number in local form. Because +84 912 345 678 is stored as 0912345678, the
        // fourth attempt is a duplicate.
        assertEquals(activity.getString(R.string.msg_number_empty), exclude(excluded, " "));
        assertEquals(activity.getString(R.string.msg_incorrect_phone_number_format), exclude(excluded, "0912a45"));
        assertNull(exclude(excluded, "+84 912 345 678"));
        assertEquals(activity.getString(R.string.msg_exist_number), exclude(excluded, "0912345678"));
        // Only the one accepted number is stored, and each entry ends with a semicolon.
        assertEquals("0912345678;", prefs.getString("excluded_numbers", ""));
    }

    @Test
    public void pickedContactsKeepTheirPhotoAndDeletingANumberKeepsTheOneItEnds() throws Exception {
        // An 8x8 PNG in the cache directory serves as a contact photo, so its URI has a real file
        // behind it.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ana.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Each array holds a number, a name and a photo URI; Binh has no photo, and his number is
        // the tail of Ana's.
        TestApp.setContacts(new String[]{"0912345678", "Ana", Uri.fromFile(photo).toString()}, new String[]{"12345678", "Binh", null});
        click(openSettings(), R.id.excluded_numbers);
        click(top(R.id.main_layout), R.id.btn_action);
        // Paused here so the contact list's background load can be observed before its result
        // reaches the adapter.
        PausedExecutorService tasks = TestApp.pauseTasks();
        // Item 1 of the add dialog opens the contact picker.
        pickItem(1);
        Fragment picker = top(R.id.main_layout);
        RecyclerView contacts = (RecyclerView) picker.getView().findViewById(R.id.recycler_view);
        tasks.runAll();
        assertEquals(0, contacts.getAdapter().getItemCount()); // loaded in the background, shown on the UI thread
        TestApp.waitFor(() -> contacts.getAdapter().getItemCount() == 2);
        TestApp.clickInRow(contacts, 0, R.id.item_contact);
        TestApp.clickInRow(contacts, 1, R.id.item_contact);
        // The people icon is hidden for the contact with a photo and shown for the contact without
        // one.
        assertEquals(View.GONE, contacts.getChildAt(0).findViewById(R.id.ic_people).getVisibility());
        assertEquals(View.VISIBLE, contacts.getChildAt(1).findViewById(R.id.ic_people).getVisibility());
        ((Toolbar) picker.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_select, 0);
        TestApp.idleFor(20);
        // Both picked numbers are stored, and Ana's photo URI is saved under her number.
        assertEquals("0912345678;12345678;", prefs.getString("excluded_numbers", ""));
        assertEquals(Uri.fromFile(photo).toString(), AppUtils.getContactPhotoPreferences(activity).getString("0912345678", null));

        Fragment excluded = top(R.id.main_layout);
        // Deleting 12345678 must not also remove 0912345678, which ends with it.
        TestApp.clickInRow((RecyclerView) excluded.getView().findViewById(R.id.recycler_view), 1, R.id.item_contact); // Binh
        ((Toolbar) excluded.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_delete, 0);
        TestApp.idleFor(20);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idleFor(20);
        assertEquals("0912345678;", prefs.getString("excluded_numbers", ""));
    }

    @Test
    public void recordFromIsTheRecorderAudioSource() {
        // Item 1 of the record-from list must make the recorder's audio source the microphone.
        click(openSettings(), R.id.record_from);
        pickItem(1);
        // Turns recording on with format_type 1, so the outgoing call below starts the service's
        // MediaRecorder, which the test reads by reflection.
        prefs.edit().putBoolean("enable_record", true).putInt("format_type", 1).commit();
        // Started with the same action used to begin foreground recording.
        CallRecorderService service = Robolectric.buildService(CallRecorderService.class,
                new Intent("action_start_foreground")).create().startCommand(0, 1).get();
        // A new outgoing call followed by off hook starts the recording.
        activity.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0912345678"));
        activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        TestApp.idleFor(20);
        MediaRecorder recorder = ReflectionHelpers.getField(service, "mediaRecorder");
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
    }

    @Test
    public void autoDeleteIsAppliedByTheSplashAtNextStart() {
        // Three days old; the assertions below show this is past the limit that item 1 of the auto
        // delete list sets.
        long threeDaysAgo = System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L;
        File old = new File(TestApp.insertRecord("0912345678", null, CallRecord.TYPE_INCOMING, threeDaysAgo, false).getFilePath());
        File favourite = new File(TestApp.insertRecord("0912345679", null, CallRecord.TYPE_INCOMING, threeDaysAgo, true).getFilePath());
        click(openSettings(), R.id.auto_delete_record);
        // Choosing the option deletes nothing yet.
        pickItem(1);
        assertTrue(old.exists());

        // A new start runs the splash, which removes the old recording and its row but keeps the
        // favourite.
        TestApp.startMain();
        List<CallRecord> calls = CallDatabase.getInstance(activity).getAllCalls();
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).isFavorite());
        assertFalse(old.exists());
        assertTrue(favourite.exists());
    }
}

/*
 * Helpers the Robolectric tests share to drive the app as a user would. startMain grants the
 * runtime permissions, turns recording on and waits until the main fragment shows its first call
 * list. waitFor and idleFor do that waiting by sleeping real time while draining the main looper,
 * so AsyncTask work on background threads can finish and post its results. insertRecord writes a
 * small file and a database row per record, setContacts answers contact queries from fixed rows,
 * and resetDatabase closes and clears the database singleton and MainActivity.appState between
 * tests.
 */
package com.dallavan.callrecorder;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.storage.AppUtils;
import com.dallavan.callrecorder.storage.CallDatabase;
import com.lockscreen.recorder.callrecorder.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: the app started as a user starts it, records with real files, the database reset. */
public class TestApp {

    public static MainActivity startMain() {
        // Granted up front so the activity skips the permission request and the splash goes on to
        // the main screen without a callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppUtils.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("enable_record", true).apply();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fragment can be in place before its pager has created the first list, so the
        // condition needs both; the extra 300 ms of idling then lets pending posts and tasks run
        // before tests touch the views.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
                return fragment instanceof MainFragment && ((MainFragment) fragment).getCallListFragment(0) != null;
            }
        });
        idleFor(300);
        return activity;
    }

    public static void waitFor(Callable<Boolean> condition) {
        try {
            // Polls up to 250 times, each idleFor(20) taking at least 20 ms, so the limit is at
            // least 5 s; the condition is checked once more after the loop, so a success on the
            // last round still passes.
            for (int i = 0; i < 250 && !condition.call(); i++) {
                idleFor(20);
            }
            if (!condition.call()) {
                throw new AssertionError("timed out");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets background AsyncTasks run while the main looper keeps delivering their results. */
    public static void idleFor(long millis) {
        // Wall-clock time, not the looper's clock: the sleeps give background threads real time,
        // and the do-while runs at least one sleep-and-idle round even when millis is 0 or
        // negative.
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Runs what is due on the main looper, which is where AsyncTask results and posted
            // runnables are delivered.
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }

    /** Holds the AsyncTasks started from now on until the returned executor runs them; their results wait for the looper. */
    public static PausedExecutorService pauseTasks() {
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        return tasks;
    }

    /** Lays the list out and clicks the view {@code viewId} of its row {@code row} (the whole row when 0). */
    public static void clickInRow(RecyclerView list, int row, int viewId) {
        // Measuring and laying out at a fixed 1080 by 1920 binds the visible rows, so
        // findViewHolderForAdapterPosition can find one; a row that is not laid out gives null and
        // the next line throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View item = list.findViewHolderForAdapterPosition(row).itemView;
        (viewId == 0 ? item : item.findViewById(viewId)).performClick();
        idleFor(50);
    }

    public static CallRecord insertRecord(String number, String name, int type, long callAt, boolean favorite) {
        try {
            // The file name joins the number and the call time, so two records for one number need
            // different callAt values or the second overwrites the first one's file.
            File file = new File(AppUtils.getStorePath(RuntimeEnvironment.getApplication()), number + "_" + callAt + ".mp3");
            FileOutputStream out = new FileOutputStream(file);
            out.write(new byte[]{1, 2, 3});
            out.close();
            // The day string comes from callAt in the JVM's default time zone and locale at the
            // moment of insertion.
            String day = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(callAt));
            CallRecord record = new CallRecord(number, name, type, callAt, "", favorite, file.getPath(), 65000, day);
            CallDatabase.getInstance(RuntimeEnvironment.getApplication()).insertCall(record);
            // A name is also stored in the contact-name preferences, keyed by number; with null
            // nothing is written and the rows show the number, which CallSectionAdapterTest relies
            // on.
            if (name != null) {
                AppUtils.getContactNamePreferences(RuntimeEnvironment.getApplication()).edit().putString(number, name).apply();
            }
            return record;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The phone's contacts, each {number, name, photo uri}, answered to the app's phone lookups and phone list. */
    public static void setContacts(final String[]... contacts) {
        // Registered on the shadow content resolver for the contacts authority, so the app's
        // queries against that authority reach this provider.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                MatrixCursor cursor = new MatrixCursor(projection);
                // A phone lookup URI ends with the number looked up, so only the contact whose
                // number equals that last segment answers; any other path lists every contact.
                boolean lookup = uri.getPath().startsWith("/phone_lookup/");
                for (int i = 0; i < contacts.length; i++) {
                    if (lookup && !contacts[i][0].equals(uri.getLastPathSegment())) continue;
                    MatrixCursor.RowBuilder row = cursor.newRow();
                    for (String column : projection) {
                        // Values are chosen by column name: _ID gives the 1-based position,
                        // DISPLAY_NAME index 1, PHOTO_URI index 2, and any other column the number
                        // at index 0. For {"0901","Name",null} at position 0, a query for _ID and
                        // DISPLAY_NAME returns "1" and "Name".
                        row.add(column.equals(ContactsContract.PhoneLookup._ID) ? String.valueOf(i + 1)
                                : contacts[i][column.equals(ContactsContract.PhoneLookup.DISPLAY_NAME) ? 1
                                : column.equals(ContactsContract.PhoneLookup.PHOTO_URI) ? 2 : 0]);
                    }
                }
                return cursor;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                // Writes change nothing: insert returns null, and delete and update report zero
                // rows.
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        });
    }

    public static void resetDatabase() {
        try {
            // Reaches the private static field instance of CallDatabase by reflection, so renaming
            // that field breaks every test's tearDown.
            Field field = CallDatabase.class.getDeclaredField("instance");
            field.setAccessible(true);
            // Closed and then cleared, so the next test's getInstance does not hand back a
            // database opened for the previous test's application.
            if (field.get(null) != null) {
                ((CallDatabase) field.get(null)).close();
            }
            field.set(null, null);
            // appState is static too and survives between tests in one JVM, so it goes back to 0
            // here.
            MainActivity.appState = 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

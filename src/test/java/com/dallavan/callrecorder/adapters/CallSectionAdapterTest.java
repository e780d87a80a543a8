/*
 * Tests the call lists behind the four main tabs: rows grouped under day headers, the marker on
 * records not yet played, selection and deletion of records together with their files, and the
 * player screen, whose list fills only once the looper delivers a background task's result.
 * startWithRecords seeds three records and a played-ids preference before starting the app. tab
 * switches the pager and waits, through loaded, for that list's refresh to end, and rows reads
 * back the texts shown. loaded and rows are static so that other test classes can reuse them.
 */
package com.dallavan.callrecorder.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.TestApp;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.storage.AppUtils;
import com.lockscreen.recorder.callrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallSectionAdapterTest {
    /**
     * now and older are fixed once per test instance, so the records and the expected header day
     * agree; 48 hours back always falls on a calendar day before today.
     */
    private final long now = System.currentTimeMillis();
    private final long older = now - 2 * 24 * 3600 * 1000L;
    private MainActivity activity;
    private CallRecord c1, c2, c3;

    @After
    public void tearDown() {
        TestApp.resetDatabase();
    }

    // a CallListFragment's view once its records are loaded
    public static View loaded(Fragment list) {
        // Takes the end of refreshing as the sign that loading finished, then idles briefly so the
        // adapter's update is laid out.
        TestApp.waitFor(() -> !((SwipeRefreshLayout) list.getView().findViewById(R.id.refresh_layout)).isRefreshing());
        TestApp.idleFor(50);
        return list.getView();
    }

    // header titles and record names (or numbers) as the rows show them
    public static List<String> rows(View listView) {
        RecyclerView list = (RecyclerView) listView.findViewById(R.id.rv_call);
        List<String> texts = new ArrayList<>();
        // Only attached children are read, so rows outside the laid-out area are not listed. A row
        // without text_record_name is taken as a header and must itself be a TextView.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i), name = row.findViewById(R.id.text_record_name);
            texts.add(((TextView) (name != null ? name : row)).getText().toString());
        }
        return texts;
    }

    // no contacts: rows show numbers. 0903 (id 1) 2 days ago, 0902 (id 2, recent, played), 0901 (id 3, recent)
    private void startWithRecords() {
        // Ids follow insertion order, which is why the played list below names 2 for 0902.
        c3 = TestApp.insertRecord("0903", null, CallRecord.TYPE_INCOMING, older, false);
        c2 = TestApp.insertRecord("0902", null, CallRecord.TYPE_INCOMING, now - 1000, false);
        c1 = TestApp.insertRecord("0901", null, CallRecord.TYPE_OUTGOING, now, false);
        // Saved before start so the list has it when it first binds its rows.
        AppUtils.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("played_record_ids", ";2;").apply();
        activity = TestApp.startMain();
    }

    private View tab(int index) {
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
        ((ViewPager) main.getView().findViewById(R.id.view_pager)).setCurrentItem(index);
        return loaded(main.getCallListFragment(index));
    }

    private View row(int index) {
        // Rows always come from tab 0, the list of all records, and each call switches back to it.
        // The index counts headers too, so 1 is the first record under today.
        return ((RecyclerView) tab(0).findViewById(R.id.rv_call)).getChildAt(index);
    }

    @Test
    public void tabsListRecordsUnderDayHeaders() {
        startWithRecords();
        String today = activity.getString(R.string.today);
        String day = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault()).format(new Date(older));
        // Newest first within a day; the header for an older day uses the EEE, MMM d, yyyy pattern
        // in the default locale.
        assertEquals(Arrays.asList(today, "0901", "0902", day, "0903"), rows(tab(0)));
        // 0901 has not been played, so its marker shows; 0902 is listed as played, and 0903, from
        // two days back, shows no marker either.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.text_record_new).getVisibility());
        assertEquals(View.GONE, row(2).findViewById(R.id.text_record_new).getVisibility());
        assertEquals(View.GONE, row(4).findViewById(R.id.text_record_new).getVisibility());
        // Tab 1 keeps only the incoming calls and tab 2 only the outgoing one, and a header
        // appears only over a day that keeps a record.
        assertEquals(Arrays.asList(today, "0902", day, "0903"), rows(tab(1)));
        assertEquals(Arrays.asList(today, "0901"), rows(tab(2)));
        // No record is a favourite, so the favourites tab shows its empty message.
        TextView empty = (TextView) tab(3).findViewById(R.id.text_no_record);
        assertEquals(activity.getString(R.string.msg_no_fav_call_record), empty.getText().toString());
    }

    @Test
    public void deletingTwoSelectedRecordsRemovesRowsAndFiles() {
        startWithRecords();
        // A long click starts selection with that row checked, shown by the check drawable in
        // place of its type icon.
        row(1).performLongClick();
        ImageView icon = (ImageView) row(1).findViewById(R.id.iv_record_type);
        assertEquals(R.drawable.ic_record_check, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // While selecting, a plain click adds a row instead of opening the player; 0901 and 0903
        // make the count 2.
        row(4).performClick();
        assertEquals("2", ((TextView) activity.findViewById(R.id.text_selection_count)).getText().toString());
        activity.findViewById(R.id.btn_delete_selected).performClick();
        // The older day's header goes as well, since its only record was removed.
        assertEquals(Arrays.asList(activity.getString(R.string.today), "0902"), rows(tab(0)));
        // Both selected files are gone, while the unselected record's file stays.
        assertFalse(new File(c1.getFilePath()).exists() || new File(c3.getFilePath()).exists());
        assertTrue(new File(c2.getFilePath()).exists());
    }

    @Test
    public void tappingARowOpensThePlayerWhoseListFillsOnTheUiThread() {
        startWithRecords();
        // Registers a 60 s duration for this record's file so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c1.getFilePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Paused only after start, so only the tasks the click starts are held.
        PausedExecutorService tasks = TestApp.pauseTasks();
        row(1).performClick();
        TestApp.idleFor(50);
        RecyclerView list = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.main_layout)
                .getView().findViewById(R.id.rv_call);
        // runAll finishes the background work, yet the count stays 0 until the looper runs, which
        // shows the items reach the adapter only on the UI thread.
        tasks.runAll();
        assertEquals(0, list.getAdapter().getItemCount());
        TestApp.idleFor(50);
        // One item, matching the single record stored for 0901.
        assertEquals(1, list.getAdapter().getItemCount());
    }
}

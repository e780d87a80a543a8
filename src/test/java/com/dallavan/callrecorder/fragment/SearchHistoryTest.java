/*
 * Drives MainActivity under Robolectric to check the search screen and the history for one number.
 * Each test inserts call rows through TestApp and opens a screen from the toolbar or from a row's
 * options dialog. It then compares the rows the content fragment shows, section headers included,
 * with an expected list. The database is reset after every test, so rows never carry over.
 */
package com.dallavan.callrecorder.fragment;

import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.TestApp;
import com.dallavan.callrecorder.model.CallRecord;
import com.lockscreen.recorder.callrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static com.dallavan.callrecorder.adapters.CallSectionAdapterTest.loaded;
import static com.dallavan.callrecorder.adapters.CallSectionAdapterTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {
    /**
     * One timestamp per test instance; rows are offset from it by one or two seconds, so their
     * times differ.
     */
    private final long now = System.currentTimeMillis();

    @After
    public void tearDown() {
        TestApp.resetDatabase();
    }

    // SearchFragment's or HistoryFragment's list
    private static java.util.List<String> shownRows(MainActivity activity) {
        // Waits until the content container holds a fragment, because it is added after the click
        // returns, and only then reads its loaded rows.
        FragmentManager fm = activity.getSupportFragmentManager();
        TestApp.waitFor(() -> fm.findFragmentById(R.id.content_layout) != null);
        return rows(loaded(fm.findFragmentById(R.id.content_layout)));
    }

    @Test
    public void searchWithoutAccentsFindsAccentedName() {
        MainActivity activity = TestApp.startMain();
        // after the splash's contact sync, which would clear the names
        TestApp.insertRecord("0911", "Nguyễn Văn Đức", CallRecord.TYPE_INCOMING, now, false);
        TestApp.insertRecord("0912", "Tran Lan", CallRecord.TYPE_INCOMING, now - 1000, false);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        // Gives the search fragment time to be added, so R.id.search exists before the query is
        // set.
        TestApp.idleFor(100);
        ((SearchView) activity.findViewById(R.id.search)).setQuery("nguyen van duc", false);
        // A query typed without diacritics must still match the accented name, while the other row
        // does not match; the today header comes first.
        assertEquals(Arrays.asList(activity.getString(R.string.today), "Nguyễn Văn Đức"), shownRows(activity));
    }

    @Test
    public void historyListsOnlyThatNumber() {
        // Two calls for 0921 sit around one for 0922, so the history has to filter by number and
        // not just list the latest calls.
        TestApp.insertRecord("0921", null, CallRecord.TYPE_INCOMING, now - 2000, false);
        TestApp.insertRecord("0922", null, CallRecord.TYPE_OUTGOING, now - 1000, false);
        TestApp.insertRecord("0921", null, CallRecord.TYPE_OUTGOING, now, false);
        MainActivity activity = TestApp.startMain();
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
        RecyclerView list = (RecyclerView) loaded(main.getCallListFragment(0)).findViewById(R.id.rv_call);
        // Child 1 must be a row for 0921: only then can the history hold both 0921 calls and no
        // 0922.
        list.getChildAt(1).findViewById(R.id.btn_record_options).performClick();
        TestApp.idleFor(100);
        // The options dialog is the latest one shown, and its history action opens the history in
        // the content container.
        ShadowDialog.getLatestDialog().findViewById(R.id.action_history).performClick();
        assertEquals(Arrays.asList(activity.getString(R.string.today), "0921", "0921"), shownRows(activity));
    }

    @Test
    public void typingOnWhileTheSearchLoadsShowsTheLastQuery() {
        TestApp.insertRecord("0931", null, CallRecord.TYPE_INCOMING, now, false);
        TestApp.insertRecord("0932", null, CallRecord.TYPE_INCOMING, now - 1000, false);
        MainActivity activity = TestApp.startMain();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        TestApp.idleFor(100);
        SearchView search = (SearchView) activity.findViewById(R.id.search);
        // From here on, background tasks are queued until runAll, so both queries are pending at
        // the same time.
        PausedExecutorService tasks = TestApp.pauseTasks();
        search.setQuery("093", false);
        // "093" alone would match both rows, so only the later query's result may reach the list.
        search.setQuery("0931", false);
        // The records list is captured before the tasks run, to check that the worker thread does
        // not write the result into it.
        java.util.List<?> records = ReflectionHelpers.getField(activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_layout), "records");
        tasks.runAll();
        assertTrue(records.isEmpty()); // the list changes on the UI thread, with the result
        // shownRows waits for the UI thread to apply the result, and that result must be the one
        // for 0931.
        assertEquals(Arrays.asList(activity.getString(R.string.today), "0931"), shownRows(activity));
    }
}

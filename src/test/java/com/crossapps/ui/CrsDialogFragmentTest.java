/*
 * Robolectric test of the cross-promotion dialog: it serves a two-entry feed at
 * AppListTask.CROSS_APPS_URL, shows CrsDialogFragment, waits for the list to fill, then checks the
 * order of the rows and that tapping a row starts its store page.
 */
package com.crossapps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lockscreen.recorder.callrecorder.R;
import com.lorrono.aesadsnetwork.TestFeeds;
import com.lorrono.aesadsnetwork.a.AppListTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CrsDialogFragmentTest {
    @After
    public void tearDown() {
        // Clears the served feeds so one test's responses do not leak into the next.
        TestFeeds.clear();
    }

    @Test
    public void listsAppListTaskAppsAndOpensStorePage() throws Exception {
        TestFeeds.install();
        // Entries are one JSON object per line; the low-priority app comes first on purpose.
        TestFeeds.serve(AppListTask.CROSS_APPS_URL,
                "{\"prio\":1,\"title\":\"Low\",\"id\":\"com.example.low\",\"icon_url\":\"http://img.example/l.png\"}\n"
                + "{\"prio\":9,\"title\":\"High\",\"id\":\"com.example.high\",\"icon_url\":\"http://img.example/h.png\"}");
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        CrsDialogFragment dialog = new CrsDialogFragment();
        dialog.show(activity.getSupportFragmentManager(), "CrsDialogFragment");
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) dialog.getView().findViewById(R.id.crs_list);
        // Waits up to 250 rounds of 20 ms, about 5 s, idling the main looper each round so results
        // posted to it are delivered.
        for (int i = 0; i < 250 && list.getAdapter().getCount() < 2; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // "High" in row 0 shows the list is ordered by prio, highest first, not in feed order.
        assertEquals("High", ((TextView) row.findViewById(R.id.crs_app_title)).getText().toString());

        list.performItemClick(row, 0, 0);
        String store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
        // The started intent's data must end with the clicked app's package id.
        assertTrue(store, store.endsWith("com.example.high"));
    }
}

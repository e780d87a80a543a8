/*
 * Tests the main screen's toolbar menus, drawer rows and cross-promotion list. chooseInMenu fires
 * a toolbar menu item and picks a row of the list dialog it opens, so the saved preferences can be
 * read back. The promotion test serves a fixed feed through TestFeeds and checks which four apps
 * are shown and in what order. It then clears the feed and starts the app again to see the same
 * rows come from the cached file.
 */
package com.dallavan.callrecorder.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.TestApp;
import com.dallavan.callrecorder.storage.AppUtils;
import com.lockscreen.recorder.callrecorder.R;
import com.lorrono.aesadsnetwork.TestFeeds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    @After
    public void tearDown() {
        TestApp.resetDatabase();
    }

    private static MainFragment mainFragment(MainActivity activity) {
        return (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    private static void chooseInMenu(MainActivity activity, int menuId, int position) {
        Toolbar toolbar = (Toolbar) mainFragment(activity).getView().findViewById(R.id.toolbar);
        // Runs the item as a tap would, with no flags; the dialog is read only after idling lets
        // it show.
        toolbar.getMenu().performIdentifierAction(menuId, 0);
        TestApp.idleFor(50);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null view, with position used as both position and id, is enough for the dialog's item
        // listener.
        dialog.getListView().performItemClick(null, position, position);
        TestApp.idleFor(50);
    }

    @Test
    public void formatThenBitrateSaveWhatTheRecorderReads() {
        MainActivity activity = TestApp.startMain();
        SharedPreferences prefs = AppUtils.getPreferences(activity);
        // Seeded with an earlier bitrate so the format change can be seen to reset bitrate_value.
        prefs.edit().putInt("bitrate", 2).putInt("bitrate_value", 192).apply();

        // Choosing format 1 saves format_type 1 and sets bitrate_value to 0, dropping the value
        // chosen for the old format.
        chooseInMenu(activity, R.id.action_format, 1);
        assertEquals(1, prefs.getInt("format_type", 0));
        assertEquals(0, prefs.getInt("bitrate_value", -1));

        // Choosing bitrate 1 from the list for this format saves the index and the number in the
        // entry's first word; an entry such as "128 kbps" would store 128.
        chooseInMenu(activity, R.id.action_bitrate, 1);
        String entry = activity.getResources().getStringArray(R.array.list_bitrate_m4a)[1];
        assertEquals(1, prefs.getInt("bitrate", 0));
        assertEquals(Integer.parseInt(entry.split(" ")[0]), prefs.getInt("bitrate_value", 0));
    }

    @Test
    public void drawerRowsOpenTheStoreAndTheMail() {
        MainActivity activity = TestApp.startMain();
        View view = mainFragment(activity).getView();
        view.findViewById(R.id.nav_rate).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // Rate opens the store page of this app's own package.
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), store.getDataString());

        view.findViewById(R.id.nav_feedback).performClick();
        // Feedback goes through a chooser that wraps a mailto intent with the app name as subject.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertEquals(activity.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void crossPromotionRowsFollowTheFeedRulesAndComeBackFromTheCache() throws Exception {
        // Registered as installed so that skipping installed apps can be seen in the shown rows.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "app.installed";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        // Seven lines: the app's own package and the installed app are dropped, the rest ordered
        // from high prio to low, and only four rows shown, so Low with prio 1 falls out.
        String feed = line(1, "Low", "app.low") + line(9, "Own", RuntimeEnvironment.getApplication().getPackageName())
                + line(8, "Installed", "app.installed") + line(5, "Five", "app.five") + line(7, "Seven", "app.seven")
                + line(3, "Three", "app.three") + line(4, "Four", "app.four");
        TestFeeds.install();
        TestFeeds.serve("http://promo.example/data/cross_apps.txt", feed);
        final MainActivity activity = TestApp.startMain();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The fourth row turning visible marks that the feed has been loaded and shown.
                return mainFragment(activity).getView().findViewById(R.id.app_4).getVisibility() == View.VISIBLE;
            }
        });
        assertRows(activity, "Seven", "Five", "Four", "Three");
        // With the feed gone, the cache file must hold one line per shown app, four in all.
        TestFeeds.clear();
        assertEquals(4, new String(java.nio.file.Files.readAllBytes(new File(RuntimeEnvironment.getApplication()
                .getFilesDir(), "moreApp.txt").toPath()), "UTF-8").split("\n").length);

        // This start has no feed to fetch, so the rows can only come from moreApp.txt.
        MainActivity restarted = TestApp.startMain();
        assertRows(restarted, "Seven", "Five", "Four", "Three");
    }

    private static String line(int prio, String title, String id) {
        // Builds one feed entry as a JSON object followed by a newline.
        return "{\"prio\":" + prio + ",\"title\":\"" + title + "\",\"id\":\"" + id + "\",\"icon_url\":\"http://promo.example/" + id + ".png\"}\n";
    }

    private static void assertRows(MainActivity activity, String... titles) {
        View view = mainFragment(activity).getView();
        int[] rows = {R.id.app_1, R.id.app_2, R.id.app_3, R.id.app_4};
        int[] ids = {R.id.title_app_1, R.id.title_app_2, R.id.title_app_3, R.id.title_app_4};
        for (int i = 0; i < ids.length; i++) {
            // Each of the four rows must be visible and titled in the given order.
            assertEquals(View.VISIBLE, view.findViewById(rows[i]).getVisibility());
            assertEquals(titles[i], ((TextView) view.findViewById(ids[i])).getText().toString());
        }
    }
}

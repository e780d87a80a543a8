/*
 * Robolectric tests of the app's start: the main screen and its tabs after TestApp.startMain, the
 * splash that holds until the permission request is answered, and a saved language applied to both
 * the default locale and the resources. Each test leaves shared state behind, which tearDown
 * clears: the database singleton and MainActivity.appState through TestApp.resetDatabase, and the
 * JVM default locale, which the language test changes.
 */
package com.dallavan.callrecorder;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.fragment.SplashFragment;
import com.dallavan.callrecorder.storage.AppUtils;
import com.lockscreen.recorder.callrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        TestApp.resetDatabase();
        // Set back to US because theSavedLanguageIsAppliedAtStart changes the process-wide default
        // locale, and later tests that format with Locale.getDefault(), as TestApp.insertRecord
        // does, would otherwise see it.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void startOpensTheMainScreenWithFourTabs() {
        MainActivity activity = TestApp.startMain();
        // The main fragment sits in the container R.id.main_layout, and the tabs belong to its
        // view, not to the activity's layout.
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
        TabLayout tabs = (TabLayout) main.getView().findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        // Titles are compared with the resource array by index, so the order of the tabs and of
        // R.array.titles must match.
        String[] titles = activity.getResources().getStringArray(R.array.titles);
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText());
        }
        // appState is a static field, so this value holds only because resetDatabase put it back
        // to 0 after the previous test.
        assertEquals(19, MainActivity.appState);
    }

    @Test
    public void theSplashWaitsForThePermissionsThenOpensTheMainScreen() {
        // Built directly, without TestApp.startMain, so no permission is granted beforehand and
        // the activity has to ask for them.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The splash is still shown after 500 ms of idling, because nothing moves on until the
        // permission result arrives.
        TestApp.idleFor(500);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof SplashFragment);
        // The last request the shadow recorded; its array is reused both to grant the permissions
        // and to answer the request.
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(requested).contains(Manifest.permission.RECORD_AUDIO));

        // Granted in the shadow first, so checks made after the callback see the permissions; then
        // each entry is reported as granted to the callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(requested);
        int[] granted = new int[requested.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The callback is called directly with request code 1.
        activity.onRequestPermissionsResult(1, requested, granted);
        TestApp.idleFor(50);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
        assertTrue(fragment instanceof MainFragment);
    }

    @Test
    public void theSavedLanguageIsAppliedAtStart() {
        // Saved before the activity is built, because the language is read at start; apply()
        // updates the in-memory preferences at once, so the activity sees the value.
        AppUtils.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("language", "vi").apply();
        MainActivity activity = TestApp.startMain();
        // Both the JVM default locale and the resources' configuration must carry the saved
        // language.
        assertEquals("vi", Locale.getDefault().getLanguage());
        assertEquals("vi", activity.getResources().getConfiguration().locale.getLanguage());
    }
}

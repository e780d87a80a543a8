/*
 * Tests VietnamCheckTask: detect() clears stored preferences and the static running flag, calls
 * detectVietnam, then reads isVietnam. One test sets SIM, network and locale country in turn with
 * no ip-api feed served; the other serves a US ip-api answer and expects false.
 */
package com.lorrono.aesadsnetwork.b;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.lorrono.aesadsnetwork.TestFeeds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class VietnamCheckTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private boolean detect() throws Exception {
        app.getSharedPreferences("AdmobAsyncTask", 0).edit().clear().commit();
        // Resets the private static running flag by reflection; being static, it outlives each
        // call and each task instance.
        Field running = VietnamCheckTask.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(null, false);
        new VietnamCheckTask(app).detectVietnam();
        return VietnamCheckTask.isVietnam(app);
    }

    /**
     * Removes the served feeds, which live in System properties and would otherwise reach later
     * tests.
     */
    @After
    public void tearDown() {
        TestFeeds.clear();
    }

    @Test
    public void simNetworkOrLocaleCountryMarksVietnamWithoutNetwork() throws Exception {
        TestFeeds.install(); // ip-api is not served: only the local rules can mark IS_VN
        ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
        tm.setSimCountryIso("vn");
        assertTrue(detect());
        // Each signal is set back to us before the next is tried, so each assertion rests on one
        // signal.
        tm.setSimCountryIso("us");
        tm.setNetworkCountryIso("VN");
        assertTrue(detect());
        tm.setNetworkCountryIso("us");
        RuntimeEnvironment.setQualifiers("vi-rVN");
        assertTrue(detect());
    }

    @Test
    public void elsewhereIsNotVietnam() throws Exception {
        TestFeeds.install();
        TestFeeds.serve("http://ip-api.com/json", "{\"city\":\"Boston\",\"country\":\"United States\",\"countryCode\":\"US\"}");
        assertFalse(detect());
    }
}

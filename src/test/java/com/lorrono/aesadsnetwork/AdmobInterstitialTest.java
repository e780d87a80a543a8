/*
 * Checks AdmobInterstitial's load decisions and listener wiring under Robolectric, where no ad is
 * ever served. A load should run and end in no fill unless a flag in the AdmobAsyncTask
 * preferences says to skip it. The dismiss listener should fire only when the ad closes. Private
 * fields are read by reflection to observe both.
 */
package com.lorrono.aesadsnetwork;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AdmobInterstitialTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * AdmobInterstitial reads its skip flags from these preferences.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("AdmobAsyncTask", 0);

    // pendingShow stays set unless a load was requested and ended (no fill)
    private boolean loadEnded() throws Exception {
        AdmobInterstitial ad = new AdmobInterstitial(context, true);
        ad.load();
        // Lets the load finish on the main looper before the flag is read.
        ShadowLooper.idleMainLooper();
        Field pending = AdmobInterstitial.class.getDeclaredField("pendingShow");
        pending.setAccessible(true);
        // A true result means a load was requested and has ended.
        return !pending.getBoolean(ad);
    }

    @Test
    public void loadEndsInNoFill() throws Exception {
        assertTrue(loadEnded());
    }

    @Test
    public void skipsWhenAdsRemovedOrInVietnam() throws Exception {
        prefs.edit().putBoolean("IS_REMOVED_ADS", true).commit();
        // Either flag alone skips loading, so pendingShow stays set; the second edit clears the
        // first flag, so only IS_VN is in effect.
        assertFalse(loadEnded());
        prefs.edit().putBoolean("IS_REMOVED_ADS", false).putBoolean("IS_VN", true).commit();
        assertFalse(loadEnded());
    }

    @Test
    public void dismissListenerRunsWhenTheAdClosesNotWhenItLoads() throws Exception {
        final boolean[] dismissed = {false};
        AdmobInterstitial ad = new AdmobInterstitial(context).setListener(new AdmobInterstitial.AdDismissListener() {
            @Override
            public void onAdDismissed() {
                dismissed[0] = true;
            }
        });
        ad.load();
        Field field = AdmobInterstitial.class.getDeclaredField("interstitial");
        field.setAccessible(true);
        // The listener is taken from the wrapped InterstitialAd and called directly, because no
        // real ad will load.
        AdListener events = ((InterstitialAd) field.get(ad)).getAdListener();
        // A load must not count as a dismissal.
        events.onAdLoaded();
        assertFalse(dismissed[0]);
        events.onAdClosed();
        assertTrue(dismissed[0]);
    }
}

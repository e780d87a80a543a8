package com.lorrono.aesadsnetwork;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AdmobInterstitialTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("AdmobAsyncTask", 0);

    // pendingShow stays set unless a load was requested and ended (no fill)
    private boolean loadEnded() throws Exception {
        AdmobInterstitial ad = new AdmobInterstitial(context, true);
        ad.load();
        ShadowLooper.idleMainLooper();
        Field pending = AdmobInterstitial.class.getDeclaredField("pendingShow");
        pending.setAccessible(true);
        return !pending.getBoolean(ad);
    }

    @Test
    public void loadEndsInNoFill() throws Exception {
        assertTrue(loadEnded());
    }

    @Test
    public void skipsWhenAdsRemovedOrInVietnam() throws Exception {
        prefs.edit().putBoolean("IS_REMOVED_ADS", true).commit();
        assertFalse(loadEnded());
        prefs.edit().putBoolean("IS_REMOVED_ADS", false).putBoolean("IS_VN", true).commit();
        assertFalse(loadEnded());
    }
}

/*
 * Checks that when a banner load gets no ad, as always under Robolectric, the view BannerAd adds
 * as the parent's first child stays hidden once the main looper has run the load's callbacks.
 */
package com.lorrono.aesadsnetwork;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {
    @Test
    public void loadWithoutFillKeepsTheBannerHidden() {
        Context context = RuntimeEnvironment.getApplication();
        RelativeLayout parent = new RelativeLayout(context);
        new BannerAd(context, parent).loadAd();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, parent.getChildAt(0).getVisibility());
    }
}

/*
 * Checks that loading native ads ends in onComplete and leaves the holder with no child views.
 */
package com.lorrono.aesadsnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NativeAdLoaderTest {
    @Test
    public void noFillCallsOnComplete() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout holder = new FrameLayout(context);
        // A one-element array lets the anonymous listener change the flag, since it may only
        // capture effectively final locals.
        final boolean[] completed = {false};
        new NativeAdLoader(context, holder, context.getString(R.string.ad_unit_id))
                .setListener(new NativeAdLoader.NativeAdListener() {
                    @Override
                    public void onComplete() {
                        completed[0] = true;
                    }
                }).loadAds();
        // Runs the tasks waiting on the main looper, so results posted there reach the listener
        // before the assertions.
        ShadowLooper.idleMainLooper();
        assertTrue(completed[0]);
        assertEquals(0, holder.getChildCount());
    }
}

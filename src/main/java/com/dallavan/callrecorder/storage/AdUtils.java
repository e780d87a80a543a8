/*
 * Loads a native ad into the given holder, using the ad unit id stored in the ad library's own
 * string resources.
 */
package com.dallavan.callrecorder.storage;

import android.content.Context;
import android.widget.FrameLayout;

import com.lorrono.aesadsnetwork.NativeAdLoader;

public class AdUtils {

    public static void loadNativeAd(Context context, FrameLayout holder) {
        new NativeAdLoader(context, holder, context.getString(com.lorrono.aesadsnetwork.R.string.ad_unit_id)).loadAds();
    }
}

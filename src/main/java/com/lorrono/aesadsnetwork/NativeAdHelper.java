/*
 * Adds a native express ad view to a container and starts loading it, sizing the ad from the
 * screen's smallest width and the container's measured width. All the work is deferred with post,
 * so the container has been laid out before its width is read. The optional listener is attached
 * after the load request is issued.
 */
package com.lorrono.aesadsnetwork;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

public final class NativeAdHelper {
    /**
     * Delegates to the three-argument overload with no listener.
     */
    public static void loadNativeAd(final ViewGroup container, final Activity activity) {
        loadNativeAd(container, activity, null);
    }
    public static void loadNativeAd(final ViewGroup container, final Activity activity, final AdListener listener) {
        // Posting runs the block after the pending layout pass, so container.getWidth() returns a
        // real width on a freshly inflated view instead of zero.
        container.post(new Runnable() {
            @Override
            public void run() {
                NativeExpressAdView adView = new NativeExpressAdView(container.getContext());

                int w = getSmallestWidthDp(activity);
                float density = activity.getResources().getDisplayMetrics().density;
                int h;
                AdSize adSize;
                // Height is half the container width in dp, capped per breakpoint. On a 360 dp
                // phone with a 400 dp container, min(400, 300) * 0.5 gives 150. A width of -1 asks
                // for full width.
                if(w > 720) {
                    h = (int) (Math.min(container.getWidth() / density, 700) * 0.5f);
                    adSize = new AdSize(-1, h);
                } else if(w > 600) {
                    h = (int) (Math.min(container.getWidth() / density, 580) * 0.5f);
                    adSize = new AdSize(-1, h);
                } else {
                    h = (int) (Math.min(container.getWidth() / density, 300) * 0.5f);
                    adSize = new AdSize(-1, h);
                }
                adView.setAdSize(adSize);
                adView.setAdUnitId(container.getContext().getString(R.string.ad_unit_id));
                container.addView(adView);

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);

                if(listener != null)
                    adView.setAdListener(listener);
            }
        });
    }

    /**
     * Takes the smaller of the display's width and height in dp, so the result does not change
     * with orientation. For example, 1080x1920 px at density 3 gives 360.
     */
    private static int getSmallestWidthDp(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int) Math.min(metrics.widthPixels / metrics.density, metrics.heightPixels / metrics.density);
    }
}

/*
 * Places a smart-banner AdView at the bottom centre of a parent layout and keeps it hidden until
 * an ad arrives. The constructor adds the view, loadAd() attaches a listener that reveals the view
 * on success and starts the request, and onPause, onResume and onDestroy pass the host's lifecycle
 * on to the AdView. Each public method does its work only when adsEnabled, which is fixed at
 * construction, is true.
 */
package com.lorrono.aesadsnetwork;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class BannerAd {
    private final static String TAG = BannerAd.class.getSimpleName();

    private final AdView adView;
    private final Context context;
    /**
     * Taken from isEnabled() once in the constructor; the other methods test this field rather
     * than calling isEnabled() again.
     */
    private final boolean adsEnabled;

    private final static boolean ENABLED = true;
    private boolean isEnabled() {
        return true;
    }

    private String getAdUnitId() {
        return "YOUR_BANNER_AD_UNIT_ID";
    }

    /**
     * parentView is cast to ViewGroup and given RelativeLayout parameters, so the bottom and
     * centre rules only take effect when it is a RelativeLayout.
     */
    public BannerAd(Context context, View parentView) {
        this.context = context;

        adView = new AdView(this.context);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getAdUnitId());

        adsEnabled = isEnabled();
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if(adsEnabled){
            ((ViewGroup)parentView).addView(adView, adParams);
            // Starts as GONE so an empty banner takes no space; onAdLoaded switches it to VISIBLE.
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Each call builds a new request and replaces the listener; the emulator constant is
     * registered as a test device along with the fixed IDs.
     */
    public void loadAd() {
        if(adsEnabled) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("89E9C36DF9ECF22CE34E14A509FF7EF4")
                    .addTestDevice("9338E7CC7AFEDA2321867441F706D0A9")
                    .addTestDevice("7604082D2D60365E87ED6611623A9269")
                    .addTestDevice("B5321E1FFF6B08AF83D4E161F8209592")
                    .addTestDevice("2EF0A6E0BD68F57C6A70283552BE8834")

                    .addTestDevice("3FC425E325B83090AAAD8503B8C6087F")
                    .addTestDevice("C2E95B9B68D2C46C188B6A78512D0F4B")
                    .addTestDevice("7FDE77AAB0CA18E3753490B1106B1956")
                    .addTestDevice("D0BDB2D78EF26F3ECCC1C36B3A19777D")
                    .addTestDevice("76B9188BF30422356A74B4D0B60EDC48")

                    .addTestDevice("DB35A403D054330DABF8F7AE094220A6")
                    .addTestDevice("15074418AF396D874C0912E5E7B18E74")
                    .addTestDevice("7611F8AF264C4F9DE258C53D4EDB04FC")
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .build();
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Only a successful load reveals the view; after a failure it stays GONE.
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                }
            });
            adView.loadAd(adRequest);
        }
    }

    /**
     * Call these from the host's matching lifecycle methods; onDestroy releases the AdView, so
     * loadAd() should not be called after it.
     */
    public void onPause() {
        if(adsEnabled) {
            adView.pause();
        }
    }

    public void onResume() {
        if(adsEnabled) {
            adView.resume();
        }
    }

    public void onDestroy() {
        if(adsEnabled){
            adView.destroy();
        }
    }
}

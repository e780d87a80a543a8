/*
 * Wraps one AdMob interstitial whose ad unit is picked from a fixed list of three using the clock,
 * gated by flags in the "AdmobAsyncTask" shared preferences. load() checks the IS_REMOVED_ADS and
 * IS_VN flags and the Keys.KEY_ADMOB_ENABLE mode, attaches a single listener and starts the first
 * request. After that the listener shows the ad when pendingShow is set and requests a new ad
 * after every close, so one load() keeps an ad ready. show() repeats the flag checks and only
 * displays an ad that has finished loading. pendingShow is shared by the constructor, the delayed
 * runnable and the listener callbacks, and each of the last two can clear it.
 */
package com.lorrono.aesadsnetwork;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobInterstitial {

    public static final int TYPE = 2;

    /**
     * Called from onAdClosed after the user dismisses a shown ad, just before the next ad is
     * requested.
     */
    public interface AdDismissListener {
        public void onAdDismissed();
    }

    private final static String[] AD_UNIT_IDS = {
            "YOUR_INTERSTITIAL_AD_UNIT_ID_1",
            "YOUR_INTERSTITIAL_AD_UNIT_ID_2",
            "YOUR_INTERSTITIAL_AD_UNIT_ID_3"
    };

    /**
     * When true, the next successful load displays the ad at once; a load failure, a display, or
     * the mode-2 timer resets it to false.
     */
    private boolean pendingShow = false;
    private final InterstitialAd interstitial;
    private SharedPreferences prefs = null;
    private AdDismissListener listener = null;

    /**
     * The ad unit is chosen once here and never changed, so every later load and reload on this
     * instance uses the same unit.
     */
    public AdmobInterstitial(Context context, boolean pendingShow) {
        prefs = context.getSharedPreferences("AdmobAsyncTask", Context.MODE_PRIVATE);
        interstitial =  new InterstitialAd(context);
        if( prefs.getInt("Keys.KEY_ADMOB_ENABLE", 1) == 1 )
            this.interstitial.setAdUnitId(pickAdUnitId());
        else
            this.interstitial.setAdUnitId(pickAdUnitId());
        this.pendingShow = pendingShow;
    }

    /**
     * Same as the two-argument form with pendingShow left false, so the ad appears only through an
     * explicit show().
     */
    public AdmobInterstitial(Context context) {
        prefs = context.getSharedPreferences("AdmobAsyncTask", Context.MODE_PRIVATE);
        interstitial =  new InterstitialAd(context);
        if( prefs.getInt("Keys.KEY_ADMOB_ENABLE", 1) == 1 )
            this.interstitial.setAdUnitId(pickAdUnitId());
        else
            this.interstitial.setAdUnitId(pickAdUnitId());
    }


    /**
     * Maps the millisecond clock to an index with % 3; for example a reading of 1000 gives 1000 %
     * 3 = 1 and so the second ID. If anything throws, the first ID set beforehand is returned.
     */
    private static String pickAdUnitId() {
        String adUnitId = AD_UNIT_IDS[0];
        try {
            long index = System.currentTimeMillis() % 3;
            adUnitId = index == 0 ? AD_UNIT_IDS[0] : (index == 1 ? AD_UNIT_IDS[1] : AD_UNIT_IDS[2]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adUnitId;
    }

    /**
     * Returns this so calls can be chained, e.g. new AdmobInterstitial(ctx).setListener(l).load().
     */
    public AdmobInterstitial setListener(AdDismissListener listener) {
        this.listener = listener;
        return this;
    }

    public void load() {
        // Either flag returns before any listener is attached or request made, so a later show()
        // finds nothing loaded and only logs.
        if( prefs.getBoolean("IS_REMOVED_ADS", false) ) {
            Log.i("tt", "remove ads already");
            return;
        }
        else {
            if( prefs.getBoolean("IS_VN", false) ) {
                Log.i("tt", "cannot load ads");
                return;
            }
        }

        // A missing key counts as 1. Mode 1 loads normally; mode 2 also loads but clears
        // pendingShow after 10000 ms, so an ad that arrives later is kept but not shown
        // automatically; any other value returns without loading.
        switch( prefs.getInt("Keys.KEY_ADMOB_ENABLE", 1) ) {
            case 1:
                Log.d("www", "show admob");
                break;
            case 2:
                // new Handler() binds to the calling thread's Looper, so in mode 2 load() must run
                // on a thread that has one, such as the main thread.
                final Handler handler = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.d("www", "show startapp");
                        pendingShow = false;
                    }
                };
                handler.postDelayed(runnable, 10000);
                break;
            default:
                Log.d("www", "show NOthing");
                return;
        }


        // The listed IDs are registered through addTestDevice; onAdClosed builds its own request
        // with a similar list.
        AdRequest.Builder ad = new AdRequest.Builder()
                .addTestDevice("9338E7CC7AFEDA2321867441F706D0A9")
                .addTestDevice("7604082D2D60365E87ED6611623A9269")
                .addTestDevice("B5321E1FFF6B08AF83D4E161F8209592")
                .addTestDevice("C2E95B9B68D2C46C188B6A78512D0F4B")
                .addTestDevice("76B9188BF30422356A74B4D0B60EDC48")
                .addTestDevice("3FC425E325B83090AAAD8503B8C6087F")
                .addTestDevice("D0BDB2D78EF26F3ECCC1C36B3A19777D")
                .addTestDevice("2EF0A6E0BD68F57C6A70283552BE8834")
                .addTestDevice("7FDE77AAB0CA18E3753490B1106B1956")
                .addTestDevice("DB35A403D054330DABF8F7AE094220A6")
                .addTestDevice("7F8E5CB121C882EEED4ED15E3C3FD4C1")
                .addTestDevice("2EF0A6E0BD68F57C6A70283552BE8834")
                .addTestDevice("15074418AF396D874C0912E5E7B18E74");

        ad.addTestDevice("E759468FC51ECE3AD7626A3B140E128D");


        AdRequest adRequest = ad.build();
        Log.d("INTERSTITIAL", "Loading...");

        // The listener is replaced on every load() call, so only the most recent one receives
        // callbacks.
        this.interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The flag is cleared after showing so that the reloads started in onAdClosed do
                // not display another ad on their own.
                if (pendingShow) {
                    show();
                    pendingShow = false;
                }
            }
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                if(pendingShow){
                    pendingShow = false;
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if(listener != null)
                    listener.onAdDismissed();
                AdRequest.Builder ad = new AdRequest.Builder()
                        .addTestDevice("9338E7CC7AFEDA2321867441F706D0A9")
                        .addTestDevice("7604082D2D60365E87ED6611623A9269")
                        .addTestDevice("B5321E1FFF6B08AF83D4E161F8209592")
                        .addTestDevice("C2E95B9B68D2C46C188B6A78512D0F4B")
                        .addTestDevice("3FC425E325B83090AAAD8503B8C6087F")
                        .addTestDevice("7FDE77AAB0CA18E3753490B1106B1956")
                        .addTestDevice("2EF0A6E0BD68F57C6A70283552BE8834")
                        .addTestDevice("DB35A403D054330DABF8F7AE094220A6")
                        .addTestDevice("D0BDB2D78EF26F3ECCC1C36B3A19777D")
                        .addTestDevice("7F8E5CB121C882EEED4ED15E3C3FD4C1")
                        .addTestDevice("76B9188BF30422356A74B4D0B60EDC48")
                        .addTestDevice("15074418AF396D874C0912E5E7B18E74");
                ad.addTestDevice("E759468FC51ECE3AD7626A3B140E128D");
                AdRequest adRequest = ad.build();
                interstitial.loadAd(adRequest);
            }
        });
        this.interstitial.loadAd(adRequest);
    }

    /**
     * The flags are checked again because they may have changed since loading. If the ad is not
     * ready this only logs; it does not set pendingShow, so nothing appears later.
     */
    public void show() {
        if( prefs.getBoolean("IS_REMOVED_ADS", false) ) {
            Log.i("tt", "remove ads already");
            return;
        }
        else {
            if( prefs.getBoolean("IS_VN", false) ) {
                return;
            }
        }

        if (interstitial.isLoaded()) {
            Log.d("INTERSTITIAL", "Done loading");
            interstitial.show();
        } else {
            Log.w("INTERSTITIAL", "NOT Done loading but show() called");
        }
    }
}

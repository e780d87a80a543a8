/*
 * Holds one shared InterstitialAd for a fixed ad unit reached through getInstance(), and also
 * offers public constructors that build independent instances. start() creates the shared ad once
 * and records the context. requestAd() attaches the listener and sends the first request, and
 * after that each close triggers a reload. showWhenLoaded lets a caller ask for the ad to appear
 * as soon as the pending load finishes; it is reset after a display or a failure.
 */
package com.lorrono.aesadsnetwork;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialManager {
    /**
     * Created lazily in getInstance() with no locking, so it should be accessed from a single
     * thread, such as the main thread.
     */
    private static InterstitialManager instance = null;
    private InterstitialAd interstitial;
    private boolean showWhenLoaded = false;
    private SharedPreferences prefs = null;
    private boolean loading = false;
    private Context context = null;

    /**
     * loading is set once and never reset here, so later calls keep the first context and ad.
     * start() only creates the ad; loading begins with requestAd() or setShowWhenLoaded().
     */
    public static void start(Context context) {
        if(!getInstance().loading) {
            getInstance().loading = true;
            getInstance().context = context;
            getInstance().createInterstitial();
        }
    }

    /**
     * Uses the context field, so it depends on start() having set it first.
     */
    private void createInterstitial() {
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(AS_INTERSTITIAL_AD_UNIT_ID);
    }

    public static InterstitialManager getInstance() {
        if (instance == null) {
            instance = new InterstitialManager();
        }
        return instance;
    }

    /**
     * This constructor leaves interstitial null, so on the shared instance requestAd() and show()
     * work only after start() has created it.
     */
    public InterstitialManager() {
        loading = false;
        showWhenLoaded = false;
    }

    private final static boolean ENABLED = true;
    private static final String AS_INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    public static final int TYPE = 2;

    /**
     * Builds an independent instance with its own ad; the shared instance, context and prefs are
     * not touched.
     */
    public InterstitialManager(Context mainContext) {
        interstitial = new InterstitialAd(mainContext);
        interstitial.setAdUnitId(AS_INTERSTITIAL_AD_UNIT_ID);
    }

    public InterstitialManager(Context mainContext, boolean showWhenLoaded) {
        interstitial = new InterstitialAd(mainContext);
        interstitial.setAdUnitId(AS_INTERSTITIAL_AD_UNIT_ID);
        this.showWhenLoaded = showWhenLoaded;
    }

    /**
     * Setting the flag also sends a request, so setShowWhenLoaded(true) both loads an ad and shows
     * it when it arrives.
     */
    public  void setShowWhenLoaded(boolean flag) {
        showWhenLoaded = flag;
        requestAd();
    }

    public void requestAd() {
        AdRequest.Builder ad = new AdRequest.Builder()
                .addTestDevice("9338E7CC7AFEDA2321867441F706D0A9")
                .addTestDevice("7604082D2D60365E87ED6611623A9269")
                .addTestDevice("D0BDB2D78EF26F3ECCC1C36B3A19777D")
                .addTestDevice("2EF0A6E0BD68F57C6A70283552BE8834")
                .addTestDevice("B5321E1FFF6B08AF83D4E161F8209592")
                .addTestDevice("C2E95B9B68D2C46C188B6A78512D0F4B")
                .addTestDevice("3FC425E325B83090AAAD8503B8C6087F")
                .addTestDevice("76B9188BF30422356A74B4D0B60EDC48")
                .addTestDevice("7FDE77AAB0CA18E3753490B1106B1956")
                .addTestDevice("DB35A403D054330DABF8F7AE094220A6")
                .addTestDevice("7F8E5CB121C882EEED4ED15E3C3FD4C1")
                .addTestDevice("15074418AF396D874C0912E5E7B18E74");

        ad.addTestDevice("E759468FC51ECE3AD7626A3B140E128D");

        AdRequest adRequest = ad.build();
        Log.d("INTERSTITIAL", "Loading...");

        // The listener is replaced on every requestAd() call, so only the latest one is active.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The flag is cleared after showing so that the reload started in onAdClosed does
                // not display another ad on its own.
                if (showWhenLoaded) {
                    show();
                    showWhenLoaded = false;
                }
            }
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                if(showWhenLoaded){
                    showWhenLoaded = false;
                }
            }

            @Override
            public void onAdClosed() {
                // A new ad is requested after each close so show() has something ready next time.
                super.onAdClosed();
                AdRequest.Builder ad = new AdRequest.Builder()
                        .addTestDevice("9338E7CC7AFEDA2321867441F706D0A9")
                        .addTestDevice("7604082D2D60365E87ED6611623A9269")
                        .addTestDevice("B5321E1FFF6B08AF83D4E161F8209592")
                        .addTestDevice("C2E95B9B68D2C46C188B6A78512D0F4B")
                        .addTestDevice("7FDE77AAB0CA18E3753490B1106B1956")
                        .addTestDevice("DB35A403D054330DABF8F7AE094220A6")
                        .addTestDevice("2EF0A6E0BD68F57C6A70283552BE8834")
                        .addTestDevice("D0BDB2D78EF26F3ECCC1C36B3A19777D")
                        .addTestDevice("3FC425E325B83090AAAD8503B8C6087F")
                        .addTestDevice("7F8E5CB121C882EEED4ED15E3C3FD4C1")
                        .addTestDevice("76B9188BF30422356A74B4D0B60EDC48")
                        .addTestDevice("15074418AF396D874C0912E5E7B18E74");
                ad.addTestDevice("E759468FC51ECE3AD7626A3B140E128D");
                AdRequest adRequest = ad.build();
                interstitial.loadAd(adRequest);
            }
        });
        interstitial.loadAd(adRequest);
    }

    /**
     * Unlike AdmobInterstitial.show(), this checks no preference flags and displays whenever an ad
     * has loaded; otherwise it only logs.
     */
    public void show() {
        if (interstitial.isLoaded()) {
            Log.d("INTERSTITIAL", "Done loading");
            interstitial.show();
        } else {
            Log.w("INTERSTITIAL", "NOT Done loading but show() called");
        }
    }
}

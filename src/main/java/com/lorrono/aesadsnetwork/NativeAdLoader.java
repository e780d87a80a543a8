/*
 * Requests AdMob native ads for a given ad unit and draws the result into a FrameLayout container,
 * replacing whatever it held. loadAds() asks only for app-install ads. requestAds() registers one
 * callback per requested format; each callback inflates that format's layout, fills it through
 * populateAppInstallAd or populateContentAd, and swaps it into the container. The optional
 * NativeAdListener gets onComplete when loading fails or when no format is requested, but not
 * after a successful load. buildAdRequest() is a static helper that returns a request with the
 * same kind of test-device list.
 */
package com.lorrono.aesadsnetwork;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.List;

public class NativeAdLoader {
    private Context context = null;
    private final String placeholder;
    private final String adUnitId;
    private View container = null;
    private NativeAdListener listener = null;

    private SharedPreferences prefs = null;
    public boolean enabled = false;

    /**
     * MobileAds.initialize runs on every construction with the given context, before any request
     * is made.
     */
    public NativeAdLoader(Context context, View container, String adUnitId) {
        this.context = context;
        this.placeholder = "";
        this.adUnitId = adUnitId;
        this.container = container;

        MobileAds.initialize(this.context);
        prefs = context.getSharedPreferences("AdmobAsyncTask", Context.MODE_PRIVATE);
    }

    /**
     * Only app-install ads are requested here; passing true as the second argument would also
     * register the content-ad callback.
     */
    public void loadAds() {
        requestAds(true, false);
    }

    private void requestAds(boolean forAppInstall, boolean forContent) {
        // If both flags are false, no request is sent and the listener, if set, is told onComplete
        // right away.
        if (forAppInstall || forContent) {
            AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId);
            if (forAppInstall) {
                builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                        // container is cast to FrameLayout when the ad arrives, so passing any
                        // other view type throws a ClassCastException at that point.
                        FrameLayout frameLayout = (FrameLayout) container;
                        NativeAppInstallAdView adView =
                                (NativeAppInstallAdView) LayoutInflater.from(context).inflate(R.layout.ad_app_install, null);
                        populateAppInstallAd(appInstallAd, adView);
                        // Clearing first keeps only the newest ad in the container.
                        frameLayout.removeAllViews();
                        frameLayout.addView(adView);
                    }
                });
            }
            if (forContent) {
                builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd contentAd) {
                        FrameLayout frameLayout = (FrameLayout) container;
                        NativeContentAdView adView = (NativeContentAdView) LayoutInflater.from(context)
                                .inflate(R.layout.ad_content, null);
                        populateContentAd(contentAd, adView);
                        frameLayout.removeAllViews();
                        frameLayout.addView(adView);
                    }
                });
            }

            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // The error code is not passed on, so the listener cannot tell a failed load
                    // from the no-format case.
                    if(listener != null) {
                        listener.onComplete();
                    }
                }
            })
            .build();

            // Built fresh for each call, with the emulator constant registered as a test device
            // along with the fixed IDs.
            AdRequest request = new AdRequest.Builder()
                    .addTestDevice("2EF0A6E0BD68F57C6A70283552BE8834")
                    .addTestDevice("89E9C36DF9ECF22CE34E14A509FF7EF4")
                    .addTestDevice("9338E7CC7AFEDA2321867441F706D0A9")
                    .addTestDevice("7604082D2D60365E87ED6611623A9269")
                    .addTestDevice("B5321E1FFF6B08AF83D4E161F8209592")
                    .addTestDevice("2EF0A6E0BD68F57C6A70283552BE8834")
                    .addTestDevice("C2E95B9B68D2C46C188B6A78512D0F4B")
                    .addTestDevice("7FDE77AAB0CA18E3753490B1106B1956")
                    .addTestDevice("D0BDB2D78EF26F3ECCC1C36B3A19777D")
                    .addTestDevice("76B9188BF30422356A74B4D0B60EDC48")
                    .addTestDevice("DB35A403D054330DABF8F7AE094220A6")
                    .addTestDevice("15074418AF396D874C0912E5E7B18E74")
                    .addTestDevice("7611F8AF264C4F9DE258C53D4EDB04FC")
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

            adLoader.loadAd(request);
        } else {
            if(listener != null) {
                listener.onComplete();
            }
        }
    }

    /**
     * Registers which child view holds each asset, then fills the views, and calls setNativeAd
     * last so the ad is attached to a view that is already complete.
     */
    private void populateAppInstallAd(NativeAppInstallAd appInstallAd, NativeAppInstallAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setImageView(adView.findViewById(R.id.appinstall_image));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setPriceView(adView.findViewById(R.id.appinstall_price));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
        adView.setStoreView(adView.findViewById(R.id.appinstall_store));

        ((TextView) adView.getHeadlineView()).setText(appInstallAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(appInstallAd.getBody());
        ((Button) adView.getCallToActionView()).setText(appInstallAd.getCallToAction());
        ((ImageView) adView.getIconView()).setImageDrawable(appInstallAd.getIcon().getDrawable());
        List<NativeAd.Image> images = appInstallAd.getImages();
        // Only the first image is used; when the list is empty the image view keeps whatever the
        // layout defined.
        if (images.size() > 0) {
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        }
        // Optional assets are made INVISIBLE rather than GONE, so the layout keeps their space;
        // for example, an ad with no price leaves a blank gap where the price would be.
        if (appInstallAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(appInstallAd.getPrice());
        }
        if (appInstallAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {

            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(appInstallAd.getStore());
        }
        // getStarRating() returns a Double, so it is checked for null before being converted with
        // floatValue() for the RatingBar.
        if (appInstallAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(appInstallAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(appInstallAd);
    }

    /**
     * Same pattern as the app-install case: headline, body, call to action and advertiser are
     * always filled; the image and logo are optional.
     */
    private void populateContentAd(NativeContentAd contentAd, NativeContentAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setImageView(adView.findViewById(R.id.contentad_image));
        adView.setBodyView(adView.findViewById(R.id.contentad_body));
        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
        adView.setLogoView(adView.findViewById(R.id.contentad_logo));
        adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));
        ((TextView) adView.getHeadlineView()).setText(contentAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(contentAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(contentAd.getCallToAction());
        ((TextView) adView.getAdvertiserView()).setText(contentAd.getAdvertiser());
        List<NativeAd.Image> images = contentAd.getImages();
        // Only the first image is shown, and with no images the view is left unchanged.
        if (images.size() > 0) ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        NativeAd.Image logo = contentAd.getLogo();
        // A missing logo is hidden with INVISIBLE, so the layout keeps its space.
        if (logo == null) {
            adView.getLogoView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getLogoView()).setImageDrawable(logo.getDrawable());
            adView.getLogoView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(contentAd);
    }

    /**
     * onComplete signals that no ad will be shown from this request, either because loading failed
     * or because nothing was requested.
     */
    public interface NativeAdListener {
        void onComplete();
    }

    /**
     * Returns this for chaining; set it before loadAds(), because the callbacks read the field
     * only when they fire.
     */
    public NativeAdLoader setListener(NativeAdListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Static, so callers without a loader can build a similar request; each call returns a new
     * AdRequest.
     */
    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder()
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
    }
}

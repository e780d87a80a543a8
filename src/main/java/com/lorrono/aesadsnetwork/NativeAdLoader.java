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

    public NativeAdLoader(Context context, View container, String adUnitId) {
        this.context = context;
        this.placeholder = "";
        this.adUnitId = adUnitId;
        this.container = container;

        com.google.android.gms.ads.g.a(this.context);
        prefs = context.getSharedPreferences("AdmobAsyncTask", context.MODE_PRIVATE);
    }

    public void loadAds() {
        requestAds(true, false);
    }

    private void requestAds(boolean forAppInstall, boolean forContent) {
        if (forAppInstall || forContent) {
            AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId);
            if (forAppInstall) {
                builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                        FrameLayout frameLayout = (FrameLayout) container;
                        NativeAppInstallAdView adView =
                                (NativeAppInstallAdView) LayoutInflater.from(context).inflate(R.layout.ad_app_install, null);
                        populateAppInstallAd(appInstallAd, adView);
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
                    if(listener != null) {
                        listener.onComplete();
                    }
                }
            })
            .a();

            AdRequest request = new AdRequest.Builder()
                    .b("2ECCAA1D6BABF195CC7672B7DEC05ED5")
                    .b("896CB3D3288417013D38303D179FD45B")
                    .b("93CAFF238586BA95F2499BB2E8736885")
                    .b("763F6A467FAAED4607AFC8927ED163CB")
                    .b("B56451674EEA046AEB9DAA2BA4D030CA")
                    .b("2ECCAA1D6BABF195CC7672B7DEC05ED5")
                    .b("C215B7B19CB6BCDDE14B66F9A14A53C3")
                    .b("7F10622A6A06FCA773613D2A2FA0F1A2")
                    .b("D0FA9D7712E6F19A0053E1E616EF9FD0")
                    .b("76C8BD378FED461A6F19DDCDDB38DD77")
                    .b("DB7C0096C23980396FCF3697E88530B6")
                    .b("1570DC8831ADB8EB9BE240E007F496A0")
                    .b("76CDB9EB73830EC07A283B6441424F70")
                    .b(AdRequest.i).build();

            adLoader.loadAd(request);
        } else {
            if(listener != null) {
                listener.onComplete();
            }
        }
    }

    private void populateAppInstallAd(NativeAppInstallAd appInstallAd, NativeAppInstallAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setImageView(adView.findViewById(R.id.appinstall_image));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setPriceView(adView.findViewById(R.id.appinstall_price));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
        adView.setStoreView(adView.findViewById(R.id.appinstall_store));

        ((TextView) adView.getHeadlineView()).setText(appInstallAd.b());
        ((TextView) adView.getBodyView()).setText(appInstallAd.d());
        ((Button) adView.getCallToActionView()).setText(appInstallAd.f());
        ((ImageView) adView.getIconView()).setImageDrawable(appInstallAd.e().a());
        List<NativeAd.Image> images = appInstallAd.c();
        if (images.size() > 0) {
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).a());
        }
        if (appInstallAd.i() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(appInstallAd.i());
        }
        if (appInstallAd.h() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {

            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(appInstallAd.h());
        }
        if (appInstallAd.g() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(appInstallAd.g().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(appInstallAd);
    }

    private void populateContentAd(NativeContentAd contentAd, NativeContentAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setImageView(adView.findViewById(R.id.contentad_image));
        adView.setBodyView(adView.findViewById(R.id.contentad_body));
        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
        adView.setLogoView(adView.findViewById(R.id.contentad_logo));
        adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));
        ((TextView) adView.getHeadlineView()).setText(contentAd.b());
        ((TextView) adView.getBodyView()).setText(contentAd.d());
        ((TextView) adView.getCallToActionView()).setText(contentAd.f());
        ((TextView) adView.getAdvertiserView()).setText(contentAd.g());
        List<NativeAd.Image> images = contentAd.c();
        if (images.size() > 0) ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).a());
        NativeAd.Image logo = contentAd.e();
        if (logo == null) {
            adView.getLogoView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getLogoView()).setImageDrawable(logo.a());
            adView.getLogoView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(contentAd);
    }

    public interface NativeAdListener {
        void onComplete();
    }

    public NativeAdLoader setListener(NativeAdListener listener) {
        this.listener = listener;
        return this;
    }

    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder()
                .b("896CB3D3288417013D38303D179FD45B")
                .b("93CAFF238586BA95F2499BB2E8736885")
                .b("763F6A467FAAED4607AFC8927ED163CB")
                .b("B56451674EEA046AEB9DAA2BA4D030CA")
                .b("2ECCAA1D6BABF195CC7672B7DEC05ED5")
                .b("3FE83E0F39FCADD8D0F04B7873AEDC0C")
                .b("C215B7B19CB6BCDDE14B66F9A14A53C3")
                .b("7F10622A6A06FCA773613D2A2FA0F1A2")
                .b("D0FA9D7712E6F19A0053E1E616EF9FD0")
                .b("76C8BD378FED461A6F19DDCDDB38DD77")
                .b("DB7C0096C23980396FCF3697E88530B6")
                .b("1570DC8831ADB8EB9BE240E007F496A0")
                .b("76CDB9EB73830EC07A283B6441424F70")
                .b(AdRequest.i)
                .build();
    }
}

// Stand-in for Google Play services' NativeAppInstallAd: the ads stand-in never delivers one.
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class NativeAppInstallAd extends NativeAd {

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    // headline
    public abstract CharSequence b();

    // images
    public abstract List<NativeAd.Image> c();

    // body
    public abstract CharSequence d();

    // icon
    public abstract NativeAd.Image e();

    // call to action
    public abstract CharSequence f();

    // star rating
    public abstract Double g();

    // store
    public abstract CharSequence h();

    // price
    public abstract CharSequence i();
}

// Stand-in for Google Play services' NativeContentAd: the ads stand-in never delivers one.
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class NativeContentAd extends NativeAd {

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    // headline
    public abstract CharSequence b();

    // images
    public abstract List<NativeAd.Image> c();

    // body
    public abstract CharSequence d();

    // logo
    public abstract NativeAd.Image e();

    // call to action
    public abstract CharSequence f();

    // advertiser
    public abstract CharSequence g();
}

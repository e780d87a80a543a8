// Stand-in for Google Play services' BaseAdView: an empty FrameLayout in which no ad ever fills; as the real one, loadAd wants an ad size.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class BaseAdView extends FrameLayout implements AdRequest.AdListenerHolder {
    private AdListener adListener;
    private AdSize adSize;

    BaseAdView(Context context) {
        super(context);
    }

    /**
     * Ignored; unlike the real view, loadAd never requires it.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public AdListener getAdListener() {
        return adListener;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null) throw new IllegalStateException("The ad size must be set before loadAd is called.");
        AdRequest.failLater(this);
    }
}

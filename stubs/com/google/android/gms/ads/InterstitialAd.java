// Stand-in for Google Play services' InterstitialAd: no ad ever fills, so none is ever loaded or shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd implements AdRequest.AdListenerHolder {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    /**
     * Ignored; the real loadAd throws without it.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public AdListener getAdListener() {
        return adListener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.failLater(this);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}

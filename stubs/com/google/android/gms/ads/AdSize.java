// Stand-in for Google Play services' AdSize: no ad is ever drawn, so the size is not kept.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    public AdSize(int width, int height) {
    }
}

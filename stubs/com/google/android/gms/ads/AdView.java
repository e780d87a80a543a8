// Stand-in for Google Play services' AdView (banner): no ad ever fills.
package com.google.android.gms.ads;

import android.content.Context;

public class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }

    // pause
    public void b() {
    }

    // resume
    public void c() {
    }

    // destroy
    public void d() {
    }
}

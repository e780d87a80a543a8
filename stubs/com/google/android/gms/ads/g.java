// Stand-in for Google Play services' MobileAds (obfuscated as g): nothing to initialize.
package com.google.android.gms.ads;

import android.content.Context;

public class g {
    // initialize
    public static void a(Context context) {
    }
}

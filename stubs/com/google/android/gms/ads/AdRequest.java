// Stand-in for Google Play services' AdRequest.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

    private static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    // no ad ever fills: every load ends, on the main looper, in onAdFailedToLoad(ERROR_CODE_NO_FILL)
    static void failLater(final AdListenerHolder holder) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = holder.getAdListener();
                if (listener != null) {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    interface AdListenerHolder {
        AdListener getAdListener();
    }

    public static final class Builder {
        /**
         * The id is ignored, while the real builder marks that device as a test device.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK), compiled with the app:
// no served play-services-ads has the API the app calls. No network, no real ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";
    private static final String VERSION = "0.0.0-standin";

    private MobileAds() {
    }

    /**
     * A fixed string here; the SDK's getVersion returns a VersionInfo.
     */
    public static String getVersion() {
        return VERSION;
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) {
            // Completes at once, with an empty status.
            new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
        }
    }
}

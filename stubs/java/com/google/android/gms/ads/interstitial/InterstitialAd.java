// Stand-in for com.google.android.gms.ads.interstitial.InterstitialAd (Google Mobile Ads SDK), compiled
// with the app: a blank ad unit id, or no active network, fails to load, any other id loads; show() reports
// shown, then dismissed.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAd {
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private InterstitialAd() {
    }

    /**
     * The request is ignored: a non-blank id with an active network always loads, without fetching
     * anything.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (adUnitId == null || adUnitId.trim().isEmpty()) {
            LoadAdError error = new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id", MobileAds.ERROR_DOMAIN);
            handler.post(() -> callback.onAdFailedToLoad(error));
        } else if (!isOnline(context)) {
            LoadAdError error = new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "Network error", MobileAds.ERROR_DOMAIN);
            handler.post(() -> callback.onAdFailedToLoad(error));
        } else {
            InterstitialAd ad = new InterstitialAd();
            handler.post(() -> callback.onAdLoaded(ad));
        }
    }

    private static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (callback == null) {
            callback = new FullScreenContentCallback() { };
        }
        if (shown || activity == null) {
            callback.onAdFailedToShowFullScreenContent(new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                    shown ? "The ad has already been shown" : "No activity", MobileAds.ERROR_DOMAIN));
            return;
        }
        shown = true;
        callback.onAdShowedFullScreenContent();
        // Dismissal is posted straight after showing; in the SDK it comes only when the user
        // closes the ad.
        new Handler(Looper.getMainLooper()).post(callback::onAdDismissedFullScreenContent);
    }
}

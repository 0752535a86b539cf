// Stand-in for com.google.android.gms.ads.appopen.AppOpenAd (Google Mobile Ads SDK), compiled with
// the app: a blank ad unit id fails to load, any other id loads; show() reports shown, then dismissed.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private AppOpenAd() {
    }

    /**
     * Context, request and orientation are ignored and no network is used: any non-blank id loads.
     */
    public static void load(Context context, String adUnitId, AdRequest request, int orientation, AppOpenAdLoadCallback callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (adUnitId == null || adUnitId.trim().isEmpty()) {
            LoadAdError error = new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id", MobileAds.ERROR_DOMAIN);
            handler.post(() -> callback.onAdFailedToLoad(error));
        } else {
            AppOpenAd ad = new AppOpenAd();
            handler.post(() -> callback.onAdLoaded(ad));
        }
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

    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd ad) {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}

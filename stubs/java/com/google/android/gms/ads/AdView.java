// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK), compiled with the app: a
// banner-sized placeholder that shows "Ad" and the ad unit id once loadAd succeeds. A blank ad unit id
// fails to load. No network, no real ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private final TextView label;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.DKGRAY);
        label.setBackgroundColor(Color.LTGRAY);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdSize(AdSize size) {
        adSize = size;
        label.setMinHeight(Math.round(size.getHeight() * getResources().getDisplayMetrics().density));
    }

    public void setAdUnitId(String id) {
        // Any number of calls is accepted here, while the SDK's AdView throws
        // IllegalStateException when the id is set a second time.
        adUnitId = id;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * The request is ignored and nothing is fetched: a set size and a non-blank id always report
     * onAdLoaded.
     */
    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null || adUnitId.trim().isEmpty()) {
            label.setText("");
            LoadAdError error = new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                    adSize == null ? "Ad size not set" : "Invalid ad unit id", MobileAds.ERROR_DOMAIN);
            handler.post(() -> {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(error);
                }
            });
            return;
        }
        label.setText("Ad: " + adUnitId);
        handler.post(() -> {
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    // The placeholder has no refresh timer, so there is nothing to pause or resume.
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        adListener = null;
        label.setText("");
        removeAllViews();
    }
}

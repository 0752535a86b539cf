/*
 * Builds at most one AdView per instance. execute checks the ad id preference, the IAP state and
 * the fragment's view before it creates the banner, attaches it at the bottom of that view and
 * requests an ad. The owning code forwards the lifecycle, so onResume, onPause and onDestroy reach
 * the AdView. onDestroy clears the field, after which execute or makeSureAdViewIsVisible can build
 * a fresh banner.
 */
package com.lorrolor;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.lorrolor.iap.ParseReceipt;

/**
 * Puts a banner AdView for the AD_ID_BANNER preference at the bottom of the fragment's view and
 * loads it. Nothing is shown when the id is blank or the IAP product is active.
 */
public class LoadBannerTask {

    private static final String TAG = "LoadBannerTask";

    private final Activity activity;
    private final Fragment fragment;
    /**
     * Null until execute succeeds and again after onDestroy; while it is set, execute returns
     * early, so a second banner is never added.
     */
    private AdView adView;

    public LoadBannerTask(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public void execute() {
        if (activity == null || fragment == null || adView != null) {
            return;
        }
        // The ad unit id is read fresh on every call, so a later call picks up an id stored after
        // an earlier attempt.
        String adUnitId = PreferenceManager.getDefaultSharedPreferences(activity).getString("AD_ID_BANNER", "");
        if (adUnitId == null || adUnitId.trim().isEmpty()) {
            Log.i(TAG, "No banner ad id");
            return;
        }
        // The product id comes from the same preferences; a user with an active product sees no
        // banner.
        if (ParseReceipt.isProductActive(activity, CommonFunctions.getPreferenceValue(activity, "IAP_PRODUCT_ID"))) {
            Log.i(TAG, "Product active, no banner");
            return;
        }
        View root = fragment.getView();
        // Before the fragment has built its view, getView returns null, so nothing is created and
        // adView stays null for makeSureAdViewIsVisible to retry later.
        if (!(root instanceof ViewGroup)) {
            Log.w(TAG, "Fragment has no view group to hold the banner");
            return;
        }
        ViewGroup container = (ViewGroup) root;

        // The size and the unit id are both set before loadAd is called below.
        adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adUnitId.trim());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.i(TAG, "Banner loaded");
                // The callback can arrive after onDestroy has cleared the field, hence the null
                // check.
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.w(TAG, "Banner failed to load: " + loadAdError);
            }
        });

        // The layout params must match the container type: a LinearLayout appends the banner after
        // its children, a RelativeLayout pins it to the bottom, and any other group gets
        // FrameLayout params with bottom gravity.
        if (container instanceof LinearLayout) {
            container.addView(adView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (container instanceof RelativeLayout) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            container.addView(adView, lp);
        } else {
            container.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the banner again, or creates it when execute could not yet (no view then).
     */
    public void makeSureAdViewIsVisible() {
        if (adView == null) {
            execute();
        } else {
            adView.setVisibility(View.VISIBLE);
        }
    }

    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
    }

    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
            // Removing the banner from its parent keeps the old view out of the layout when a
            // later execute attaches a new one.
            ViewParent parent = adView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(adView);
            }
            adView = null;
        }
    }
}

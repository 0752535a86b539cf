// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK), compiled with the app.
// Every method is a no-op for subclasses to override.
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * Only load callbacks here; the SDK also has onAdOpened, onAdClicked and onAdClosed.
     */
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}

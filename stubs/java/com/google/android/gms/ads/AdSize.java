// Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads SDK), compiled with the app.
package com.google.android.gms.ads;

public class AdSize {
    /**
     * Only the height of 50 dp is kept; the SDK's BANNER is 320 by 50 dp.
     */
    public static final AdSize BANNER = new AdSize(50);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}

// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK), compiled with the app.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static class Builder {
        /**
         * The SDK's Builder also takes keywords and extras; this one only builds.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

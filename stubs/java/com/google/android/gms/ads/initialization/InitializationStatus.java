// Stand-in for the Google Mobile Ads SDK's initialization status, compiled with the app.
// The stand-in has no mediation adapters, so there is nothing to report beyond completion.
package com.google.android.gms.ads.initialization;

/**
 * A class with no members here; the SDK's is an interface with getAdapterStatusMap.
 */
public class InitializationStatus {
}

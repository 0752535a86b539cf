package com.lorrolor

import android.app.Activity
import android.util.Log
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Holds at most one loaded interstitial for the given activity. The load callback can show it
 * later, using the flag and callback stored by loadAd.
 */
class InterstitialAd(private val activity: Activity) {
    private var mAdIsLoading = false
    private var mInterstitialAd: com.google.android.gms.ads.interstitial.InterstitialAd? = null
    private var mShowOnLoadComplete:Boolean=false
    private var mOnAdDismissed: () -> Unit = {}

    fun loadAd(showOnLoadComplete:Boolean = false, onAdDismissed: () -> Unit)
    {
        // Kept in fields because the load callback reads them after this method returns. Each call
        // replaces them, even one that is skipped below.
        mShowOnLoadComplete = showOnLoadComplete
        mOnAdDismissed = onAdDismissed
        val adRequest:AdRequest = AdRequest.Builder().build()
        // With a missing or blank id nothing loads, and onAdDismissed is never called.
        val adId = PreferenceManager.getDefaultSharedPreferences(activity).getString("AD_ID_INTERSTITIAL", "")
        // Only one request runs at a time. A call during loading just updates the stored flag and
        // callback.
        if(!adId.isNullOrBlank() && !mAdIsLoading)
        {
            mAdIsLoading = true
            com.google.android.gms.ads.interstitial.InterstitialAd.load(
                activity,
                adId,
                adRequest,
                object : InterstitialAdLoadCallback()
                {
                    override fun onAdFailedToLoad(adError: LoadAdError)
                    {
                        Log.d("InterstitialAd", "Failed to load ad: " + adError.message)
                        mInterstitialAd = null
                        mAdIsLoading = false
                        // A failed load still fires the dismissal callback so the caller can move
                        // on.
                        mOnAdDismissed.invoke()
                    }

                    override fun onAdLoaded(interstitialAd: com.google.android.gms.ads.interstitial.InterstitialAd)
                    {
                        Log.d("InterstitialAd", "Ad was loaded.")
                        mInterstitialAd = interstitialAd
                        mAdIsLoading = false
                        if(mShowOnLoadComplete)
                            // Reached when showInterstitial found no ad, so the ad is shown as
                            // soon as it arrives.
                            showInterstitial(mOnAdDismissed)
                    }
                }
            )
        }
        else if(adId.isNullOrBlank())
        {
            Log.d("InterstitialAd", "No ad id present in BlogsXML, skipping interstitial ad.")
        }
        else
        {
            Log.d("InterstitialAd", "Skipping interstitial ad.")
        }
    }


    /**
     * Show the ad if it's ready. Otherwise load it and show it once loaded.
     */
    fun showInterstitial(onAdDismissed: () -> Unit) {
        if (mInterstitialAd != null)
        {
            // Both dismissal and failure clear the ad, so the next showInterstitial loads a fresh
            // one.
            mInterstitialAd!!.fullScreenContentCallback =
                object : FullScreenContentCallback() {
                    /** Called when the ad is dismissed. */
                    override fun onAdDismissedFullScreenContent() {
                        Log.d("InterstitialAd", "Ad was dismissed.")
                        // Don't forget to set the ad reference to null so you
                        // don't show the ad a second time.
                        mInterstitialAd = null
                        onAdDismissed()
                    }

                    /** Called when the ad failed to show full screen content. */
                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        Log.d("InterstitialAd", "Ad failed to show.")
                        // Don't forget to set the ad reference to null so you
                        // don't show the ad a second time.
                        mInterstitialAd = null
                        onAdDismissed()
                    }

                    /** Called when the ad showed the full screen content. */
                    override fun onAdShowedFullScreenContent() {
                        Log.d("InterstitialAd", "Ad showed fullscreen content.")
                    }
                }
            mInterstitialAd?.show(activity)
        }
        else
        {
            // The interstitial wasn't loaded yet.
            loadAd(true, onAdDismissed)
        }
    }
}

package com.lorrolor

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.Date

/**
 * Application class that initializes the Google Mobile Ads SDK and manages app open ads.
 *
 * The Google Mobile Ads SDK Version is logged on start.
 *
 * The SDK is initialized in this class. The best practice is to initialize the SDK before
 * you start loading any ads.
 */
@Suppress("TooManyFunctions")
class AnalyticsApplication : Application(), Application.ActivityLifecycleCallbacks, LifecycleObserver {
    /**
     * Callback invoked once an app open ad has finished showing or could not be shown.
     */
    interface OnShowAdCompleteListener {
        fun onShowAdComplete()
    }

    /**
     * Shared Gson instance and application context. ctx is assigned in onCreate, so it is null
     * until the application has been created.
     */
    companion object{
        private const val LOG_TAG = "AnalyticsApplication"

        @JvmField
        val gson: Gson = GsonBuilder().create()
        @JvmField
        var ctx: Context? = null
    }

    /**
     * Makes showAd act at most once per process. It is set even when no activity has been recorded
     * yet.
     */
    private var hasShownAd = false
    /**
     * Ad unit id that loadAd passes to AppOpenAd.load. It stays empty until the three-argument
     * showAdIfAvailable supplies one.
     */
    private var mAdId = ""
    private var currentActivity: Activity? = null
    private lateinit var appOpenAdManager:AppOpenAdManager
    override fun onCreate() {
        super.onCreate()
        AnalyticsApplication.ctx = this

        // Lets onActivityStarted track the activity that showAd uses.
        registerActivityLifecycleCallbacks(this)
        // Log the Mobile Ads SDK version.
        Log.d(LOG_TAG, "Google Mobile Ads SDK Version: " + MobileAds.getVersion())
        MobileAds.initialize(this) {}
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        appOpenAdManager = AppOpenAdManager()
    }

    fun showAdIfAvailable(activity:Activity,adId:String, onShowAdCompleteListener: OnShowAdCompleteListener)
    {
        // Stored before showing, so a load started because no ad was ready uses this id.
        mAdId = adId
        appOpenAdManager.showAdIfAvailable(activity, onShowAdCompleteListener)
    }

    fun showAd()
    {
        if(!hasShownAd) {
            // Uses the overload with a no-op listener. hasShownAd becomes true whether or not an
            // activity was available.
            currentActivity?.let{appOpenAdManager.showAdIfAvailable(it)}
            hasShownAd=true
        }
    }

    private inner class AppOpenAdManager {

        /** Keep track of the time an app open ad is loaded to ensure you don't show an expired ad. */
        var loadTime: Long = 0

        /** Utility method to check if ad was loaded more than n hours ago.  */
        private fun wasLoadTimeLessThanNHoursAgo(numHours: Long):Boolean {
            // Example: an ad loaded 3 h ago gives 10,800,000 ms, which is below 4 × 3,600,000 =
            // 14,400,000, so it still counts as fresh. While loadTime is 0 (nothing loaded yet),
            // the difference is huge and the result is false.
            val dateDifference: Long = Date().time - loadTime
            val numMilliSecondsPerHour:Long = 3600000
            return dateDifference < numMilliSecondsPerHour * numHours
        }

        var isShowingAd=false
        var isLoadingAd=false
        var appOpenAd: AppOpenAd? = null


        /** Check if ad exists and can be shown.  */
        private fun isAdAvailable():Boolean {
            // A loaded ad is treated as expired after four hours.
            return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4)
        }
        /**
         * Request an ad.
         */
        fun loadAd(context: Context)
        {
            // Do not load ad if there is an unused ad or one is already loading.
            if (isLoadingAd || isAdAvailable()) {
                return
            }
            // Set before the request, so repeated calls return early while it is in flight. Both
            // load callbacks clear it.
            isLoadingAd = true
            val request = AdRequest.Builder().build()
            AppOpenAd.load(
                context,
                mAdId,
                request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                object : AppOpenAd.AppOpenAdLoadCallback() {
                    override fun onAdLoaded(ad: AppOpenAd) {
                        appOpenAd = ad
                        isLoadingAd = false
                        // Starts the four-hour freshness window that isAdAvailable checks.
                        loadTime = Date().time
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        isLoadingAd = false
                    }
                }
            )
        }

        /**
         * Show the ad if one is not already showing.
         */
        fun showAdIfAvailable(activity: Activity, onShowAdCompleteListener: OnShowAdCompleteListener)
        {
            // If the app open ad is already showing, do not show the ad again.
            if (isShowingAd) {
                Log.d(LOG_TAG, "The app open ad is already showing.")
                return
            }

            // If the app open ad is not available yet, invoke the callback then load the ad.
            if (!isAdAvailable()) {
                Log.d(LOG_TAG, "The app open ad is not ready yet.")
                // Called at once so the caller can continue without waiting. The ad loaded next
                // serves a later call.
                onShowAdCompleteListener.onShowAdComplete()
                loadAd(activity)
                return
            }
            Log.d(LOG_TAG,"Will show ad.")
            // Dismissal and failure both drop the ad, so it is never shown twice and the next call
            // loads a fresh one.
            appOpenAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    appOpenAd = null
                    isShowingAd = false
                    onShowAdCompleteListener.onShowAdComplete()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    appOpenAd = null
                    isShowingAd = false
                    onShowAdCompleteListener.onShowAdComplete()
                }
            }
            // Set before show so onActivityStarted does not record the ad's own activity as
            // currentActivity.
            isShowingAd = true
            appOpenAd!!.show(activity)
        }

        fun showAdIfAvailable(activity: Activity)
        {
            // For callers that need no completion notice.
            showAdIfAvailable(activity, object : OnShowAdCompleteListener {
                override fun onShowAdComplete() {
                }
            })
        }

        private fun startMainActivity()
        {
            val intent = Intent(currentActivity, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            currentActivity?.finish()
        }

    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?)
    {
    }

    override fun onActivityStarted(activity: Activity) {
        // An ad activity is started when an ad is showing, which could be AdActivity class from Google
        // SDK or another activity class implemented by a third party mediation partner. Updating the
        // currentActivity only when an ad is not showing will ensure it is not an ad activity, but the
        // one that shows the ad.
        if (!appOpenAdManager.isShowingAd) {
            currentActivity = activity
        }
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}

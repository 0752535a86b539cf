/*
 * Shows a splash screen, then hands off to MainActivity, optionally through an app open ad.
 * onCreate shows a cached splash image when a preference allows it, and on first launch stores the
 * blogs URL. It then starts the blogs XML retrieval and posts a timeout. Both the retrieval
 * callback and the timeout call startMainActivityWithAds, and the isMainActivityStarted flag is
 * meant to let only the first of them start MainActivity.
 */
package com.lorrolor

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileNotFoundException

class SplashActivity : AppCompatActivity(), RetrieveBlogsXML.RetrieveBlogsXMLDelegate
{
    companion object
    {
        // Delay in milliseconds (7000 ms = 7 s) after which MainActivity is started even if
        // finishedBlogsXML has not been called.
        private const val SPLASH_TIME_OUT = 7000
    }

    // Set only after startActivity has run, so while an ad is still showing it stays false.
    private var isMainActivityStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.splash)

        var splashFile:File? = null
        var bitmap:Bitmap? = null


        val sharedPrefs =PreferenceManager.getDefaultSharedPreferences(this)
        val splashImageUrl:String? = sharedPrefs.getString("SPLASH_IMAGE_URL", "")
        // Null, "" and "empty" (in any case) all mean no splash image; otherwise the image is read
        // from a fixed local file, not from the URL.
        if(!splashImageUrl.isNullOrEmpty() && !splashImageUrl.equals("empty", true))
        {
            try
            {
                splashFile = File(getExternalFilesDir(null), "/SplashScreen/splash.png")
                bitmap = splashFile.inputStream().use { BitmapFactory.decodeStream(it) }
                val imageView = findViewById<ImageView>(R.id.splashImageView)
                imageView.setImageBitmap(bitmap)
            }
            catch(fnf:FileNotFoundException)
            {
                // A missing file only logs a warning, and the layout shows without the image.
                Log.w(this.javaClass.simpleName, "Could not find the splash screen image. Cache was probably cleared and image was removed, image will be re-downloaded after" + "new BlogsXMl is retrieved.")
                fnf.printStackTrace()
            }
            catch(e: Exception)
            {
                e.printStackTrace()
            }
        }

        // FIRST_INSTALL defaults to true, so this block runs once. It fills the USERID and
        // USERNAME placeholders in the URL template from string resources.
        if(sharedPrefs.getBoolean("FIRST_INSTALL", true)) {
            val url = resources.getString(R.string.url_getBlogs).replace("USERID", resources.getString(R.string.userid)).replace("USERNAME", resources.getString(R.string.username))
            Log.i(
                this.javaClass.simpleName, "First application launch, setting Blogs XML URL: " + url)
            with(sharedPrefs.edit()){
                putString("URL_GETBLOGS", url)
                putBoolean("FIRST_INSTALL", false)
                apply()
            }
        }


        // This activity is the delegate, so completion arrives in finishedBlogsXML, racing the
        // timeout below.
        RetrieveBlogsXML(this,this,null).execute("")
        Handler(Looper.getMainLooper()).postDelayed({
            startMainActivityWithAds()
        }, SPLASH_TIME_OUT.toLong())
    }

    // The result is ignored, so success, failure and null all lead on to MainActivity.
    override fun finishedBlogsXML(result: List<Map<String, String>>?) {
        startMainActivityWithAds()
    }

    private fun startMainActivityWithAds()
    {
        if(!isMainActivityStarted)
        {
            val intent = Intent(this, MainActivity::class.java)
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
            val adId = sharedPrefs.getString("AD_ID_APP_OPEN", "")
            // With no app open ad id stored, MainActivity starts at once.
            if(!adId.isNullOrEmpty())
            {
                var analyticsApplication:AnalyticsApplication? = null
                try
                {
                    analyticsApplication = application as AnalyticsApplication
                }
                catch(e:Exception)
                {
                    e.printStackTrace()
                    analyticsApplication = null
                }

                // AnalyticsApplication calls this listener right away when no fresh ad is loaded,
                // or after the ad is dismissed or fails to show.
                analyticsApplication?.showAdIfAvailable(this,adId, object:AnalyticsApplication.OnShowAdCompleteListener
                {
                    override fun onShowAdComplete() {
                        startActivity(intent)
                        isMainActivityStarted = true
                    }
                })
            }
            else
            {
                startActivity(intent)
                isMainActivityStarted = true
            }
            // Runs at once, even when MainActivity will only be started later by the ad listener.
            finish()
        }
    }
}

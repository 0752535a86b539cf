/*
 * Runs SplashActivity under Robolectric and checks what it leaves behind: the stored feed address
 * and first-install flag, the owner colour, the splash image, and the single start of
 * MainActivity. The launch helper drives every test by building the activity and pumping the main
 * looper until MainActivity's intent appears. The adManager helper reaches through the
 * application's appOpenAdManager field by reflection, so the ad tests can read the loaded
 * AppOpenAd and back-date its loadTime. A shown ad is recognised by its FullScreenContentCallback
 * being set, since showing is the only shown step that sets it.
 */
package com.lorrolor;

import static com.lorrolor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.google.android.gms.ads.appopen.AppOpenAd;
import com.lorrolor.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static final String BLOGS = "https://www.feedhost.example/xml/blogs/";
    /**
     * The application's default SharedPreferences, which SplashActivity reads and writes; tests
     * seed it before launching and inspect it afterwards.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Launches the splash screen and waits until it starts MainActivity. */
    private static SplashActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda store the intent it finds, because a lambda can
        // only capture effectively final locals; waitFor keeps idling the looper so the splash's
        // background work can post back.
        assertTrue(waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 20000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        return splash;
    }

    private static Drawable splashImage(SplashActivity splash) {
        return ((ImageView) splash.findViewById(R.id.splashImageView)).getDrawable();
    }

    /** A field of the application's app-open ad manager; an ad's age is only reachable by back-dating loadTime. */
    private static Object adManager(String name, Object... set) throws Exception {
        Field field = AnalyticsApplication.class.getDeclaredField("appOpenAdManager");
        field.setAccessible(true);
        Object manager = field.get(RuntimeEnvironment.getApplication());
        // The second lookup runs on the manager's own class, so the name must be a field declared
        // there and not inherited.
        field = manager.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The varargs act as an optional new value: adManager("appOpenAd") only reads, while
        // adManager("loadTime", t) writes t and then returns it.
        if (set.length > 0) {
            field.set(manager, set[0]);
        }
        return field.get(manager);
    }

    private void useAdAccount() {
        // Setting FIRST_INSTALL to false makes the next launch treat this account's feed as the
        // one to keep, instead of replacing it as on a first install.
        prefs.edit().putString("URL_GETBLOGS", BLOGS + "1003-adradio.xml").putBoolean("FIRST_INSTALL", false).commit();
    }

    @Test
    public void firstLaunchStoresTheBlogsUrlAndOpensMain() {
        StandInServer.start();
        SplashActivity splash = launch();
        // On a first install the splash stores its default feed address, and the owner colour
        // comes from that feed.
        assertEquals(BLOGS + "1001-demoradio.xml", prefs.getString("URL_GETBLOGS", ""));
        assertFalse(prefs.getBoolean("FIRST_INSTALL", true));
        assertEquals("1E88E5", prefs.getString("OWNER_PRIMARYCOLOR", ""));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterLaunchesKeepTheBlogsUrlAndShowTheSplashImageUnlessEmpty() {
        StandInServer.start();
        // The first launch shows no image.
        assertNull(splashImage(launch()));
        prefs.edit().putString("URL_GETBLOGS", BLOGS + "1003-adradio.xml").commit();
        // After the account changes, the next launch shows an image; the assertion after it checks
        // that this later launch kept the changed address and did not reset it.
        assertNotNull(splashImage(launch()));
        assertEquals(BLOGS + "1003-adradio.xml", prefs.getString("URL_GETBLOGS", ""));
        assertNull(splashImage(launch())); // that account's SPLASH_IMAGE_URL is "Empty"
    }

    @Test
    public void offlineLaunchOpensMainAfterTheTimeoutOnlyOnce() throws Exception {
        StandInServer.start(); // takes the ports from a server another sandbox started, so that stop() frees them
        StandInServer.stop();
        List<Runnable> blogs = new ArrayList<>();
        // Queues every AsyncTask instead of running it, so the blogs download stays pending and
        // the splash can only reach MainActivity through its timeout.
        ShadowPausedAsyncTask.overrideExecutor(blogs::add);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        assertNull(shadow.getNextStartedActivity());
        // Advances the main looper's clock by 7000 ms, past the splash's timeout, with the
        // download still unstarted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // The first queued task is the download; running it on its own thread after the timeout
        // makes it finish late and fail, because the server has stopped.
        Thread download = new Thread(blogs.get(0));
        download.start();
        download.join(20000);
        assertFalse(download.isAlive());
        shadowOf(Looper.getMainLooper()).idle(); // finishedBlogsXML(null)
        // The late, failed result must not start MainActivity a second time or store an owner
        // colour.
        assertNull(shadow.getNextStartedActivity());
        assertEquals("", prefs.getString("OWNER_PRIMARYCOLOR", ""));
    }

    @Test
    public void appOpenAdLoadsOnOneLaunchAndShowsOnTheNext() throws Exception {
        StandInServer.start();
        useAdAccount();
        launch();
        AppOpenAd ad = (AppOpenAd) adManager("appOpenAd");
        assertNotNull(ad);
        // A loaded ad is not shown on the launch that loaded it, so it has no callback yet.
        assertNull(ad.getFullScreenContentCallback());
        launch();
        // The next launch shows the same ad object and the manager drops it, so an ad is shown at
        // most once.
        assertNotNull(ad.getFullScreenContentCallback());
        assertNull(adManager("appOpenAd"));
    }

    @Test
    public void staleAdIsNotShownAndShowAdActsOncePerProcess() throws Exception {
        StandInServer.start();
        useAdAccount();
        launch();
        AppOpenAd stale = (AppOpenAd) adManager("appOpenAd");
        // Back-dates the ad by four hours and one minute, which the next launch must treat as too
        // old to show.
        adManager("loadTime", System.currentTimeMillis() - 4 * 3600000L - 60000);
        launch();
        // The stale ad is never shown; a new one is loaded in its place.
        assertNull(stale.getFullScreenContentCallback());
        AppOpenAd fresh = (AppOpenAd) adManager("appOpenAd");
        assertNotSame(stale, fresh);

        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        // The first showAd in this process shows the fresh ad.
        app.showAd();
        assertNotNull(fresh.getFullScreenContentCallback());
        launch();
        AppOpenAd next = (AppOpenAd) adManager("appOpenAd");
        // A second showAd in the same process shows nothing, even though another ad has been
        // loaded since.
        app.showAd();
        assertNull(next.getFullScreenContentCallback());
    }
}

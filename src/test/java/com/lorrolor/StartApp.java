/*
 * Walks the start of the app the way a launcher would: it builds SplashActivity, waits for the
 * MainActivity intent it fires, then builds MainActivity from that intent and waits for the feed's
 * stations to appear. Along the way it checks what the splash stored for MainActivity to use,
 * namely the owner colour preference and blogs.xml in the files directory. Each screen goes
 * through report, which saves a screenshot with TestSupport and prints the visible texts.
 */
package com.lorrolor;

import static com.lorrolor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.viewpager.widget.ViewPager;

import com.lorrolor.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * The app's start: plays the launcher's part under Robolectric against the stand-in server
 * (README: mvn -B test -Dtest=StartApp). Prints what each screen shows and writes a screenshot of
 * it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void launcherOpensSplashThenMainWithTheFeedsTabs() throws Exception {
        StandInServer.start();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        report(splash, "1-splash");

        ShadowActivity shadowSplash = shadowOf(splash);
        // A one-element holder, so the waitFor lambda can hand back the intent it finds.
        Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = shadowSplash.getNextStartedActivity()) != null, 20000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The splash must have stored the feed's owner colour before it hands over to
        // MainActivity.
        assertEquals("1E88E5", PreferenceManager.getDefaultSharedPreferences(splash).getString("OWNER_PRIMARYCOLOR", ""));
        // blogs.xml is the downloaded feed that MainActivity reads its tabs from.
        assertTrue(new File(splash.getFilesDir(), "blogs.xml").exists());

        // Building MainActivity from the splash's own intent reproduces the real hand-off, extras
        // included.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        // The feed defines four tabs; the first and the last are checked by title.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Stations", pager.getAdapter().getPageTitle(0));
        assertEquals("Website", pager.getAdapter().getPageTitle(3));
        // The station list loads in the background, so the test waits until the station's name is
        // among the visible texts.
        assertTrue(waitFor(() -> TestSupport.texts(main.getWindow().getDecorView()).contains("WLRR Lorrolor Radio"), 20000));
        report(main, "2-main");
    }

    private static void report(Activity activity, String name) throws Exception {
        File shot = TestSupport.screenshot(activity, name);
        // The screenshot's path is printed next to the activity's name, and each visible text
        // follows on its own line.
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + shot + ")");
        for (String text : TestSupport.texts(activity.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
    }
}

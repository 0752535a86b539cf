/*
 * Tests WebActivity, the screen that shows one web page in a WebFragment, together with a web tab
 * inside MainActivity. The tests read the page through the shadow of the fragment's WebView, which
 * records the loaded URLs, reloads, back steps and history. Before each test StandInServer starts,
 * and the colour tests seed OWNER_PRIMARYCOLOR in preferences before the activity is built,
 * because the activity reads the colour as it opens.
 */
package com.lorrolor;

import static com.lorrolor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lorrolor.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private static final String TERMS = "https://www.appvendor.example/terms.html";

    @Before
    public void setUp() {
        StandInServer.start();
    }

    private static WebActivity open(Intent intent) {
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    /**
     * Finds the first WebFragment among the activity's fragments and returns null when there is
     * none yet, which the waitFor in the MainActivity test depends on.
     */
    private static WebView webView(AppCompatActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WebFragment) {
                return ((WebFragment) fragment).getWebView();
            }
        }
        return null;
    }

    @Test
    public void opensThePageFromTheDefaultsOrTheExtras() {
        // A null intent leaves no extras, so the activity falls back to its string resources for
        // both the URL and the title.
        WebActivity web = open(null);
        assertEquals(web.getString(R.string.webUrl), shadowOf(webView(web)).getLastLoadedUrl());
        assertEquals(web.getString(R.string.tabWeb), web.getSupportActionBar().getTitle());
        // The up arrow is enabled, so the home item can close the screen.
        assertTrue((web.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        web = open(new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", TERMS).putExtra("title", "Terms"));
        assertEquals(TERMS, shadowOf(webView(web)).getLastLoadedUrl());
        assertEquals("Terms", web.getSupportActionBar().getTitle());

        // A rotation keeps the one page, which loads again in its new view.
        WebActivity rotated = Robolectric.buildActivity(WebActivity.class, web.getIntent()).setup().recreate().get();
        // Exactly one fragment proves that the restored fragment was reused and no second one was
        // added.
        assertEquals(1, rotated.getSupportFragmentManager().getFragments().size());
        assertEquals(TERMS, shadowOf(webView(rotated)).getLastLoadedUrl());
    }

    private static WebActivity openWithColour(String colour) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("OWNER_PRIMARYCOLOR", colour).commit();
        return open(null);
    }

    @Test
    public void ownerPrimaryColourWithOrWithoutHashColoursTheBarsABadOneIsIgnored() {
        // A colour without a leading # is still parsed: 00FF00 gives Color.GREEN on both the
        // toolbar and the status bar.
        WebActivity web = openWithColour("00FF00");
        assertEquals(Color.GREEN, ((ColorDrawable) web.findViewById(R.id.toolbarCommon).getBackground()).getColor());
        assertEquals(Color.GREEN, web.getWindow().getStatusBarColor());
        assertEquals(Color.RED, openWithColour("#FF0000").getWindow().getStatusBarColor());
        // An unparsable colour leaves the status bar at the theme's statusBarColor, which is
        // resolved here for comparison.
        web = openWithColour("not-a-colour");
        TypedValue theme = new TypedValue();
        web.getTheme().resolveAttribute(android.R.attr.statusBarColor, theme, true);
        assertEquals(theme.data, web.getWindow().getStatusBarColor());
    }

    @Test
    public void refreshReloadsBackWalksThePageHistoryThenClosesAndHomeCloses() {
        WebActivity web = open(null);
        WebView view = webView(web);
        shadowOf(web).clickMenuItem(R.id.action_refresh);
        // The refresh menu item reloads the current page exactly once.
        assertEquals(1, shadowOf(view).getReloadInvocations());

        shadowOf(view).pushEntryToHistory(web.getString(R.string.webUrl));
        shadowOf(view).pushEntryToHistory(TERMS); // a link followed in the page
        // With two history entries, the first back press steps the WebView back one page and the
        // activity stays open.
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(web.isFinishing());
        // Now at the first entry there is nothing to go back to, so the second back press finishes
        // the activity.
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());

        web = open(null);
        shadowOf(web).clickMenuItem(android.R.id.home);
        assertTrue(web.isFinishing());
    }

    @Test
    public void aWebTabInMainActivityLoadsItsPageWhenSelected() throws Exception {
        // Mode 0 is MODE_PRIVATE; the file replaces any blogs.xml with a feed whose only tab is a
        // web tab, and it must be written before MainActivity reads it during setup.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("blogs.xml", 0)) {
            out.write(("<blogs><tabs><tab type=\"web\" title=\"Website\" url=\"" + TERMS + "\"/></tabs></blogs>").getBytes(StandardCharsets.UTF_8));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab's fragment is created and loads after setup, so the test polls for both the
        // WebView and its URL.
        assertTrue(waitFor(() -> webView(main) != null && TERMS.equals(shadowOf(webView(main)).getLastLoadedUrl()), 5000));
        assertEquals("Website", main.getSupportActionBar().getTitle());
    }
}

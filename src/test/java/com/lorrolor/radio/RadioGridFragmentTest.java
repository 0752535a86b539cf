/*
 * Robolectric tests for the station grid tab and its banner, each running MainActivity over a
 * blogs.xml written by tabs(). setUp starts StandInServer, sets the song-request preferences, and
 * uses reflection to null FeedAccount's imageCacheMap and StoreObserver's INSTANCE, so cached
 * logos and subscription state from earlier tests cannot carry over. The names, logo and hasBanner
 * helpers read what the grid and window actually show. Tests cover the logos, names, request
 * button, genre filter and tap-to-play, a malformed or unreachable station list, recreation, and
 * hiding the banner once a subscription purchase arrives.
 */
package com.lorrolor.radio;

import static com.lorrolor.TestSupport.texts;
import static com.lorrolor.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.iap.StoreObserver;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.sr.SongRequestActivity;
import com.lorrolor.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Station grid tab and its banner under the subscription, run from MainActivity's tabs. */
@RunWith(RobolectricTestRunner.class)
public class RadioGridFragmentTest {

    /**
     * A radiogrid tab. Tests wrap it with tabs(), sometimes after a web tab.
     */
    private static final String GRID_TAB = "<tab type=\"radiogrid\" title=\"Grid\"/>";
    /**
     * The cache key for the WLRR logo. Seeding a bitmap under it shows whether the grid uses the
     * cached image instead of downloading one.
     */
    private static final String WLRR_LOGO = "https://www.feedhost.example/images/wlrr.png";

    private SharedPreferences prefs;
    private File files;

    @Before
    public void setUp() throws Exception {
        // Tests that stop the server restart it in finally, so every test starts with it running.
        StandInServer.start();
        files = RuntimeEnvironment.getApplication().getFilesDir();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // apply() writes to disk in the background, but the new values can already be read from
        // this SharedPreferences, so the launch that follows sees them.
        prefs.edit().putString("OWNER_DESIGN_RADIO_GRID", "1").putString("OWNER_SONG_REQUESTS", "Y")
                .putString("OWNER_SONG_REQUESTS_DESIGN", "1").putString("OWNER_SONG_REQUESTS_TEXT", "Request a Song")
                .putString("OWNER_SONG_REQUESTS_COLOR", "E53935").apply();
        reset(FeedAccount.class, "imageCacheMap", FeedAccount.getInstance());
        reset(StoreObserver.class, "INSTANCE", null);
    }

    /**
     * For a static field such as INSTANCE, Field.set ignores the owner argument, so null works
     * there. For an instance field the owner must be the object that holds it.
     */
    private static void reset(Class<?> cls, String name, Object owner) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, null);
    }

    private void tabs(String tabs) throws Exception {
        // Replaces blogs.xml with a <blogs><tabs> document holding only the given tabs, so
        // MainActivity builds exactly those tabs.
        Files.writeString(new File(files, "blogs.xml").toPath(), "<blogs><tabs>" + tabs + "</tabs></blogs>");
    }

    /**
     * Reads only the cells that currently exist as child views, in order. A cell's label, or the
     * single "no stations" placeholder, becomes one entry.
     */
    private static List<String> names(GridView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            out.addAll(texts(grid.getChildAt(i)));
        }
        return out;
    }

    private static ImageView logo(GridView grid, int i) {
        return grid.getChildAt(i).findViewById(R.id.thumbImageView);
    }

    private static boolean hasBanner(View view) {
        // Depth-first search over the view tree that stops at the first AdView it finds.
        boolean found = view instanceof AdView;
        for (int i = 0; !found && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = hasBanner(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    private static void chooseGenre(MainActivity main, int which) {
        Toolbar toolbar = main.findViewById(R.id.toolbarCommon);
        // Menu item 1 opens the genre dialog. Its items are indexed 0 All, 1 Talk, 2 Music, 3
        // Jazz, which is the "which" a test passes in.
        assertTrue(main.onOptionsItemSelected(toolbar.getMenu().findItem(1)));
        ShadowAlertDialog genres = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[] {"All", "Talk", "Music", "Jazz"}, genres.getItems());
        genres.clickOnItem(which);
    }

    @Test
    public void gridShowsLogosNamesRequestButtonGenresAndTapOpensPlayer() throws Exception {
        tabs(GRID_TAB);
        Bitmap cached = Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888);
        // The same bitmap is cached before and after launch, and assertSame below needs that exact
        // instance to back the first cell's logo.
        FeedAccount.getInstance().cacheImage(WLRR_LOGO, cached);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FeedAccount.getInstance().cacheImage(WLRR_LOGO, cached);
        GridView grid = main.findViewById(R.id.gridView);
        // The second and third logos have to arrive from the server before the test goes on, and
        // only three cells may exist.
        assertTrue(waitFor(() -> grid.getChildCount() == 3 && logo(grid, 1).getDrawable() instanceof BitmapDrawable
                && logo(grid, 2).getDrawable() instanceof BitmapDrawable, 20000));
        assertEquals(List.of("WLRR Lorrolor Radio", "KBVX Music 101", "WPOD Coast Sounds"), names(grid));
        assertSame(cached, ((BitmapDrawable) logo(grid, 0).getDrawable()).getBitmap());
        // A downloaded logo is stored in FeedAccount's cache under its URL.
        assertTrue(FeedAccount.getInstance().getImage("https://www.feedhost.example/images/kbvx.png") != null);

        Button request = main.findViewById(R.id.requestButtonLarge);
        assertEquals(View.VISIBLE, request.getVisibility());
        assertEquals("Request a Song", request.getText().toString());
        // The color setting "E53935" becomes the opaque ARGB value 0xFFE53935.
        assertEquals(0xFFE53935, ((ColorDrawable) request.getBackground()).getColor());
        request.performClick();
        assertEquals(SongRequestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Tapping position 1, KBVX, opens the full player, sets the selection index to 1 and saves
        // KBVX's stream URL as the last played station.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("listenlive", player.getStringExtra("accttype"));
        assertEquals(1, FeedAccount.getInstance().getSelectionIndex());
        assertEquals("http://stream.radio.example:8000/kbvx", prefs.getString("LAST_PLAYED_RADIO_STATION_URL", ""));

        assertTrue(prefs.getBoolean("RADIO_GENRES", false));
        // Music (index 2) keeps KBVX and WPOD, and Jazz (index 3) matches none, so the grid shows
        // only its placeholder cell.
        chooseGenre(main, 2);
        assertTrue(waitFor(() -> names(grid).equals(List.of("KBVX Music 101", "WPOD Coast Sounds")), 20000));
        chooseGenre(main, 3);
        assertTrue(waitFor(() -> names(grid).equals(Collections.singletonList("No radio stations found in this genre")), 20000));
    }

    @Test
    public void stationMissingRequiredKeyShowsNoRadioStations() throws Exception {
        tabs(GRID_TAB);
        // A station with only rid, name and genreid lacks a key the list needs, so "No Radio
        // Stations" is shown, yet the grid still reaches three cells.
        Files.writeString(new File(files, "radiolist.json").toPath(),
                "{\"response\":{\"radiolist\":[{\"rid\":\"x\",\"name\":\"X\",\"genreid\":\"1\"}],\"genres\":[]}}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Radio Stations", shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
        GridView grid = main.findViewById(R.id.gridView);
        assertTrue(waitFor(() -> grid.getChildCount() == 3, 20000));
    }

    @Test
    public void aListThatCannotBeLoadedShowsNoRadioStationsAndEndsTheRefresh() throws Exception {
        tabs(GRID_TAB);
        // With the server stopped and no cached list, loading fails. The refresh spinner still has
        // to stop and the grid has to stay enabled.
        StandInServer.stop();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
            assertEquals("No Radio Stations", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.ptr_layout)).isRefreshing());
            assertTrue(main.findViewById(R.id.gridView).isEnabled());
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void aRecreatedScreenInflatesItsCellsWithItsOwnActivity() throws Exception {
        tabs(GRID_TAB);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(waitFor(() -> ((GridView) controller.get().findViewById(R.id.gridView)).getChildCount() == 3, 20000));
        MainActivity recreated = controller.recreate().get();
        GridView grid = recreated.findViewById(R.id.gridView);
        assertTrue(waitFor(() -> grid.getChildCount() == 3, 20000));
        // After recreate() each cell must be inflated with the new activity as its context, not
        // the destroyed one.
        assertSame(recreated, grid.getChildAt(0).getContext());
    }

    @Test
    public void bannerLoadsWhenFifthItemShowsAndGoesWhenSubscriptionActive() throws Exception {
        // The web tab comes first, so the grid is page 1 of the pager and only starts there when
        // that page is selected.
        tabs("<tab type=\"web\" title=\"Web\" url=\"https://www.appvendor.example/web/index.html\"/>" + GRID_TAB);
        prefs.edit().putString("AD_ID_BANNER", "ca-app-pub-standin/banner").putString("IAP_PRODUCT_ID", "sub1")
                .putString("OWNER_SONG_REQUESTS", "N").apply();
        JSONObject feed = new JSONObject(Files.readString(new File("stubs/data/accounts/1001-demoradio/radiolist.json").toPath()));
        JSONArray stations = feed.getJSONObject("response").getJSONArray("radiolist");
        // The loop appends the first three stations again, which gives six entries. Indices 0 to 2
        // still point at the originals while the array grows.
        for (int i = 0; i < 3; i++) {
            stations.put(stations.get(i));
        }
        Files.writeString(new File(files, "radiolist.json").toPath(), feed.toString());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        GridView grid = main.findViewById(R.id.gridView);
        // Six adapter entries from the edited local list, and no banner before scrolling.
        assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 6 && grid.getChildCount() > 0, 20000));
        assertFalse(hasBanner(main.getWindow().getDecorView()));
        // Selecting position 5 brings the later cells into view, which is what makes the banner
        // load.
        grid.setSelection(5);
        assertTrue(waitFor(() -> hasBanner(main.getWindow().getDecorView()), 5000));

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        // Selecting the grid page refreshes it to the server's three stations, and the banner that
        // has already loaded stays.
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 3, 20000));
        assertTrue(hasBanner(main.getWindow().getDecorView()));

        // The purchase's productId matches IAP_PRODUCT_ID "sub1", and purchaseState 0 with a
        // current time stands for an active subscription.
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"sub1\",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseState\":0,\"purchaseToken\":\"tok1\",\"acknowledged\":false}";
        // Response code 0 is the billing library's OK, so the observer treats the purchase as
        // successful and stores its JSON as the receipt.
        StoreObserver.getInstance(main).onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                Collections.singletonList(new Purchase(json, "sig")));
        assertTrue(waitFor(() -> json.equals(prefs.getString("IAP_PURCHASE_RECEIPT", "")), 5000));
        // Pausing and resuming makes the screen apply the stored subscription and remove the
        // banner.
        controller.pause().resume();
        assertFalse(hasBanner(main.getWindow().getDecorView()));
    }
}

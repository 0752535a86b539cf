/*
 * Drives MainActivity's station list under Robolectric against StandInServer: a cached
 * radiolist.json shows before any fetch, a fetch fills the rows and their images, pull-to-refresh
 * rewrites the cache, and a tap starts either the full player or the mini player. setUp starts the
 * server and sets FeedAccount's first-load flag, so a new activity fetches on creation unless a
 * test clears the flag before building it. The tests share the default SharedPreferences and the
 * app's files dir. Anything the activity reads during setup, such as the cache and the owner
 * settings, is written before the activity is built.
 */
package com.lorrolor.radio;

import static com.lorrolor.TestSupport.texts;
import static com.lorrolor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Station list tab, run as MainActivity's only tab against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RadioListFragmentTest {

    /**
     * Cached feed template whose %s receives the body of the radiolist array, so cache("") writes
     * an empty array and cache(STATION) writes a one-station list.
     */
    private static final String CACHED = "{\"response\":{\"watch\":\"\",\"radiolist\":[%s],\"genres\":[],\"sms\":[]}}";
    /**
     * Its name, "Cached FM", matches none of the fetched stations, so a list holding only this row
     * must have come from the cache.
     */
    private static final String STATION = "{\"rid\":\"c1\",\"name\":\"Cached FM\",\"streamurl\":\"http://stream.radio.example:8000/wlrr\","
            + "\"radio_image\":\"https://www.feedhost.example/images/wlrr.png\",\"genreid\":\"1\",\"slogan\":\"\",\"desc\":\"\",\"shows\":[]}";

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        StandInServer.start();
        FeedAccount.getInstance().setFirstLoad(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void cache(String radiolist) throws Exception {
        // Overwrites radiolist.json in the app's files dir, the same file the refresh step later
        // reads back.
        Files.writeString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "radiolist.json").toPath(), String.format(CACHED, radiolist));
    }

    private static ListView list(MainActivity main) {
        return main.findViewById(R.id.listView);
    }

    @Test
    public void cachedListShowsThenFetchFillsRowsRefreshesAndTapOpensPlayer() throws Exception {
        cache(STATION);
        FeedAccount.getInstance().setFirstLoad(false); // hold the first fetch to see the cached list alone
        // Stored as six hex digits without '#'; the next assertion expects the status bar to get
        // the colour that "#C62828" parses to.
        prefs.edit().putString("OWNER_PRIMARYCOLOR", "C62828").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Color.parseColor("#C62828"), main.getWindow().getStatusBarColor());
        ListView list = list(main);
        // waitFor polls for up to 5000 ms; exactly one row proves no fetch has replaced the cached
        // list.
        assertTrue(waitFor(() -> texts(list).equals(List.of("Cached FM")), 5000));

        // Restoring the flag and reselecting page 0 lets the held-back fetch run, which yields
        // three rows.
        FeedAccount.getInstance().setFirstLoad(true);
        main.onPageSelected(0);
        assertTrue(waitFor(() -> list.getChildCount() == 3 && texts(list).contains("KBVX Music 101"), 20000));
        View wlrr = list.getChildAt(0);
        View kbvx = list.getChildAt(1);
        assertEquals("WLRR Lorrolor Radio", ((TextView) wlrr.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals(View.VISIBLE, wlrr.findViewById(R.id.sloganTextView).getVisibility());
        // Slogan visibility differs per row: shown for the first station, gone for the second.
        assertEquals(View.GONE, kbvx.findViewById(R.id.sloganTextView).getVisibility());
        // The third thumbnail loads asynchronously and only counts as done once it holds a
        // BitmapDrawable.
        assertTrue(waitFor(() -> ((ImageView) list.getChildAt(2).findViewById(R.id.thumbImageView)).getDrawable() instanceof BitmapDrawable, 20000));

        // pull-to-refresh: the registered listener fetches again and rewrites the cache
        File cacheFile = new File(main.getFilesDir(), "radiolist.json");
        // Resetting the cache to the single cached station means a later file containing "WPOD
        // Coast Sounds" can only have been written by the refresh.
        cache(STATION);
        SwipeRefreshLayout swipe = main.findViewById(R.id.ptr_layout);
        // SwipeRefreshLayout has no getter for its listener, so reflection reads the private
        // mListener and calls onRefresh directly, as a pull gesture would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Done only when the rewritten file names a fetched station and the spinner has stopped; a
        // failed read just counts as not yet.
        assertTrue(waitFor(() -> {
            try {
                return Files.readString(cacheFile.toPath()).contains("WPOD Coast Sounds") && !swipe.isRefreshing();
            } catch (Exception e) {
                return false;
            }
        }, 20000));

        // Taps the second row, position 1, so the selection index and last-played URL below must
        // both refer to that station.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("listenlive", started.getStringExtra("accttype"));
        assertEquals(1, FeedAccount.getInstance().getSelectionIndex());
        assertEquals("http://stream.radio.example:8000/kbvx", prefs.getString("LAST_PLAYED_RADIO_STATION_URL", ""));
    }

    @Test
    public void emptyRadiolistShowsNetworkError() throws Exception {
        // An empty radiolist in the cache raises a "Network Error" dialog during setup, yet the
        // fetch still fills three rows afterwards.
        cache("");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Network Error", shadowOf(dialog).getTitle().toString());
        assertTrue(waitFor(() -> list(main).getChildCount() == 3, 20000));
    }

    @Test
    public void aRecreatedScreenInflatesItsRowsWithItsOwnActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(waitFor(() -> list(controller.get()).getChildCount() == 3, 20000));
        // recreate() destroys the first activity; the rows that the new instance shows must be
        // inflated with the new instance as their context, not the old one.
        MainActivity recreated = controller.recreate().get();
        assertTrue(waitFor(() -> list(recreated).getChildCount() == 3, 20000));
        assertSame(recreated, list(recreated).getChildAt(0).getContext());
    }

    @Test
    public void tapWithMiniPlayerPlaysInMiniPlayer() throws Exception {
        // apply() updates the in-memory preferences at once, so the activity built next already
        // sees the mini-player flag.
        prefs.edit().putString("OWNER_MINI_PLAYER", "Y").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = list(main);
        assertTrue(waitFor(() -> list.getChildCount() == 3, 20000));

        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // an earlier class's player may have started one late
        list.performItemClick(list.getChildAt(2), 2, 2);
        // With the mini player on, a tap starts no activity; instead a service gets the stream url
        // and the mini-player title changes.
        assertNull(shadowOf(main).getNextStartedActivity());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("http://stream.radio.example:8000/wpod", service.getStringExtra("url"));
        assertEquals("WPOD Coast Sounds", ((TextView) main.findViewById(R.id.miniPlayerTitle)).getText().toString());
        assertEquals("http://stream.radio.example:8000/wpod", prefs.getString("LAST_PLAYED_RADIO_STATION_URL", ""));
    }
}

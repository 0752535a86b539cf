/*
 * Robolectric tests that drive MainActivity's single radio tab through loading the station,
 * playing it, showing stream titles and the recently played list, pause and resume, the offline
 * and error dialogs, the offline-station e-mail, the schedule and the header date check. setUp
 * resets FeedAccount's header state and seeds blogs.xml from account 1002, so every launch() opens
 * that one radio tab. launch() records each activity controller, and closeLaunched settles pending
 * background work before tearing all of them down. A test that points StandInServer at a temporary
 * copy through the "stubs.data" system property is restored in closeLaunched, which restarts the
 * server without that property. Helpers such as nextStart, play, pref, text and image come from
 * PlayerTestCase.
 */
package com.lorrolor.radio;

import static com.lorrolor.TestSupport.settle;
import static com.lorrolor.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;


import com.google.android.gms.ads.AdView;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.RetrieveBlogsXML;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.music.PlayerTestCase;
import com.lorrolor.music.RecentlyPlayedActivity;
import com.lorrolor.standin.StandInServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.*;
import java.util.stream.Stream;

/** The single-station player tab, hosted by MainActivity with one radio tab (account 1002's blogs.xml). */
@RunWith(RobolectricTestRunner.class)
public class RadioFragmentTest extends PlayerTestCase {

    /**
     * Always the activity from the most recent launch(), so assertions written as text(main, ...)
     * read the newest screen.
     */
    MainActivity main;
    /**
     * Every controller stays here until closeLaunched, so a test that launches twice leaves both
     * activities alive until teardown unless it removes one itself.
     */
    final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Clears the header date and URL that FeedAccount keeps statically, so no test sees a
        // header set by another.
        FeedAccount.setHeaderDate("");
        FeedAccount.setHeaderURL("");
        // Files.copy without REPLACE_EXISTING fails if blogs.xml is already there, so this relies
        // on each test starting with an empty files directory.
        Files.copy(Paths.get("stubs/data/accounts/1002-oneradio/blogs.xml"), new File(app.getFilesDir(), "blogs.xml").toPath());
    }

    /** MainActivity showing the radio tab (RadioFragment) of the cached blogs.xml. */
    MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible, so the radio tab's
        // loading chain has already begun when this returns.
        launched.add(Robolectric.buildActivity(MainActivity.class).setup());
        return main = launched.get(launched.size() - 1).get();
    }

    /** Each launch's chain (blogs, station list, stream start) ends here, then its player is closed. */
    @After
    public void closeLaunched() {
        // Settling first lets late callbacks from each launch land while its activity still
        // exists, before anything is torn down.
        settle();
        // Follows the lifecycle order pause, stop, destroy for every controller, including earlier
        // ones that tests did not close.
        launched.forEach(c -> c.pause().stop().destroy());
        // clearProperty returns the previous value, which is non-null only when a test redirected
        // the stub data, so only those tests pay for a server restart.
        if (System.clearProperty("stubs.data") != null) {
            StandInServer.stop();
            StandInServer.start();
        }
    }

    @Test
    public void becomingVisibleLoadsTheStationAndPlaysItsStream() throws Exception {
        // A fresh install: the splash screen's settings download comes first.
        pref("URL_GETBLOGS", "https://www.feedhost.example/xml/blogs/1002-oneradio.xml");
        // A one-element array gives the lambda a slot it can write to, because a lambda may
        // capture only effectively final locals.
        boolean[] fetched = new boolean[1];
        new RetrieveBlogsXML(app, tabs -> fetched[0] = true, "").execute();
        // Waits up to 20000 ms for the settings download to call back before the test goes on to
        // edit the stub data it serves.
        assertTrue(waitFor(() -> fetched[0], 20000));
        // The first station (WLRR) has no radio_image here, so blogs.xml's radiophoto picture shows.
        Path stubs = Paths.get("stubs/data"), data = Files.createTempDirectory("stubs").resolve("data");
        // Files.walk visits the root first and parents before children, so each directory is
        // created before its files. The root itself relativizes to an empty path, which resolves
        // to data, so the first copy creates data as an empty directory. try-with-resources closes
        // the walk's stream.
        try (Stream<Path> files = Files.walk(stubs)) {
            // The cast turns the Stream into an Iterable, because Stream does not implement
            // Iterable and for-each needs one.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(stubs.relativize(file).toString()));
            }
        }
        Path list = data.resolve("accounts/1001-demoradio/radiolist.json");
        // Removing the WLRR logo URL from the copied list leaves the first station without a
        // radio_image, so only the blogs.xml picture can fill the album view.
        Files.writeString(list, Files.readString(list).replace("https://www.feedhost.example/images/wlrr.png", ""));
        // The server is stopped before the property is set and started after it, so the restarted
        // server serves the edited copy.
        StandInServer.stop();
        System.setProperty("stubs.data", data.toString());
        StandInServer.start();
        // A banner ad ID makes the player add the AdView that is checked as the root's last child
        // below.
        pref("AD_ID_BANNER", "ca-app-pub-standin/banner");
        launch();
        // nextStart(true) returns the service start that carries the stream URL in the "url"
        // extra.
        Intent intent = nextStart(true);
        assertEquals(WLRR, intent.getStringExtra("url"));
        assertEquals("WLRR Lorrolor Radio", main.getSupportActionBar().getTitle());
        assertEquals("WLRR Lorrolor Radio", text(main, R.id.titleTextViewPlayerRadio));
        ImageButton button = main.findViewById(R.id.playPauseButtonRadio);
        // The play/pause button stays disabled until play() below reports the stream as started.
        assertFalse(button.isEnabled());

        assertTrue(play(intent).isPlaying());
        assertEquals(R.drawable.btn_pause_radio, image(button));
        // Moves the main looper's clock forward 3.5 s. The elapsed label shows whole seconds, so
        // 3500 ms reads as "0:03".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(main, R.id.timeElapsedTextViewRadio));
        // The picture is written to radio_photo.jpg, and a second launch reads it from there.
        assertTrue(waitFor(() -> new File(app.getFilesDir(), "radio_photo.jpg").length() > 0, 20000));
        assertNotNull(((ImageView) main.findViewById(R.id.albumImageViewRadio)).getDrawable());
        ViewGroup root = main.findViewById(R.id.musicPlayerBackgroundRadio);
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof AdView);

        // Next time the cached picture shows at once, and blogs.xml's header link opens from it.
        ImageView album = launch().findViewById(R.id.albumImageViewRadio);
        assertNotNull(album.getDrawable());
        // The album's click listener appears only once the header link has arrived, so the test
        // waits before tapping.
        assertTrue(waitFor(album::hasOnClickListeners, 20000));
        // Clears the activity starts left by the first launch, so nextStart(false) returns the
        // browser intent from the tap.
        shadowOf(app).clearNextStartedActivities();
        album.performClick();
        assertEquals("https://www.appvendor.example/web/index.html", nextStart(false).getDataString());
    }

    @Test
    public void streamTitlesShowAndFillRecentlyPlayedNewestFirstInTheDevicesTimeForm() throws Exception {
        launch();
        play(nextStart(true));
        // The stub stream's title lines are the only titles the screen may show.
        List<String> titles = Files.readAllLines(Paths.get("stubs/data/streams/wlrr.txt"));
        String[] seen = new String[2];
        // seen[0] is reassigned on every poll, so it ends up holding the first label that matched
        // a stub title.
        assertTrue(waitFor(() -> titles.contains(seen[0] = text(main, R.id.titleTextViewPlayerRadio)), 20000));
        // Polls until the label shows a second title from the list that differs from seen[0],
        // which proves the title follows the stream.
        assertTrue(waitFor(() -> titles.contains(seen[1] = text(main, R.id.titleTextViewPlayerRadio))
                && !seen[0].equals(seen[1]), 25000));
        assertEquals(seen[1], notificationText());

        main.findViewById(R.id.recentlyPlayedActivityButtonRadio).performClick();
        Intent intent = nextStart(false);
        // Each time format gets a fresh RecentlyPlayedActivity built after TIME_12_24 is written,
        // so every screen reads its own setting. For example "14:05" must match in the "24" pass
        // and "2:05 PM" in the "12" pass.
        for (String form : new String[]{"24", "12"}) {
            Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, form);
            RecentlyPlayedActivity screen = Robolectric.buildActivity(RecentlyPlayedActivity.class, intent).setup().get();
            assertEquals("WLRR Lorrolor Radio", text(screen, R.id.stationNameTextView));
            // Newest first, so the later title seen[1] comes before seen[0].
            assertEquals(List.of(seen[1], seen[0]), rows(screen, R.id.songNameTextView));
            for (String time : rows(screen, R.id.timeStampTextView)) {
                assertTrue(time, time.matches(form.equals("24") ? "\\d\\d:\\d\\d" : "\\d{1,2}:\\d\\d [AP]M"));
            }
        }
    }

    @Test
    public void playPauseTogglesAlsoFromTheTopFrameAndReloadsWhenAnotherPlayerOwnsTheService() {
        launch();
        MediaPlayerService service = play(nextStart(true));
        ImageButton button = main.findViewById(R.id.playPauseButtonRadio);
        // The first tap, on the button, pauses. The second, on the top frame, resumes. So tapped
        // != button is false then true, and the icon goes play then pause.
        for (View tapped : new View[]{button, main.findViewById(R.id.topFrame)}) {
            tapped.performClick();
            // Runs the work the click posted to the main looper before the service state is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tapped != button, service.isPlaying());
            assertEquals(tapped != button ? R.drawable.btn_pause_radio : R.drawable.btn_play_radio, image(button));
        }

        // The mini player (MainActivity) takes the service over; a tap here loads this station again.
        MediaPlayerController.getInstance().setDelegate(main);
        service.onStartCommand(new Intent().putExtra("url", KBVX), 0, 2);
        button.performClick();
        assertEquals(WLRR, nextStart(true).getStringExtra("url"));
    }

    @Test
    public void offlineDialogTriesAgainAndAPlaybackErrorShowsTheErrorDialog() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Keeps the real network info so it can be restored before "Try again" is tapped.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A disconnected Wi-Fi network makes launch() show the no-connection dialog instead of
        // loading.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.info_no_internet_connection), shadowOf(dialog).getMessage().toString());
        assertEquals("Try again", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Robolectric's media player throws this IOException when WLRR is set as its data source,
        // so the retried start fails and the error dialog shows its message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(WLRR), new IOException("Connection refused"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        play(nextStart(true));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(error).getTitle().toString());
        assertTrue(shadowOf(error).getMessage().toString().contains("Connection refused"));
        // After the failure the button shows the play icon again.
        assertEquals(R.drawable.btn_play_radio, image(main.findViewById(R.id.playPauseButtonRadio)));
    }

    @Test
    public void emptyStreamUrlOffersToReportTheStationOfflineByEmail() throws Exception {
        // Account 1002's list (a station without a stream) is the cached copy the app falls back to.
        Files.copy(Paths.get("stubs/data/accounts/1002-oneradio/radiolist.json"), new File(app.getFilesDir(), "radiolist.json").toPath());
        // With the server stopped the list fetch fails, so the app falls back to the cached
        // account 1002 list. finally restarts the server for later tests.
        StandInServer.stop();
        try {
            // A set owner address is used as given. An empty one falls back to R.string.email in
            // the mailto link.
            for (String owner : new String[]{"studio@appvendor.example", ""}) {
                pref("OWNER_AUDIOSTREAM", "");
                pref("OWNER_EMAIL", owner);
                // The reset makes the wait below see only the dialog from this loop's launch, not
                // the previous one.
                ShadowAlertDialog.reset();
                launch();
                assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals("Station Offline", shadowOf(dialog).getTitle().toString());
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                Intent mail = nextStart(false);
                assertEquals(Intent.ACTION_SENDTO, mail.getAction());
                assertEquals("mailto:" + (owner.isEmpty() ? app.getString(R.string.email) : owner), mail.getDataString());
            }
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void scheduleOpensForTheSingleStationAndRecordMessageShowsOnlyWhenOn() {
        // "Y" shows the record-message button and "N" hides it with GONE. Each loop pass launches
        // again, so each screen reads its own preference.
        for (String recording : new String[]{"Y", "N"}) {
            pref("OWNER_RADIO_RECORDING", recording);
            launch();
            assertEquals(recording.equals("Y") ? View.VISIBLE : View.GONE, main.findViewById(R.id.recordMessageActivityButtonRadio).getVisibility());
        }
        launch();
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.program_schedule_button_single).performClick();
        Intent schedule = nextStart(false);
        assertEquals(RadioProgramScheduleActivity.class.getName(), schedule.getComponent().getClassName());
        assertTrue(schedule.getBooleanExtra("isSingleStation", false));
    }

    @Test
    public void leavingThePlayerWhileItLoadsDropsWhatArrivesLate() {
        launch();
        // Removing the controller keeps closeLaunched from destroying it a second time, and
        // destroying it right after launch lets the loading chain finish with no screen left.
        launched.remove(0).pause().stop().destroy();
        assertTrue(settle());
    }

    @Test
    public void headerIsStaleOnlyForAFirstOrLaterDate() throws Exception {
        // One account reused across calls: the first date counts as new, the same date again does
        // not, an earlier date does not, one second later does, and text that is not a date never
        // does.
        FeedAccount account = FeedAccount.getInstance();
        assertTrue(account.shouldUpdateHeader(app, "12/1/2026 10:00:00 AM"));
        assertFalse(account.shouldUpdateHeader(app, "12/1/2026 10:00:00 AM"));
        assertFalse(account.shouldUpdateHeader(app, "11/30/2026 11:00:00 PM"));
        assertTrue(account.shouldUpdateHeader(app, "12/1/2026 10:00:01 AM"));
        assertFalse(account.shouldUpdateHeader(app, "not a date"));
        // Storing only a day, "12/1/2026", under lastheaderupdateradio means a later time on that
        // day is not newer, while 1 AM on the next day is.
        app.getSharedPreferences("MyPreferences", 0).edit().putString("lastheaderupdateradio", "12/1/2026").commit();
        assertFalse(account.shouldUpdateHeader(app, "12/1/2026 11:00:00 PM"));
        assertTrue(account.shouldUpdateHeader(app, "12/2/2026 1:00:00 AM"));
    }
}

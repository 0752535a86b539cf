/*
 * Exercises RadioProgramScheduleActivity's Compose screen under Robolectric with native graphics.
 * It reaches the screen either from a station's player or from a FeedAccount filled with a parsed
 * feed, then covers day tabs and paging, show detail, sharing, notification sign-up and the
 * podcast card. Helpers find nodes by exact text through the empty compose rule, read a node's
 * laid-out text style to tell whether a day tab is bold, and sample pixels from the drawn decor
 * view. Every launched scenario goes into `launched` and is closed after the test, and before each
 * test Retrofit is made to deliver callbacks on the main thread.
 */
package com.lorrolor.radio;

import static androidx.compose.ui.test.ActionsKt.*;
import static androidx.compose.ui.test.FiltersKt.hasText;
import static androidx.compose.ui.test.FindersKt.*;
import static com.lorrolor.TestSupport.settle;
import static com.lorrolor.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.graphics.*;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.*;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.test.SemanticsNodeInteraction;
import androidx.compose.ui.test.TouchInjectionScopeKt;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.compose.ui.text.TextLayoutResult;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontListFontFamily;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.text.font.ResourceFont;
import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;
import androidx.test.core.app.ActivityScenario;
import androidx.test.core.app.ApplicationProvider;

import com.lorrolor.MainActivity;
import com.lorrolor.PushService;
import com.lorrolor.R;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.music.MusicGridActivity;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.networking.models.RetrieveFeedResponse;
import com.lorrolor.radio.ui.ShowProgramScheduleScreenKt;
import com.lorrolor.radio.ui.WeekDay;
import com.lorrolor.standin.StandInServer;
import com.lorrolor.util.extenstion.ConvertTimeExtKt;
import com.lorrolor.util.extenstion.ParseRetrieveFeedResponseKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioProgramScheduleActivityTest {

    /**
     * An empty rule launches no activity of its own; it finds nodes in whatever compositions the
     * scenarios start.
     */
    @Rule
    public ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    private final Context app = ApplicationProvider.getApplicationContext();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Read once when the test instance is built; tab selection and shared day names are compared
     * against this value.
     */
    private final WeekDay today = ShowProgramScheduleScreenKt.getToday();
    /**
     * Holds every scenario a test opens, including several in one test, so closeSchedules can
     * close them all.
     */
    private final List<ActivityScenario<RadioProgramScheduleActivity>> launched = new ArrayList<>();

    /**
     * Retrofit posts its callbacks to the main thread only on a "Dalvik" VM, as on a device; on this JVM it
     * runs them on OkHttp's thread, where the view model's dialog state then races the test's compositions.
     */
    @Before
    public void retrofitCallbacksOnTheMainThread() throws Exception {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // Initializing retrofit2.Platform while the property reads "Dalvik" makes it choose
            // the platform that posts to the main looper. The finally restores the real name even
            // if loading throws. If the class was already initialized earlier, this does nothing
            // and the earlier choice stands.
            Class.forName("retrofit2.Platform", true, getClass().getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        // Checks that a fresh builder now carries a callback executor, so responses no longer
        // arrive on OkHttp's thread.
        assertNotNull(new Retrofit.Builder().baseUrl("https://www.appvendor.example/").build().callbackExecutor());
    }

    /** A composition left running would keep the next test's Compose from getting idle. */
    @After
    public void closeSchedules() {
        launched.forEach(ActivityScenario::close);
        // Runs pending main-thread and Compose work left by the closed scenarios before the next
        // test starts.
        settle();
    }

    private ActivityScenario<RadioProgramScheduleActivity> launch(Intent intent) {
        launched.add(ActivityScenario.launch(intent));
        return launched.get(launched.size() - 1);
    }

    private SemanticsNodeInteraction node(String text) {
        // The three false flags mean a whole-text, case-sensitive match in the merged tree; the
        // lookup fails if no node matches, or if more than one does.
        return onNodeWithText(compose, text, false, false, false);
    }

    private void click(String text) {
        performClick(node(text));
    }

    private void await(String text) {
        // Same exact, case-sensitive match, polled for up to 20 seconds.
        compose.waitUntilAtLeastOneExists(hasText(text, false, false), 20000);
    }

    private Rect bounds(String text) {
        return node(text).fetchSemanticsNode("").getBoundsInWindow();
    }

    @SuppressWarnings("unchecked")
    private TextStyle style(String text) {
        List<TextLayoutResult> out = new ArrayList<>();
        ((Function1<List<TextLayoutResult>, Boolean>) node(text).fetchSemanticsNode("")
                .getConfig().get(SemanticsActions.INSTANCE.getGetTextLayoutResult()).getAction()).invoke(out);
        return out.get(0).getLayoutInput().getStyle();
    }

    /** Whether a day tab is drawn as the selected one (bold). */
    private boolean selected(WeekDay day) {
        // A tab counts as selected only if its short name is laid out with the bold weight; any
        // other weight, or none, counts as unselected.
        return FontWeight.Companion.getBold().equals(style(day.getShortName()).getFontWeight());
    }

    /** The station list's first station, its player, then the player's schedule button. */
    private ActivityScenario<RadioProgramScheduleActivity> scheduleFromPlayer() {
        StandInServer.start();
        FeedAccount.getInstance().setFirstLoad(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listView);
        // Both conditions are needed: visible rows alone do not mean FeedAccount already holds the
        // stations the player reads.
        assertTrue(waitFor(() -> list.getCount() > 0 && FeedAccount.getInstance().getRadioStations() != null, 20000));
        // A null view is enough here because the click is dispatched by position 0.
        list.performItemClick(null, 0, 0);
        // The player is built from the intent the list tap started, and the schedule scenario is
        // then launched from the intent that the player's button started.
        Activity music = Robolectric.buildActivity(MusicPlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        music.findViewById(R.id.programScheduleButtonPlayer).performClick();
        return launch(shadowOf(music).getNextStartedActivity());
    }

    /** The schedule from the player, opened on the detail of a show of the given day. */
    private RadioProgramScheduleActivity detail(WeekDay day, String name) {
        // A one-element array lets the lambda store the activity; onActivity runs synchronously,
        // so it is filled before detail returns.
        var activity = new RadioProgramScheduleActivity[1];
        scheduleFromPlayer().onActivity(a -> activity[0] = a);
        await(day.getShortName());
        click(day.getShortName());
        await(name);
        click(name);
        return activity[0];
    }

    private static String show(String name, String start, String end, WeekDay onlyOn) {
        StringBuilder s = new StringBuilder("{\"showid\":\"" + name + "\",\"show_name\":\"" + name
                + "\",\"picture\":\"\",\"start_time\":\"" + start + "\",\"end_time\":\"" + end + "\"");
        for (WeekDay d : WeekDay.values()) {
            // Writes a boolean under each weekday's lower-case enum name: all true when onlyOn is
            // null, otherwise true only for that day; e.g. onlyOn SUNDAY gives "sunday":true and
            // false for the rest.
            s.append(",\"").append(d.name().toLowerCase()).append("\":").append(onlyOn == null || onlyOn == d);
        }
        return s.append('}').toString();
    }

    /** One station with these shows (shows null: no station list) in the radio FeedAccount, then its schedule. */
    private ActivityScenario<RadioProgramScheduleActivity> schedule(String timezone, String shows) throws Exception {
        // A null shows is concatenated as the literal null, so the station's shows field in the
        // parsed feed is JSON null.
        RetrieveFeedResponse feed = ParseRetrieveFeedResponseKt.parseRetrieveFeedResponse("{\"response\":{\"watch\":\"\","
                + "\"radiolist\":[{\"name\":\"T\",\"timezone\":\"" + timezone + "\",\"shows\":" + shows + "}],\"genres\":[],\"sms\":[]}}");
        FeedAccount.getInstance().setFeedResponse(feed);
        // With shows null the radio array is cleared too, which is the case where the screen
        // reports it could not load the schedule.
        FeedAccount.getInstance().setRadioArray(shows == null ? null : feed.getRadioList());
        return launch(new Intent(app, RadioProgramScheduleActivity.class).putExtra("isSingleStation", true));
    }

    @Test
    public void playerScheduleButtonOpensTodaysShowsAndADetailThatBackCloses() {
        var scenario = scheduleFromPlayer();
        await("Around the Clock");
        // The schedule opens on today's tab.
        assertTrue(selected(today));
        click("Around the Clock");
        await("The station's round-the-clock talk stream.");
        node("12:00 AM").assertExists("");
        node("11:59 PM").assertExists("");
        // The first back closes the detail and returns to the list; only the second finishes the
        // activity.
        scenario.onActivity(a -> a.getOnBackPressedDispatcher().onBackPressed());
        await("Around the Clock");
        scenario.onActivity(a -> {
            a.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(a.isFinishing());
        });
    }

    @Test
    public void schedulesWithoutShowsSayWhyAndDayPagesSortByStationTimeWithOnAirFirstAndTabsFollowThePager() throws Exception {
        prefs.edit().putString("OWNER_PRIMARYCOLOR", "1E88E5").putString("OWNER_SECCOLOR", "FFC107").commit();
        // An ordinal below 3 gets 3 added and any other loses 3; e.g. 5 becomes 2. In a seven-day
        // week the result is at most 5, so the target's next day, used after the swipe, always
        // exists.
        WeekDay target = WeekDay.values()[today.ordinal() < 3 ? today.ordinal() + 3 : today.ordinal() - 3];
        // In Los Angeles time Dawn (05:00 US Eastern) starts at 02:00, Night (02:00) at 23:00, Live at 21:00.
        var scenario = schedule("America/Los_Angeles", "["
                + show("Night", "02:00", "02:00", null) + "," + show("Live", "00:00", "00:00", null) + ","
                + show("Dawn", "05:00", "05:00", null) + "," + show("Weekly", "12:00", "12:00", target) + "]");
        await("Live");
        // Live is listed above Dawn, and Dawn above Night, with starts in the station's zone as
        // the comment above gives them.
        assertTrue(bounds("Live").getTop() < bounds("Dawn").getTop());
        assertTrue(bounds("Dawn").getTop() < bounds("Night").getTop());
        assertTrue(selected(today));
        // Live's card corner must be the secondary colour at alpha 0x64 composited over white,
        // while Dawn's stays white, so only Live is drawn highlighted.
        assertNear(ColorUtils.compositeColors(0x64FFC107, Color.WHITE), pixel(scenario, bounds("Live").getLeft() + 2, bounds("Live").getTop() + 2));
        assertNear(Color.WHITE, pixel(scenario, bounds("Dawn").getLeft() + 2, bounds("Dawn").getTop() + 2));
        // A pixel just right of the "Schedule" title must be the primary colour, the same one the
        // status bar gets.
        assertNear(0xFF1E88E5, pixel(scenario, bounds("Schedule").getRight() + 8, bounds("Schedule").getTop() + 2));
        scenario.onActivity(a -> assertEquals(0xFF1E88E5, a.getWindow().getStatusBarColor()));

        click(target.getShortName());
        await("Weekly");
        assertTrue(selected(target));
        performTouchInput(onRoot(compose, false), s -> {
            // Drags from 90% to 10% of the root's width over 300 ms, paging to the next day; the
            // tab selection must follow the pager.
            TouchInjectionScopeKt.swipeLeft(s, s.getWidth() * 0.9f, s.getWidth() * 0.1f, 300);
            return Unit.INSTANCE;
        });
        compose.waitUntilDoesNotExist(hasText("Weekly", false, false), 5000);
        assertTrue(selected(WeekDay.values()[target.ordinal() + 1]));
        assertFalse(selected(target));

        // These extra scenarios open on top without closing the first; all are tracked in
        // `launched` and closed after the test.
        schedule("America/New_York", null);
        await("Could not load the program schedule.");
        schedule("America/New_York", "[]");
        await("No shows scheduled");
    }

    private Intent shared(Activity activity) {
        // FileProvider keeps an earlier test's folders in a static map; each test has folders of its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        performClick(onNodeWithContentDescription(compose, "shareIcon", false, false, false));
        Intent[] chooser = new Intent[1];
        assertTrue(waitFor(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null, 20000));
        // The started activity is the chooser; the actual share intent is inside its EXTRA_INTENT.
        return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void detailShowsTheShowAndSharesDayTimeAndZoneWithPictureAndLink() {
        RadioProgramScheduleActivity activity = detail(WeekDay.SUNDAY, "The Lorrolor Podcast Hour");
        await("This week's podcast episode on air.");
        String zone = ConvertTimeExtKt.getTimeZone();
        for (String text : new String[] {"10:00 AM", "12:00 PM", zone, "INSTAGRAM", "The Lorrolor Podcast", "Notify me"}) {
            node(text).assertExists("");
        }

        Intent share = shared(activity);
        // The share text is "name (day — start zone)", then a newline and a link; without
        // OWNER_SHARE_LINK the link shown here is used.
        assertEquals("The Lorrolor Podcast Hour (Sun — 10:00 AM " + zone + ")\n"
                + "https://www.app-share.example/mobile-splash.asp?id=1001&username=demoradio", share.getStringExtra(Intent.EXTRA_TEXT));
        // A stream extra means the show's picture was attached.
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        prefs.edit().putString("OWNER_SHARE_LINK", "https://www.appvendor.example/web/index.html").commit();
        activity.getOnBackPressedDispatcher().onBackPressed();
        await("Around the Clock");
        click("Around the Clock");
        await("The station's round-the-clock talk stream.");
        // Once OWNER_SHARE_LINK is set, it replaces the link in the shared text.
        assertEquals("Around the Clock (Sun — 12:00 AM " + zone + ")\nhttps://www.appvendor.example/web/index.html",
                shared(activity).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aLinkNoAppOpensShowsTheErrorAndAPictureThatFailsToLoadIsSharedWithoutIt() throws Exception {
        var scenario = schedule("America/New_York", "[" + show("Broken", "00:00", "00:00", null).replace("\"picture\":\"\"",
                "\"picture\":\"https://www.feedhost.example/images/missing.png\",\"sm1\":\"broken\",\"sm1_id\":\"99\"") + "]");
        await("Broken");
        click("Broken");
        // With checkActivities on, Robolectric throws when no activity can handle a started
        // intent, which is how the screen's error toast gets triggered; the finally turns it off
        // again for the steps after.
        shadowOf((Application) app).checkActivities(true);
        try {
            click("UNKNOWN SOCIAL MEDIA");
        } finally {
            shadowOf((Application) app).checkActivities(false);
        }
        assertEquals(app.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
        var activity = new RadioProgramScheduleActivity[1];
        scenario.onActivity(a -> activity[0] = a);
        // The share still goes out, with the usual text, after the show's picture failed to load.
        assertEquals("Broken (" + today.getShortName() + " — 12:00 AM " + ConvertTimeExtKt.getTimeZone() + ")\n"
                + "https://www.app-share.example/mobile-splash.asp?id=1001&username=demoradio", shared(activity[0]).getStringExtra(Intent.EXTRA_TEXT));
    }

    private void tapNotify(String awaited, String button) {
        performClick(performScrollTo(node("Notify me")));
        await(awaited);
        // The dialog text must use the semi-bold resource font, taken as the first font of the
        // style's font list.
        ResourceFont font = (ResourceFont) ((FontListFontFamily) style(awaited).getFontFamily()).getFonts().get(0);
        assertEquals(R.font.segoe_ui_semi_bold, font.getResId());
        click(button);
    }

    @Test
    public void notifyNeedsATokenAddsAndRemovesOnTheStandInAndShowsKeySecretAndCallErrors() {
        detail(today, "Around the Clock");
        tapNotify("Push Notifications Disabled", "OK");
        // Giving PushService a token is what moves the next attempt past the
        // notifications-disabled dialog.
        Robolectric.buildService(PushService.class).create().get().onNewToken("token-1");
        prefs.edit().putString("OWNER_RADIO_RECORDING_KEY", "wrong").commit();
        tapNotify("Invalid client key", "OK");
        prefs.edit().putString("OWNER_RADIO_RECORDING_KEY", "rk-demoradio-42").commit();
        // Robolectric's mutable package info lets the test change manifest metadata at run time,
        // so each attempt sees the BV_SECRET_KEY set just before it.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("BV_SECRET_KEY", "wrong");
        tapNotify("Update Needed", "CANCEL");
        meta.putString("BV_SECRET_KEY", "sk-standin-7f3a");
        // Nothing is stored under the key until a sign-up succeeds.
        assertEquals("", prefs.getString("show_id_103", ""));

        tapNotify("You will be notified when Around the Clock starts.", "OK");
        String pushId = prefs.getString("show_id_103", "");
        assertFalse(pushId.isEmpty());
        // With the stored id replaced, the removal ends in an error dialog; putting the real id
        // back lets the next tap unsubscribe.
        prefs.edit().putString("show_id_103", "999").commit();
        tapNotify("An error occurred (code -100). Please try again later.", "OK");
        prefs.edit().putString("show_id_103", pushId).commit();
        tapNotify("You will no longer be notified when Around the Clock starts.", "OK");
        // The "x" default tells a missing key from an empty one: the result must be "", so the key
        // is left in place with an empty value rather than removed.
        assertEquals("", prefs.getString("show_id_103", "x"));
    }

    @Test
    public void podcastCardListsTheFeedsEpisodesAndATapPlaysOne() {
        RadioProgramScheduleActivity schedule = detail(WeekDay.SATURDAY, "The Lorrolor Podcast Hour");
        await("The Lorrolor Podcast");
        performClick(performScrollTo(node("The Lorrolor Podcast")));
        // Tapping the podcast card starts MusicGridActivity; it is built from that intent and
        // lists three episodes.
        MusicGridActivity grid = Robolectric.buildActivity(MusicGridActivity.class, shadowOf(schedule).getNextStartedActivity()).setup().get();
        ListView list = grid.findViewById(R.id.listView);
        assertTrue(waitFor(() -> list.getCount() == 3, 20000));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Episode 3: Live from the Studio", ((TextView) row.findViewById(R.id.titleTextView)).getText().toString());

        String url = "http://stream.radio.example:8000/podcast/pod1-3";
        // Registers the episode URL with ShadowMediaPlayer, with a 600000 ms duration and no
        // preparation delay, so the service's player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Clears services started by earlier steps, so the next started service is the one this
        // tap started.
        shadowOf(grid.getApplication()).clearStartedServices();
        list.performItemClick(row, 0, 0);
        Intent start = shadowOf(grid.getApplication()).getNextStartedService();
        assertEquals(url, start.getStringExtra("url"));
        // The service is built from the started intent and given a start command, so it plays
        // exactly the URL the tap sent.
        var player = Robolectric.buildService(MediaPlayerService.class, start).create().startCommand(0, 1);
        assertTrue(waitFor(player.get()::isPlaying, 10000));
        player.destroy();
    }

    private static void assertNear(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            // Compares the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha; each
            // must differ by less than 3, e.g. expected 0xFF1E88E5 accepts 0xFF1F87E5. The message
            // shows the actual colour in hex.
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 255) - (actual >> shift & 255)) < 3);
        }
    }

    private static int pixel(ActivityScenario<RadioProgramScheduleActivity> scenario, float x, float y) {
        int[] out = new int[1];
        scenario.onActivity(a -> {
            View decor = a.getWindow().getDecorView();
            // Draws the whole decor view into a new ARGB_8888 bitmap on the main thread. The
            // window-coordinate bounds are cast to int, so a point falls on the pixel that
            // contains it.
            Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(shot));
            out[0] = shot.getPixel((int) x, (int) y);
        });
        return out[0];
    }
}

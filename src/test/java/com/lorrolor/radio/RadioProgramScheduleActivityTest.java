package com.lorrolor.radio;

import static androidx.compose.ui.test.ActionsKt.performClick;
import static androidx.compose.ui.test.ActionsKt.performScrollTo;
import static androidx.compose.ui.test.ActionsKt.performTouchInput;
import static androidx.compose.ui.test.FiltersKt.hasText;
import static androidx.compose.ui.test.FindersKt.onNodeWithContentDescription;
import static androidx.compose.ui.test.FindersKt.onNodeWithText;
import static androidx.compose.ui.test.FindersKt.onRoot;
import static com.lorrolor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.test.SemanticsNodeInteraction;
import androidx.compose.ui.test.TouchInjectionScopeKt;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.compose.ui.text.TextLayoutResult;
import androidx.compose.ui.text.font.FontWeight;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioProgramScheduleActivityTest {

    @Rule
    public ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    private final Context app = ApplicationProvider.getApplicationContext();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final WeekDay today = ShowProgramScheduleScreenKt.getToday();

    private SemanticsNodeInteraction node(String text) {
        return onNodeWithText(compose, text, false, false, false);
    }

    private void await(String text) {
        compose.waitUntilAtLeastOneExists(hasText(text, false, false), 20000);
    }

    private Rect bounds(String text) {
        return node(text).fetchSemanticsNode("").getBoundsInWindow();
    }

    /** Whether a day tab is drawn as the selected one (bold). */
    @SuppressWarnings("unchecked")
    private boolean selected(WeekDay day) {
        List<TextLayoutResult> out = new ArrayList<>();
        ((Function1<List<TextLayoutResult>, Boolean>) node(day.getShortName()).fetchSemanticsNode("")
                .getConfig().get(SemanticsActions.INSTANCE.getGetTextLayoutResult()).getAction()).invoke(out);
        return FontWeight.Companion.getBold().equals(out.get(0).getLayoutInput().getStyle().getFontWeight());
    }

    /** The station list's first station, its player, then the player's schedule button. */
    private static ActivityScenario<RadioProgramScheduleActivity> scheduleFromPlayer() {
        StandInServer.start();
        FeedAccount.getInstance().setFirstLoad(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listView);
        assertTrue(waitFor(() -> list.getCount() > 0 && FeedAccount.getInstance().getRadioStations() != null, 20000));
        list.performItemClick(null, 0, 0);
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), player.getComponent().getClassName());
        Activity music = Robolectric.buildActivity(MusicPlayerActivity.class, player).setup().get();
        music.findViewById(R.id.programScheduleButtonPlayer).performClick();
        return ActivityScenario.launch(shadowOf(music).getNextStartedActivity());
    }

    /** The schedule from the player, opened on the detail of a show of the given day. */
    private RadioProgramScheduleActivity detail(WeekDay day, String name) {
        RadioProgramScheduleActivity[] activity = new RadioProgramScheduleActivity[1];
        scheduleFromPlayer().onActivity(a -> activity[0] = a);
        await(day.getShortName());
        performClick(node(day.getShortName()));
        await(name);
        performClick(node(name));
        return activity[0];
    }

    private static String show(String name, String start, String end, WeekDay onlyOn) {
        StringBuilder s = new StringBuilder("{\"showid\":\"" + name + "\",\"show_name\":\"" + name
                + "\",\"picture\":\"\",\"start_time\":\"" + start + "\",\"end_time\":\"" + end + "\"");
        for (WeekDay d : WeekDay.values()) {
            s.append(",\"").append(d.name().toLowerCase()).append("\":").append(onlyOn == null || onlyOn == d);
        }
        return s.append('}').toString();
    }

    /** One station with these shows (shows null: no station list) in the radio FeedAccount, then its schedule. */
    private ActivityScenario<RadioProgramScheduleActivity> schedule(String timezone, String shows) throws Exception {
        RetrieveFeedResponse feed = ParseRetrieveFeedResponseKt.parseRetrieveFeedResponse("{\"response\":{\"watch\":\"\","
                + "\"radiolist\":[{\"name\":\"T\",\"timezone\":\"" + timezone + "\",\"shows\":" + shows + "}],\"genres\":[],\"sms\":[]}}");
        FeedAccount.getInstance().setFeedResponse(feed);
        FeedAccount.getInstance().setRadioArray(shows == null ? null : feed.getRadioList());
        return ActivityScenario.launch(new Intent(app, RadioProgramScheduleActivity.class).putExtra("isSingleStation", true));
    }

    @Test
    public void playerScheduleButtonOpensTodaysShowsAndADetailThatBackCloses() {
        ActivityScenario<RadioProgramScheduleActivity> scenario = scheduleFromPlayer();
        await("Around the Clock");
        assertTrue(selected(today));
        performClick(node("Around the Clock"));
        await("The station's round-the-clock talk stream.");
        node("12:00 AM").assertExists("");
        node("11:59 PM").assertExists("");
        scenario.onActivity(a -> a.getOnBackPressedDispatcher().onBackPressed());
        await("Around the Clock");
        scenario.onActivity(a -> {
            a.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(a.isFinishing());
        });
    }

    @Test
    public void dayPagesSortByStationTimeWithOnAirFirstAndTabsFollowThePager() throws Exception {
        prefs.edit().putString("OWNER_PRIMARYCOLOR", "1E88E5").putString("OWNER_SECCOLOR", "FFC107").commit();
        WeekDay target = WeekDay.values()[(today.ordinal() + 3) % 7];
        // In Los Angeles time Dawn (05:00 US Eastern) starts at 02:00, Night (02:00) at 23:00, Live at 21:00.
        ActivityScenario<RadioProgramScheduleActivity> scenario = schedule("America/Los_Angeles", "["
                + show("Night", "02:00", "02:00", null) + "," + show("Live", "00:00", "00:00", null) + ","
                + show("Dawn", "05:00", "05:00", null) + "," + show("Weekly", "12:00", "12:00", target) + "]");
        await("Live");
        assertTrue(bounds("Live").getTop() < bounds("Dawn").getTop());
        assertTrue(bounds("Dawn").getTop() < bounds("Night").getTop());
        assertTrue(selected(today));
        assertNear(ColorUtils.compositeColors(0x64FFC107, Color.WHITE), pixel(scenario, bounds("Live").getLeft() + 2, bounds("Live").getTop() + 2));
        assertNear(Color.WHITE, pixel(scenario, bounds("Dawn").getLeft() + 2, bounds("Dawn").getTop() + 2));
        assertNear(0xFF1E88E5, pixel(scenario, bounds("Schedule").getRight() + 8, bounds("Schedule").getTop() + 2));
        scenario.onActivity(a -> assertEquals(0xFF1E88E5, a.getWindow().getStatusBarColor()));

        performClick(node(target.getShortName()));
        await("Weekly");
        assertTrue(selected(target));
        boolean left = target != WeekDay.SATURDAY;
        performTouchInput(onRoot(compose, false), s -> {
            if (left) {
                TouchInjectionScopeKt.swipeLeft(s, s.getWidth() * 0.9f, s.getWidth() * 0.1f, 300);
            } else {
                TouchInjectionScopeKt.swipeRight(s, s.getWidth() * 0.1f, s.getWidth() * 0.9f, 300);
            }
            return Unit.INSTANCE;
        });
        compose.waitUntilDoesNotExist(hasText("Weekly", false, false), 5000);
        assertTrue(selected(WeekDay.values()[target.ordinal() + (left ? 1 : -1)]));
        assertFalse(selected(target));
    }

    @Test
    public void missingScheduleAndEmptyScheduleShowTheirMessages() throws Exception {
        schedule("America/New_York", null);
        await("Could not load the program schedule.");
        schedule("America/New_York", "[]");
        await("No shows scheduled");
    }

    private Intent shared(Activity activity) {
        performClick(onNodeWithContentDescription(compose, "shareIcon", false, false, false));
        Intent[] chooser = new Intent[1];
        assertTrue(waitFor(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null, 20000));
        return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void detailShowsTheShowAndSharesDayTimeAndZoneWithPictureAndLink() {
        RadioProgramScheduleActivity activity = detail(WeekDay.SUNDAY, "The Lorrolor Podcast Hour");
        await("This week's podcast episode on air.");
        String zone = ConvertTimeExtKt.getTimeZone();
        for (String text : new String[] {"10:00 AM", "12:00 PM", zone, "The Lorrolor Podcast", "Notify me"}) {
            node(text).assertExists("");
        }
        performClick(performScrollTo(node("INSTAGRAM")));
        assertEquals("https://www.instagram.com/lorrolorpodcast", shadowOf(activity).getNextStartedActivity().getDataString());

        Intent share = shared(activity);
        assertEquals("The Lorrolor Podcast Hour (Sun — 10:00 AM " + zone + ")\n"
                + "https://www.app-share.example/mobile-splash.asp?id=1001&username=demoradio", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        prefs.edit().putString("OWNER_SHARE_LINK", "https://www.appvendor.example/web/index.html").commit();
        activity.getOnBackPressedDispatcher().onBackPressed();
        await("Around the Clock");
        performClick(node("Around the Clock"));
        await("The station's round-the-clock talk stream.");
        assertEquals("Around the Clock (Sun — 12:00 AM " + zone + ")\nhttps://www.appvendor.example/web/index.html",
                shared(activity).getStringExtra(Intent.EXTRA_TEXT));
    }

    private void tapNotify(String awaited, String button) {
        performClick(performScrollTo(node("Notify me")));
        await(awaited);
        performClick(node(button));
    }

    @Test
    public void notifyNeedsAPushTokenThenAddsAndRemovesTheShowOnTheStandIn() {
        detail(today, "Around the Clock");
        prefs.edit().putString("OWNER_RADIO_RECORDING_KEY", "rk-demoradio-42").commit();
        tapNotify("Push Notifications Disabled", "OK");
        assertEquals("", prefs.getString("show_id_103", ""));

        Robolectric.buildService(PushService.class).create().get().onNewToken("token-1");
        tapNotify("You will be notified when Around the Clock starts.", "OK");
        assertFalse(prefs.getString("show_id_103", "").isEmpty());
        tapNotify("You will no longer be notified when Around the Clock starts.", "OK");
        assertEquals("", prefs.getString("show_id_103", "x"));
    }

    @Test
    public void notifyShowsTheServersKeyMessageTheUpdateDialogOrTheErrorCode() {
        prefs.edit().putString("show_id_103", "999").putString("OWNER_RADIO_RECORDING_KEY", "wrong").commit();
        Robolectric.buildService(PushService.class).create().get().onNewToken("token-2");
        detail(today, "Around the Clock");
        tapNotify("Invalid client key", "OK");

        prefs.edit().putString("OWNER_RADIO_RECORDING_KEY", "rk-demoradio-42").commit();
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("BV_SECRET_KEY", "wrong");
        tapNotify("Update Needed", "CANCEL");

        meta.putString("BV_SECRET_KEY", "sk-standin-7f3a");
        tapNotify("An error occurred (code -100). Please try again later.", "OK");
        assertEquals("999", prefs.getString("show_id_103", ""));
    }

    @Test
    public void podcastCardListsTheFeedsEpisodesAndATapPlaysOne() {
        RadioProgramScheduleActivity schedule = detail(WeekDay.SATURDAY, "The Lorrolor Podcast Hour");
        await("The Lorrolor Podcast");
        performClick(performScrollTo(node("The Lorrolor Podcast")));
        MusicGridActivity grid = Robolectric.buildActivity(MusicGridActivity.class, shadowOf(schedule).getNextStartedActivity()).setup().get();
        ListView list = grid.findViewById(R.id.listView);
        assertTrue(waitFor(() -> list.getCount() == 3, 20000));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Episode 3: Live from the Studio", ((TextView) row.findViewById(R.id.titleTextView)).getText().toString());

        String url = "http://stream.radio.example:8000/podcast/pod1-3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        shadowOf(grid.getApplication()).clearStartedServices();
        list.performItemClick(row, 0, 0);
        Intent start = shadowOf(grid.getApplication()).getNextStartedService();
        assertEquals(url, start.getStringExtra("url"));
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class, start).create().startCommand(0, 1).get();
        assertTrue(waitFor(service::isPlaying, 10000));
    }

    private static void assertNear(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 255) - (actual >> shift & 255)) < 3);
        }
    }

    private static int pixel(ActivityScenario<RadioProgramScheduleActivity> scenario, float x, float y) {
        int[] out = new int[1];
        scenario.onActivity(a -> {
            View decor = a.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(shot));
            out[0] = shot.getPixel((int) x, (int) y);
        });
        return out[0];
    }
}

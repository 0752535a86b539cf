/*
 * Robolectric tests with native graphics for the Compose station info screen, opened either from
 * the full player after a station tap or directly with FeedAccount seeded with a station. An empty
 * compose rule attaches to whatever activity ActivityScenario launches, and every scenario is
 * tracked in opened and closed after each test. Tests cover the station details and their layout,
 * dialing the request line with a tap on a digit, the social links and their error toast, the
 * no-stations message, and phone-number formatting.
 */
package com.lorrolor.radio;

import static com.lorrolor.util.extenstion.StringToPhoneFormatExtKt.toPhoneFormat;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.test.*;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.compose.ui.text.TextLayoutResult;
import androidx.test.core.app.ActivityScenario;

import com.lorrolor.R;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.music.PlayerTestCase;
import com.lorrolor.networking.models.RetrieveFeedResponse;
import com.lorrolor.util.extenstion.ParseRetrieveFeedResponseKt;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The station info screen, opened from the full player of a station tapped in the list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioInfoActivityTest extends PlayerTestCase {

    @Rule
    public final ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    final List<ActivityScenario<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        opened.forEach(ActivityScenario::close);
    }

    /**
     * Matches by substring, case-sensitively, in the merged tree. fetchSemanticsNode fails the
     * test unless exactly one node matches, so a call with no assignment is itself an assertion.
     */
    SemanticsNode node(String text) {
        return FindersKt.onNodeWithText(compose, text, true, false, false).fetchSemanticsNode(null);
    }

    @Test
    @Config(qualifiers = "w360dp-h1000dp")
    public void showsTheSelectedStationWithRequestLineDescriptionAndSocialLinks() throws Exception {
        tapStation(0);
        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, nextStart(false)).setup().get();
        player.findViewById(R.id.stationInfoButtonPlayer).performClick();
        opened.add(ActivityScenario.launch(nextStart(false)));
        node("WLRR Lorrolor Radio");
        node("Talk that moves you");
        FindersKt.onNodeWithContentDescription(compose, "An image", false, false, false).fetchSemanticsNode(null);
        // The description has to sit below the "About" heading, not beside or above it.
        assertTrue(node("Community talk, news").getBoundsInRoot().getTop() >= node("About").getBoundsInRoot().getBottom());

        // A tap on the number dials it (click(Offset) by its JVM name: Offset packs x and y in a long).
        SemanticsNodeInteraction line = FindersKt.onNodeWithText(compose, "(555) 1234", true, false, false);
        List<TextLayoutResult> layouts = new ArrayList<>();
        // Running the node's getTextLayoutResult action fills the list with its text layout, which
        // gives character positions for the tap.
        line.fetchSemanticsNode(null).getConfig().get(SemanticsActions.INSTANCE.getGetTextLayoutResult()).getAction().invoke(layouts);
        // length - 3 picks a digit near the end. In "(555) 1234", which is 10 characters, index 7
        // is '2', so the tap lands on the number rather than its edge.
        Rect digit = layouts.get(0).getBoundingBox(layouts.get(0).getLayoutInput().getText().length() - 3);
        // x's raw float bits go into the high 32 bits. The mask keeps y's bits to the low 32, so
        // sign extension of a negative int cannot overwrite x.
        long at = ((long) Float.floatToRawIntBits((digit.getLeft() + digit.getRight()) / 2) << 32)
                | (Float.floatToRawIntBits((digit.getTop() + digit.getBottom()) / 2) & 0xffffffffL);
        Method click = TouchInjectionScopeKt.class.getMethod("click-Uv8p0NA", TouchInjectionScope.class, long.class);
        ActionsKt.performTouchInput(line, input -> {
            try {
                click.invoke(null, input, at);
            } catch (ReflectiveOperationException e) {
                // A failed reflective call fails the test rather than being ignored.
                throw new AssertionError(e);
            }
            // The Kotlin function type must return Unit, so the Java lambda returns its singleton.
            return Unit.INSTANCE;
        });
        Intent dial = nextStart(false);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Dialing uses only the digits of the shown number.
        assertEquals("tel:5551234", dial.getDataString());

        String[][] links = {{"Facebook", "https://www.facebook.com/wlrrradio"}, {"Twitter", "https://twitter.com/wlrr"},
                {"Instagram", "https://www.instagram.com/wlrr.radio"}};
        for (String[] link : links) {
            ActionsKt.performClick(FindersKt.onNodeWithText(compose, link[0], false, false, false));
            assertEquals(link[1], nextStart(false).getDataString());
        }
    }

    @Test
    public void aSocialLinkNoAppOpensShowsTheError() throws Exception {
        // A single station whose sm1 values give a link labelled "Unknown social media", so
        // tapping it asks for an activity nothing can handle.
        RetrieveFeedResponse feed = ParseRetrieveFeedResponseKt.parseRetrieveFeedResponse("{\"response\":{\"watch\":\"\",\"radiolist\":"
                + "[{\"name\":\"T\",\"radio_image\":\"https://www.feedhost.example/images/wlrr.png\",\"slogan\":\"\",\"desc\":\"\","
                + "\"sm1\":\"t\",\"sm1_id\":\"99\",\"shows\":[]}],\"genres\":[],\"sms\":[]}}");
        FeedAccount.getInstance().setFeedResponse(feed);
        FeedAccount.getInstance().setRadioArray(feed.getRadioList());
        FeedAccount.getInstance().setSelectionIndex(0);
        opened.add(ActivityScenario.launch(RadioInfoActivity.class));
        // With activity checking on, Robolectric's startActivity throws when no activity resolves
        // the intent. That is the failure the screen must turn into a toast. finally turns the
        // check off again.
        shadowOf(app).checkActivities(true);
        try {
            ActionsKt.performClick(FindersKt.onNodeWithText(compose, "Unknown social media", false, false, false));
        } finally {
            shadowOf(app).checkActivities(false);
        }
        assertEquals(app.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutStationsTheScreenSaysItCouldNotLoad() {
        // With no station array the screen shows its could-not-load text instead of station
        // details.
        FeedAccount.getInstance().setRadioArray(null);
        opened.add(ActivityScenario.launch(RadioInfoActivity.class));
        node("Could not load the station information.");
    }

    @Test
    public void phoneNumbersOfSevenTenAndElevenDigitsAreFormattedOthersKeptAsGiven() {
        // Seven digits become "(555) 1234", ten become "(555) 867-5309", and eleven get a "+1"
        // prefix. Punctuation and spaces in the input are ignored, and the five-digit "555-12" is
        // returned unchanged.
        assertEquals("(555) 1234", toPhoneFormat("555-1234"));
        assertEquals("(555) 867-5309", toPhoneFormat("5558675309"));
        assertEquals("+1 (555) 901-2345", toPhoneFormat("1 555 901 2345"));
        assertEquals("555-12", toPhoneFormat("555-12"));
    }
}

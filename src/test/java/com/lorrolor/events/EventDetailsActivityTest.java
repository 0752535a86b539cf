/*
 * Robolectric tests for the event details screen, which reads the selected event from the
 * FeedAccount singleton's "events" array and lays its fields out as rows of one ListView. Each
 * test fills that singleton through open() before the activity is built, so the data is in place
 * when setup() runs. StandInServer serves the images, and the NameGeocoder shadow decides whether
 * the map shows a geocoded marker or a view centred on the address text. Row taps are real touch
 * sequences sent through tapRow, and launched intents are read from the activity's shadow queue.
 */
package com.lorrolor.events;

import static com.lorrolor.TestSupport.texts;
import static com.lorrolor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorrolor.R;
import com.lorrolor.radio.FeedAccount;
import com.lorrolor.standin.StandInServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout: the "more" link counts description lines
@Config(qualifiers = "w360dp-h1600dp", shadows = EventDetailsActivityTest.NameGeocoder.class)
public class EventDetailsActivityTest {

    /** The host's geocoding service: ShadowGeocoder answers only the listener form, the app asks synchronously. */
    @Implements(Geocoder.class)
    public static class NameGeocoder {
        /**
         * Static so that the shadow instance receiving the geocoder call sees what a test set;
         * setUp replaces it, so a point set in one test never reaches the next.
         */
        static List<Address> found = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // The name and the max are ignored, so every lookup returns the list as set; an empty
            // list is the case in which the map centres on the address text.
            return found;
        }
    }

    private static final String IMAGE = "https://www.feedhost.example/images/show1.png";
    private static final String SITE = "www.appvendor.example/web/index.html";
    private static final String ADDRESS = "1 Main St, Springfield";
    /**
     * The same address percent-encoded with %20 for spaces, as the maps search link carries it;
     * the static map URL uses + for spaces instead ("1+Main+St%2C+Springfield").
     */
    private static final String ADDRESS_QUERY = "1%20Main%20St%2C%20Springfield";
    /**
     * Forty repeats make the description long enough to be cut with a "more" link, unlike the
     * second event's "Short".
     */
    private static final String DESC = "Music all night. ".repeat(40).trim();
    /**
     * The begin time in milliseconds that the calendar intent must carry for the first event's
     * 20:00 EST start.
     */
    private static final long BEGIN = 4098387600000L;
    private static final String EVENTS = "[{event_title:'Fall Concert',event_desc:'" + DESC + "',event_start:'Sat, 14 Nov 2099 20:00 EST',"
            + "event_end:'Sat, 14 Nov 2099 23:30 EST',event_image:'" + IMAGE + "',event_action:'Tickets',event_action_site:'https://"
            + SITE + "',event_location:'" + ADDRESS + "',event_price:'$10',event_phone:'555-0100',event_site:'" + SITE + "'},"
            + "{event_title:'Talk',event_desc:'Short',event_start:'Sat, 14 Nov 2099 20:00 EST',event_phone:'555-0100'},"
            + "{event_title:'Old',event_start:'Sat, 7 Mar 2020 10:00 EST'},{event_start:'Sat, 7 Mar 2020 10:00 EST'}]";

    @Before
    public void setUp() {
        // Started before each test so that image requests have a server to answer them.
        StandInServer.start();
        NameGeocoder.found = new ArrayList<>();
    }

    /**
     * Writes the key, the index and the array into the shared FeedAccount before building, because
     * the activity reads them during setup(); setup() runs create, start and resume, so the rows
     * exist on return.
     */
    private static EventDetailsActivity open(int index) throws Exception {
        FeedAccount.getInstance().setJsonKey("events");
        FeedAccount.getInstance().setSelectionIndex(index);
        FeedAccount.getInstance().setTrackArrayDict("events", new JSONArray(EVENTS));
        return Robolectric.buildActivity(EventDetailsActivity.class).setup().get();
    }

    /** A finger's tap on the row: the list makes it an item click only where the row lets it through. */
    private static Intent tapRow(EventDetailsActivity a, int position) {
        ListView list = a.findViewById(R.id.listView);
        // getChildAt counts only the rows that are laid out; the tall h1600dp qualifier keeps
        // every row on screen from the top, so the child index equals the adapter position.
        View row = list.getChildAt(position);
        // Aims at the row's centre in the list's coordinates, since getLeft and getTop are
        // relative to the list.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The list posts its item click after the up event; idling for a simulated second runs
        // that click along with any tap timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Null when the tap started nothing, as it does for a blank row.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void showsTheEventRowsInOrder() throws Exception {
        EventDetailsActivity a = open(0);
        ImageView image = a.findViewById(R.id.logoImageView);
        assertTrue(waitFor(() -> image.getDrawable() != null, 15000));
        // Texts in screen order: the date badge, the description with its "more" link, the action
        // button, then the label and value pairs, then the calendar button.
        assertEquals(Arrays.asList("Nov", "14", DESC, "more", "Tickets", "Addr:", ADDRESS, "Start:", "Nov 14 - 8:00 PM EST",
                "End:", "Nov 14 - 11:30 PM EST", "Price:", "$10", "Phone:", "555-0100", "Website:", SITE, "Add to Calendar"),
                texts(a.findViewById(R.id.listView)));
    }

    @Test
    public void tapsOpenImageActionMapsDialerSiteAndCalendar() throws Exception {
        EventDetailsActivity a = open(0);
        ShadowActivity shadow = shadowOf(a);
        a.findViewById(R.id.logoImageView).performClick();
        assertEquals(IMAGE, shadow.getNextStartedActivity().getDataString());
        a.findViewById(R.id.btnAction).performClick();
        assertEquals("https://" + SITE, shadow.getNextStartedActivity().getDataString());
        assertEquals("https://www.google.com/maps/search/?api=1&query=" + ADDRESS_QUERY, tapRow(a, 4).getDataString());
        assertEquals("tel://555-0100", tapRow(a, 8).getDataString());
        assertEquals("http://" + SITE, tapRow(a, 9).getDataString());
        a.findViewById(R.id.btnAddToCalendar).performClick();
        Intent insert = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(BEGIN, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The end lies 3.5 hours after the begin: 23:30 minus 20:00, or 12,600,000 ms.
        assertEquals(BEGIN + 12600000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Fall Concert", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(DESC, insert.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals(ADDRESS, insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
    }

    @Test
    public void missingFieldsGiveBlankRowsCalendarFallsBackAndPastEventsAreDisabled() throws Exception {
        EventDetailsActivity a = open(1);
        assertEquals(Arrays.asList("Nov", "14", "Short", "Start:", "Nov 14 - 8:00 PM EST", "Phone:", "555-0100", "Add to Calendar"),
                texts(a.findViewById(R.id.listView)));
        a.findViewById(R.id.btnAddToCalendar).performClick();
        Intent insert = shadowOf(a).getNextStartedActivity();
        // With no event_end, the end falls back to one hour after the begin (3,600,000 ms); with
        // no event_location, the phone number is used as the location.
        assertEquals(BEGIN + 3600000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("555-0100", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // Missing fields leave blank rows in place, so row 9 is still the website slot and a tap
        // on it starts nothing.
        assertNull(tapRow(a, 9)); // no site

        EventDetailsActivity past = open(2);
        // For a past event the calendar row reads "Event has passed" in place of "Add to
        // Calendar", and its button is disabled.
        assertEquals(Arrays.asList("Mar", "7", "Start:", "Mar 7 - 10:00 AM EST", "Event has passed"), texts(past.findViewById(R.id.listView)));
        assertFalse(past.findViewById(R.id.btnAddToCalendar).isEnabled());
        assertNull(tapRow(past, 8)); // no phone
    }

    @Test
    public void mapShowsTheGeocodedPointOrCentresOnTheAddress() throws Exception {
        Address point = new Address(Locale.US);
        point.setLatitude(40.5);
        point.setLongitude(-74.25);
        // With one address found, the static map URL gets a red marker at that point's latitude
        // and longitude.
        NameGeocoder.found = List.of(point);
        open(0);
        assertTrue(mapUrls().stream().anyMatch(u -> u.endsWith("x200&markers=size:mid|color:red|40.5,-74.25")));
        NameGeocoder.found = new ArrayList<>();
        // Clears the log so that the centre check reads only the URL from the second opening.
        ShadowLog.clear();
        EventDetailsActivity a = open(0);
        assertTrue(mapUrls().stream().anyMatch(u -> u.endsWith("x200&center=1+Main+St%2C+Springfield")));
        // A tap on the map opens the same maps search as the address row.
        a.findViewById(R.id.mapImageView).performClick();
        assertEquals("https://www.google.com/maps/search/?api=1&query=" + ADDRESS_QUERY, shadowOf(a).getNextStartedActivity().getDataString());
    }

    private static List<String> mapUrls() {
        List<String> urls = new ArrayList<>();
        // The row adapter logs each map URL it builds under this tag, and the test reads the URL
        // back from those log lines.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ListViewRowAdapter")) {
            if (item.msg.startsWith("Map Image URL = ")) {
                urls.add(item.msg);
            }
        }
        return urls;
    }

    @Test
    public void shareSendsTitleSiteAndTheCachedImage() throws Exception {
        // Caching the header image first gives the share a bitmap to attach as EXTRA_STREAM.
        FeedAccount.getInstance().cacheImage(IMAGE, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        EventDetailsActivity a = open(0);
        shadowOf(a).clickMenuItem(R.id.shareButtonMenu);
        // The started activity is a chooser, and the send intent itself sits in its EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Fall Concert\n" + SITE));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void badIndexOrMissingTitleShowsTheErrorDialog() throws Exception {
        // Index 9 is past the end of the four-event array and index 3 has no title; both must end
        // in the same error dialog.
        for (int index : new int[] {9, 3}) {
            open(index);
            assertEquals("Unable to load this content. Please try again later.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Reset so that the next round's latest dialog is its own.
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void settingsLayOutTheMiniPlayerAndColourTheBars() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("OWNER_MINI_PLAYER", "Y").putString("OWNER_PRIMARYCOLOR", "#FF0000").commit();
        EventDetailsActivity a = open(0);
        ViewGroup sliding = a.findViewById(R.id.sliding_layout);
        // With the mini player on, the sliding layout exists and its first child has the id 1996.
        assertEquals(1996, sliding.getChildAt(0).getId());
        assertEquals(Color.RED, a.getWindow().getStatusBarColor());

        PreferenceManager.getDefaultSharedPreferences(a).edit()
                .putString("OWNER_MINI_PLAYER", "N").putString("OWNER_PRIMARYCOLOR", "red-ish").commit();
        EventDetailsActivity b = open(0);
        assertNull(b.findViewById(R.id.sliding_layout));
        TypedValue theme = new TypedValue();
        b.getTheme().resolveAttribute(android.R.attr.statusBarColor, theme, true);
        assertEquals(theme.data, b.getWindow().getStatusBarColor());
    }
}

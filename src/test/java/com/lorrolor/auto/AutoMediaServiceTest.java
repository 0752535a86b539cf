/*
 * Drives AutoMediaService the way a car head unit would, through a MediaBrowser for the station
 * list and MediaController transport controls for playback. Setup replaces the media session
 * service with reflective proxies, so the session the service creates passes each controller call
 * to its ISessionCallback and keeps the latest metadata and playback state in volatile fields.
 * waitFor then polls those fields while the service's background work runs. Every stream URL is
 * registered with ShadowMediaPlayer before the service starts, and each test destroys the service
 * afterwards.
 */
package com.lorrolor.auto;

import static com.lorrolor.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.*;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.media.MediaBrowserService;

import androidx.test.core.app.ApplicationProvider;

import com.lorrolor.RetrieveBlogsXML;
import com.lorrolor.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.*;
import java.util.*;
import java.util.function.BiFunction;

/**
 * The car's part: a media session host (as the system's: hands TransportControls on to the
 * session's callback, keeps what the session publishes) and a MediaBrowser bound to the service.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoMediaServiceTest {

    private static final String STREAMS = "http://stream.radio.example:8000/";
    private static final String WLRR = STREAMS + "wlrr", KBVX = STREAMS + "kbvx", WPOD = STREAMS + "wpod";

    private final Application app = ApplicationProvider.getApplicationContext();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Written by the session proxy when the service publishes, and read by the polling test
     * thread, hence volatile.
     */
    private volatile MediaMetadata metadata;
    private volatile PlaybackState state;
    private ServiceController<AutoMediaService> car;
    private MediaBrowser browser;
    private MediaController.TransportControls controls;

    /** The interface's calls go to the handler; a null answer becomes the return type's zero. */
    private static <T> T proxy(Class<T> type, BiFunction<Method, Object[], Object> handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, m, args) -> {
            Object answer = m.getName().equals("hashCode") ? (Object) System.identityHashCode(self) : handler.apply(m, args);
            Class<?> t = m.getReturnType();
            return answer != null || t == void.class || !t.isPrimitive() ? answer : Array.get(Array.newInstance(t, 1), 0);
        }));
    }

    private ISession session(ISessionCallback callback) {
        // Turns each controller call into the callback method with the same name prefixed by "on";
        // play becomes onPlay.
        ISessionController controller = proxy(ISessionController.class, (c, a) -> {
            String name = "on" + Character.toUpperCase(c.getName().charAt(0)) + c.getName().substring(1);
            List<Object> call = new ArrayList<>(Arrays.asList(a));
            // The callback takes the caller's pid and uid after the first argument, so a call with
            // two arguments is matched against callback methods with four.
            call.addAll(1, Arrays.asList(Process.myPid(), Process.myUid()));
            for (Method on : ISessionCallback.class.getMethods()) {
                // Overloads are told apart only by their parameter count.
                if (on.getName().equals(name) && on.getParameterCount() == call.size()) {
                    ReflectionHelpers.callInstanceMethod(callback, name,
                            ReflectionHelpers.ClassParameter.fromComponentLists(on.getParameterTypes(), call.toArray()));
                }
            }
            return null;
        });
        return proxy(ISession.class, (m, a) -> {
            if (m.getName().equals("setMetadata")) {
                metadata = (MediaMetadata) a[0];
            } else if (m.getName().equals("setPlaybackState")) {
                state = (PlaybackState) a[0];
            }
            // Only getController returns something; every other session call is recorded or
            // ignored.
            return m.getName().equals("getController") ? controller : null;
        });
    }

    @Before
    public void startService() {
        StandInServer.start();
        for (String url : new String[] {WLRR, KBVX, WPOD}) {
            // Gives ShadowMediaPlayer media info for each stream, so the service's player can
            // prepare any of the three.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(-1, 0));
        }
        ISessionManager manager = proxy(ISessionManager.class,
                (m, args) -> m.getName().equals("createSession") ? session((ISessionCallback) args[1]) : null);
        // Must run before the service is created, so the session the service makes comes from the
        // proxy manager.
        ReflectionHelpers.setField(app.getSystemService(Context.MEDIA_SESSION_SERVICE), "mService", manager);

        car = Robolectric.buildService(AutoMediaService.class).create();
        AutoMediaService service = car.get();
        ComponentName component = new ComponentName(app, AutoMediaService.class);
        // Binding to the service's component returns the binder of the service itself, so connect
        // reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
        // Maps this process's uid to the app's package, so the package of the connecting browser
        // can be found.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        // These controls reach the service's session through the proxy controller and its
        // callback.
        controls = new MediaController(app, service.getSessionToken()).getTransportControls();
        browser = new MediaBrowser(app, component, new MediaBrowser.ConnectionCallback(), null);
        browser.connect();
        assertTrue(waitFor(browser::isConnected, 5000));
    }

    @After
    public void destroyService() {
        car.destroy();
    }

    private List<MediaBrowser.MediaItem> rootChildren() {
        List<List<MediaBrowser.MediaItem>> loaded = new ArrayList<>();
        MediaBrowser.SubscriptionCallback callback = new MediaBrowser.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
                loaded.add(children);
            }
        };
        // Subscribes, waits for the first delivery, then unsubscribes, so a later call starts
        // again with a fresh subscription.
        browser.subscribe(browser.getRoot(), callback);
        assertTrue(waitFor(() -> !loaded.isEmpty(), 20000));
        browser.unsubscribe(browser.getRoot(), callback);
        return loaded.get(0);
    }

    private void awaitPlaying(String stream) {
        // The media ID in the metadata is the stream URL, which is how the test checks which
        // station is playing.
        assertTrue(waitFor(() -> state != null && state.getState() == PlaybackState.STATE_PLAYING
                && stream.equals(metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID)), 10000));
    }

    @Test
    public void carListsTheFeedsStationsAndPlaysOneWithItsStreamTitles() throws Exception {
        var stations = rootChildren();
        assertEquals(3, stations.size());
        // A station's media ID is RADIO_LIST followed by its stream URL.
        assertEquals("RADIO_LIST" + WLRR, stations.get(0).getMediaId());
        assertEquals("KBVX Music 101", stations.get(1).getDescription().getTitle().toString());
        assertTrue(stations.get(2).isPlayable());

        controls.playFromMediaId(stations.get(0).getMediaId(), null);
        awaitPlaying(WLRR);
        assertEquals("WLRR Lorrolor Radio", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        // Skip to next is offered when the feed has several stations.
        assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT, state.getActions() & PlaybackState.ACTION_SKIP_TO_NEXT);
        // The station played is remembered in preferences.
        assertEquals(WLRR, prefs.getString("LAST_PLAYED_RADIO_STATION_URL", ""));

        // Once the stream titles are polled, the title becomes "artist - song" text and the
        // station name moves to the artist field.
        assertTrue(waitFor(() -> metadata.getString(MediaMetadata.METADATA_KEY_TITLE).contains(" - "), 10000));
        assertEquals("WLRR Lorrolor Radio", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        controls.stop();
        assertTrue(waitFor(() -> state.getState() == PlaybackState.STATE_STOPPED, 5000));
        // Stopping clears the static metadata timer.
        assertNull(ReflectionHelpers.getStaticField(RadioMediaHelper.class, "MetadataTimer"));
        // A poll that was already running when the car stopped ends quietly.
        MediaMetadata shown = metadata;
        // Runs one update by hand after the stop; it must not publish new metadata.
        new RadioMediaHelper.MetadataUpdaterTask(WLRR, ReflectionHelpers.getField(car.get(), "mSession"), false).run();
        assertSame(shown, metadata);
    }

    @Test
    public void searchPicksTheTitleThenTheFirstStationAndSkipsWrapAround() {
        // A query matching a station title plays that station, and a generic or empty query plays
        // the first station.
        controls.playFromSearch("Music 101", null);
        awaitPlaying(KBVX);
        controls.playFromSearch("play some radio", null);
        awaitPlaying(WLRR);
        controls.playFromSearch("", null);
        awaitPlaying(WLRR);
        controls.playFromSearch("jazz", null);
        // A query that matches no station ends in an error state.
        assertTrue(waitFor(() -> state.getState() == PlaybackState.STATE_ERROR, 5000));

        controls.playFromMediaId("RADIO_LIST" + WPOD, null);
        awaitPlaying(WPOD);
        // Skipping wraps around: next from the last station goes to the first, and previous from
        // the first goes back to the last.
        controls.skipToNext();
        awaitPlaying(WLRR);
        controls.skipToPrevious();
        awaitPlaying(WPOD);
    }

    @Test
    public void aStationListThatCannotBeLoadedGivesTheCarNoStationsAndAPlayError() {
        // With the server down the station list cannot be loaded; the finally block restarts the
        // server whatever the assertions do.
        StandInServer.stop();
        try {
            assertEquals(0, rootChildren().size());
            controls.playFromMediaId("RADIO_LIST" + WLRR, null);
            assertTrue(waitFor(() -> state != null && state.getState() == PlaybackState.STATE_ERROR, 5000));
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void singleStationAppOffersTheOwnersStreamUnlessItIsEmpty() {
        // Switches to the single-station feed and loads it with RetrieveBlogsXML before the car
        // asks for its list.
        prefs.edit().putString("URL_GETBLOGS", "https://www.feedhost.example/xml/blogs/1002-oneradio.xml").commit();
        boolean[] done = new boolean[1];
        new RetrieveBlogsXML(app, tabs -> done[0] = true, "").execute("");
        assertTrue(waitFor(() -> done[0], 20000));
        // While OWNER_AUDIOSTREAM is unset, the single-station app offers no item.
        assertEquals(0, rootChildren().size());

        prefs.edit().putString("OWNER_AUDIOSTREAM", WLRR).commit();
        // With the owner's stream set, there is one item, titled after the owner's station.
        var items = rootChildren();
        assertEquals(1, items.size());
        assertEquals("One Radio", items.get(0).getDescription().getTitle().toString());
        controls.playFromMediaId(items.get(0).getMediaId(), null);
        awaitPlaying(WLRR);
        // A single station offers no skip to next.
        assertEquals(0, state.getActions() & PlaybackState.ACTION_SKIP_TO_NEXT);
    }
}

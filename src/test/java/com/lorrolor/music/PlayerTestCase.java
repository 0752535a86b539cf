package com.lorrolor.music;

import static com.lorrolor.TestSupport.settle;
import static com.lorrolor.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.radio.FeedAccount;
import com.lorrolor.radio.RadioFragment;
import com.lorrolor.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.*;
import java.util.stream.Collectors;

/** Base of the player tests: stand-in, shared player state reset, the host's audio and service parts. */
public abstract class PlayerTestCase {

    public static final String WLRR = "http://stream.radio.example:8000/wlrr";
    public static final String KBVX = "http://stream.radio.example:8000/kbvx";
    protected final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Every service built by play(), kept so that tearDownPlayer can destroy them all.
     */
    private final List<ServiceController<MediaPlayerService>> services = new ArrayList<>();

    @Before
    public void setUpPlayer() {
        StandInServer.start();
        FeedAccount.getInstance().setFirstLoad(true);
        MediaPlayerController.getInstance().setMediaPlayerService(null);
        MediaPlayerController.getInstance().setDelegate(null);
        MediaPlayerController.getInstance().setMediaTitle("");
        for (String url : new String[]{WLRR, KBVX}) {
            // Gives the shadow media player a one-hour duration (3,600,000 ms) and no preparation
            // delay for each stream URL.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
    }

    /** Lets the app's tasks finish (none then ends in a later test), then destroys the services (ends their metadata polling). */
    @After
    public void tearDownPlayer() {
        settle();
        services.forEach(ServiceController::destroy);
    }

    protected void pref(String key, String value) {
        // commit, so the value is written before the next activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    /** MainActivity with the station list; taps the station at position once the feed has loaded. */
    protected MainActivity tapStation(int position) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listView);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 20000));
        // Clicks with no view and with the position also used as the id.
        list.performItemClick(null, position, position);
        return main;
    }

    /** The next service (or activity) the app started. */
    protected Intent nextStart(boolean service) {
        // A one-element array lets the lambda hand back the intent it found; taking an intent also
        // removes it from the shadow's queue.
        Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = service ? shadowOf(app).getNextStartedService()
                : shadowOf(app).getNextStartedActivity()) != null, 20000));
        return next[0];
    }

    protected MediaPlayerService play(Intent intent) {
        assertEquals(MediaPlayerService.class.getName(), intent.getComponent().getClassName());
        // create, then startCommand with flags 0 and start id 1, delivering the intent to the
        // service.
        services.add(Robolectric.buildService(MediaPlayerService.class, intent).create().startCommand(0, 1));
        // Idling runs the work the service posted to the main thread before the service is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return services.get(services.size() - 1).get();
    }

    /** The text line of the player's notification. */
    protected String notificationText() {
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(RadioFragment.NOTIFICATION_ID);
        // String.valueOf turns a missing text into "null" rather than throwing.
        return String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    protected static int image(ImageButton button) {
        // The resource id the drawable was created from, so tests can compare it with R.drawable
        // ids.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of view id in each row of the recently played list, top to bottom. */
    protected static List<String> rows(RecentlyPlayedActivity screen, int id) {
        RecyclerView list = screen.findViewById(R.id.recentlyPlayedRecyclerView);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        // A RecyclerView's child order need not follow screen order, so the rows are sorted by
        // their top edge.
        rows.sort(Comparator.comparingInt(View::getTop));
        return rows.stream().map(row -> ((TextView) row.findViewById(id)).getText().toString()).collect(Collectors.toList());
    }
}

/*
 * Checks the mini player with OWNER_MINI_PLAYER set to Y across screens. Tapping a station shows
 * the panel COLLAPSED with the station's title; the title later follows the stream's titles and
 * matches the notification, and the play/pause button toggles playback and its icon. Screens built
 * while the player is open show the panel COLLAPSED again, and after setPlayerOpen(false) a new
 * MainActivity shows it HIDDEN.
 */
package com.lorrolor;

import static com.lorrolor.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorrolor.events.EventDetailsActivity;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.music.PlayerTestCase;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** The mini player (OWNER_MINI_PLAYER Y) of MainActivity, EventDetailsActivity and the grid. */
@RunWith(RobolectricTestRunner.class)
public class BVActivityTest extends PlayerTestCase {

    /**
     * Reads the state of the SlidingUpPanelLayout with id sliding_layout on the given screen.
     */
    static PanelState panel(BVActivity activity) {
        return ((SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout)).getPanelState();
    }

    @Test
    public void stationTapPlaysInThePanelWhichOtherScreensShowAgainWhileThePlayerIsOpen() throws Exception {
        pref("OWNER_MINI_PLAYER", "Y");
        MainActivity main = tapStation(1);
        assertEquals(PanelState.COLLAPSED, panel(main));
        TextView title = main.findViewById(R.id.miniPlayerTitle);
        assertEquals("KBVX Music 101", title.getText().toString());
        MediaPlayerService service = play(nextStart(true));
        ImageButton button = main.findViewById(R.id.miniPlayerPlayPause);
        assertEquals(R.drawable.btn_pause_radio, image(button));
        List<String> titles = Files.readAllLines(Paths.get("stubs/data/streams/kbvx.txt"));
        // Waits up to 20 s for the title to become one of the lines of the stream's stub file.
        assertTrue(waitFor(() -> titles.contains(title.getText().toString()), 20000));
        assertEquals(title.getText().toString(), notificationText());
        // The first click pauses and the second resumes; idling the main looper runs the click's
        // work before the checks.
        for (boolean playing : new boolean[]{false, true}) {
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(playing, service.isPlaying());
            assertEquals(playing ? R.drawable.btn_pause_radio : R.drawable.btn_play_radio, image(button));
        }

        service.togglePlayPause();
        EventDetailsActivity event = Robolectric.buildActivity(EventDetailsActivity.class).setup().get();
        assertEquals(PanelState.COLLAPSED, panel(event));
        assertEquals("KBVX Music 101", text(event, R.id.miniPlayerTitle));
        // The restored panel follows the stream's state and titles.
        service.togglePlayPause();
        assertTrue(waitFor(() -> titles.contains(text(event, R.id.miniPlayerTitle)), 20000));
        assertEquals(R.drawable.btn_pause_radio, image(event.findViewById(R.id.miniPlayerPlayPause)));
        // A single radiogrid tab makes the next MainActivity open with the grid, where the panel
        // must also be restored.
        Files.writeString(new File(app.getFilesDir(), "blogs.xml").toPath(), "<blogs><tabs><tab type=\"radiogrid\" title=\"Grid\"/></tabs></blogs>");
        assertEquals(PanelState.COLLAPSED, panel(Robolectric.buildActivity(MainActivity.class).setup().get()));
        service.setPlayerOpen(false);
        // Once the player is no longer open, a new screen hides the panel.
        assertEquals(PanelState.HIDDEN, panel(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }
}

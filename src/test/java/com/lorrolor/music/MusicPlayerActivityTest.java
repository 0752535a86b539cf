package com.lorrolor.music;

import static com.lorrolor.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrolor.R;
import com.lorrolor.radio.FeedAccount;
import com.lorrolor.radio.RadioInfoActivity;
import com.lorrolor.radio.RadioProgramScheduleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** The full player, opened by a tap on a station in MainActivity's station list. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerActivityTest extends PlayerTestCase {

    @Test
    public void tappedStationPlaysAndItsButtonsOpenTheStationsScreens() throws Exception {
        // Turned on first so that this player shows the record button.
        pref("OWNER_RADIO_RECORDING", "Y");
        tapStation(1);
        // nextStart(false) takes the activity intent; the service intent is taken separately
        // below.
        ActivityController<MusicPlayerActivity> screen = Robolectric.buildActivity(MusicPlayerActivity.class, nextStart(false)).setup();
        MusicPlayerActivity first = screen.get();
        assertEquals("KBVX Music 101", text(first, R.id.stationNameTextViewPlayer));
        assertEquals("KBVX Music 101", first.getSupportActionBar().getTitle());
        Intent start = nextStart(true);
        assertEquals(KBVX, start.getStringExtra("url"));
        MediaPlayerService service = play(start);
        ImageView album = first.findViewById(R.id.albumImageViewPlayer);
        assertTrue(waitFor(() -> album.getDrawable() != null, 20000));
        List<String> titles = Files.readAllLines(Paths.get("stubs/data/streams/kbvx.txt"));
        assertTrue(waitFor(() -> titles.contains(text(first, R.id.nowPlayingTextViewPlayer)), 20000));

        // Turning the phone keeps the running stream, its title and the recently played list (checked below).
        MusicPlayerActivity player = screen.recreate().get();
        // Recreating starts no new service: the screen rejoins the service that is already
        // playing.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(titles.contains(text(player, R.id.nowPlayingTextViewPlayer)));
        ImageButton button = player.findViewById(R.id.playPauseButtonPlayer);
        // The stream is playing, so the first click pauses and the second resumes; after each
        // click the button image must match the state.
        for (boolean playing : new boolean[]{false, true}) {
            button.performClick();
            // Runs the posted work so the service has changed state before it is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(playing, service.isPlaying());
            assertEquals(playing ? R.drawable.btn_pause_radio : R.drawable.btn_play_radio, image(button));
        }

        // Its buttons: station info, that station's schedule, record message (OWNER_RADIO_RECORDING Y), recently played.
        player.findViewById(R.id.stationInfoButtonPlayer).performClick();
        assertEquals(RadioInfoActivity.class.getName(), nextStart(false).getComponent().getClassName());
        player.findViewById(R.id.programScheduleButtonPlayer).performClick();
        Intent schedule = nextStart(false);
        assertEquals(RadioProgramScheduleActivity.class.getName(), schedule.getComponent().getClassName());
        // The default of true makes a missing extra fail; the schedule opens in its all-stations
        // form, and the selection index stays on station 1.
        assertFalse(schedule.getBooleanExtra("isSingleStation", true));
        assertEquals(1, FeedAccount.getInstance().getSelectionIndex());
        player.findViewById(R.id.recordMessageButtonPlayer).performClick();
        assertEquals(RecordMessageActivity.class.getName(), nextStart(false).getComponent().getClassName());
        player.findViewById(R.id.recentlyPlayedButtonPlayer).performClick();
        RecentlyPlayedActivity recent = Robolectric.buildActivity(RecentlyPlayedActivity.class, nextStart(false)).setup().get();
        assertEquals("KBVX Music 101", text(recent, R.id.stationNameTextView));
        // The top row of the recently played list is the current title.
        assertEquals(text(player, R.id.nowPlayingTextViewPlayer), rows(recent, R.id.songNameTextView).get(0));
        RecyclerView list = recent.findViewById(R.id.recentlyPlayedRecyclerView);
        assertTrue(waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.albumArtImageView)).getDrawable() != null, 20000));

        pref("OWNER_RADIO_RECORDING", "N");
        // A new player built from the same intent reads the setting again, so the button is
        // hidden.
        MusicPlayerActivity plain = Robolectric.buildActivity(MusicPlayerActivity.class, player.getIntent()).setup().get();
        assertEquals(View.GONE, plain.findViewById(R.id.recordMessageButtonPlayer).getVisibility());
    }
}

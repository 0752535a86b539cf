package com.lorrolor.music;

import static com.lorrolor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.SplashActivity;
import com.lorrolor.TestSupport;
import com.lorrolor.radio.FeedAccount;
import com.lorrolor.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class RecordMessageActivityTest {

    /** Splash fetches the account's settings, then MainActivity loads the station list. */
    private static MainActivity openMain() {
        StandInServer.start();
        FeedAccount.getInstance().setFirstLoad(true);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // Splash starts MainActivity only after its fetch, so the test waits for that intent and
        // builds MainActivity from it.
        assertTrue(waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 20000));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // The station list counts as ready once a station name shows anywhere in the window.
        assertTrue(waitFor(() -> TestSupport.texts(main.getWindow().getDecorView()).contains("KBVX Music 101"), 20000));
        return main;
    }

    private static RecordMessageActivity open(Activity from, int button) {
        from.findViewById(button).performClick();
        // Uses the intent the click started; getNextStartedActivity also consumes it.
        return Robolectric.buildActivity(RecordMessageActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Records (the microphone's part: the file placed where the recorder writes) when audio is given, then sends. */
    private static String send(RecordMessageActivity rec, byte[] audio) throws Exception {
        TextView status = rec.findViewById(R.id.statusTextViewRecord);
        if (audio != null) {
            // Granted before the click so that the recorder starts and the status reads
            // "recording".
            shadowOf(rec.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            rec.findViewById(R.id.recordButton).performClick();
            assertEquals(rec.getString(R.string.record_status_recording), status.getText().toString());
            // The host has no microphone, so the test writes the bytes itself, between start and
            // stop, into the cache file the recorder targets.
            Files.write(new File(rec.getCacheDir(), "message_recording.mp3").toPath(), audio);
            rec.findViewById(R.id.stopButton).performClick();
        }
        rec.findViewById(R.id.sendButton).performClick();
        String sending = rec.getString(R.string.record_status_sending);
        // Polls until the status moves past "sending"; the text at that point is the result or the
        // error.
        assertTrue(waitFor(() -> !sending.contentEquals(status.getText()), 20000));
        return status.getText().toString();
    }

    @Test
    public void singleStationPlayerRecordsAndSendsAMessage() throws Exception {
        MainActivity main = openMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.recordMessageActivityButtonRadio).getVisibility());
        // The single-station main screen shows the record button itself.
        RecordMessageActivity rec = open(main, R.id.recordMessageActivityButtonRadio);
        assertEquals("WLRR Lorrolor Radio", ((TextView) rec.findViewById(R.id.stationNameTextViewRecord)).getText().toString());

        byte[] audio = new byte[4096];
        // Random bytes ensure that a match below points to this run's upload.
        new Random().nextBytes(audio);
        assertEquals(rec.getString(R.string.record_sent), send(rec, audio));
        // The server keeps uploads in its received dir, each named with the station's prefix.
        File[] stored = StandInServer.start().getReceivedDir().listFiles((dir, name) -> name.startsWith("wlrr-"));
        assertTrue(Arrays.stream(stored).anyMatch(f -> {
            try {
                return Arrays.equals(audio, Files.readAllBytes(f.toPath()));
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @Test
    public void fullPlayerShowsSetupNeededInvalidKeyUpdateAppAndNoInternet() throws Exception {
        MainActivity main = openMain();
        ((ListView) main.findViewById(R.id.listView)).performItemClick(null, 2, 2);
        Activity player = Robolectric.buildActivity(MusicPlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecordMessageActivity rec = open(player, R.id.recordMessageButtonPlayer);
        assertEquals("WPOD Coast Sounds", ((TextView) rec.findViewById(R.id.stationNameTextViewRecord)).getText().toString());

        // With no recording key set, the send stops at "setup needed".
        assertEquals(rec.getString(R.string.record_setup_needed), send(rec, new byte[]{1, 2, 3}));
        PreferenceManager.getDefaultSharedPreferences(rec).edit().putString("OWNER_RADIO_RECORDING_KEY", "rk-wrong").commit();
        // Later sends pass null and reuse the recording already made on this screen.
        assertEquals("Invalid client key", send(rec, null));
        PreferenceManager.getDefaultSharedPreferences(rec).edit().putString("OWNER_RADIO_RECORDING_KEY", "rk-demoradio-42").commit();
        // Replaces a manifest metadata value with an outdated one; the status then asks the user
        // to update the app.
        shadowOf(rec.getPackageManager()).getInternalMutablePackageInfo(rec.getPackageName()).applicationInfo.metaData
                .putString("BV_SECRET_KEY", "sk-old");
        assertEquals(rec.getString(R.string.update_app_text), send(rec, null));
        // Stopping the server yields the no-internet status; the finally block restarts it so
        // later tests still have a server.
        StandInServer.stop();
        try {
            assertEquals(rec.getString(R.string.info_no_internet_connection), send(rec, null));
        } finally {
            StandInServer.start();
        }
        // A new screen never sends the recording made on an earlier one.
        assertEquals(rec.getString(R.string.record_status_no_recording), send(open(player, R.id.recordMessageButtonPlayer), null));
    }
}

/*
 * Checks that SongRequestActivity turns its form into a mail intent. request() fills all four
 * fields, clicks send and returns the next started activity, or null when the send was refused.
 * The recipient comes from OWNER_EMAIL when it is set, otherwise from the app's email string.
 */
package com.lorrolor.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.lorrolor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongRequestActivityTest {

    private static Intent request(SongRequestActivity activity, String song) {
        ((EditText) activity.findViewById(R.id.song)).setText(song);
        ((EditText) activity.findViewById(R.id.artist)).setText("Queen");
        ((EditText) activity.findViewById(R.id.name)).setText("Ann");
        ((EditText) activity.findViewById(R.id.message)).setText("For Bob");
        activity.findViewById(R.id.send).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void requestIsMailedToTheStation() {
        PreferenceManager.getDefaultSharedPreferences(androidx.test.core.app.ApplicationProvider.getApplicationContext())
                .edit().putString("OWNER_EMAIL", "studio@appvendor.example").commit();
        SongRequestActivity activity = Robolectric.buildActivity(SongRequestActivity.class).setup().get();
        // The padded song title must appear trimmed in the body's "Song:" line.
        Intent mail = request(activity, " Bohemian Rhapsody ");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:studio@appvendor.example", mail.getDataString());
        assertEquals("Song Request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Song: Bohemian Rhapsody\nArtist: Queen\nName: Ann\nMessage: For Bob\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void emptySongIsAskedForAndNoOwnerEmailFallsBackToTheAppsAddress() {
        SongRequestActivity activity = Robolectric.buildActivity(SongRequestActivity.class).setup().get();
        // A blank song starts nothing and puts the "enter song" error on the field; the same
        // activity then sends once a song is given.
        assertNull(request(activity, "  "));
        assertEquals(activity.getString(R.string.sr_enter_song), ((EditText) activity.findViewById(R.id.song)).getError().toString());
        assertEquals("mailto:" + activity.getString(R.string.email), request(activity, "Song 2").getDataString());
    }
}

/*
 * Collects a song request and hands it to CommonFunctions.sendEmail as an email. onCreate sets up
 * the toolbar with an up button and binds the four fields and the Send button. sendRequest
 * requires a song title, takes the recipient from the OWNER_EMAIL preference or else the email
 * string resource, and builds a plain-text body with one "label: value" line per field.
 */
package com.lorrolor.sr;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.R;

public class SongRequestActivity extends BVActivity {

    private EditText songText;
    private EditText artistText;
    private EditText nameText;
    private EditText messageText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.song_request);

        Toolbar myToolbar = findViewById(R.id.toolbarCommon);
        this.setSupportActionBar(myToolbar);
        ActionBar ab = this.getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.sr_song_request);

        songText = findViewById(R.id.song);
        artistText = findViewById(R.id.artist);
        nameText = findViewById(R.id.name);
        messageText = findViewById(R.id.message);

        Button sendButton = findViewById(R.id.send);
        sendButton.setOnClickListener(v -> sendRequest());
    }

    private void sendRequest() {
        String song = songText.getText().toString().trim();
        // The title is trimmed, so whitespace alone counts as empty; the field shows an error,
        // takes focus and nothing is sent. The other fields are optional.
        if (song.isEmpty()) {
            songText.setError(getString(R.string.sr_enter_song));
            songText.requestFocus();
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String to = prefs.getString("OWNER_EMAIL", "");
        // A missing, empty or whitespace-only preference falls back to the string resource; the
        // chosen address is trimmed when sending.
        if (to == null || to.trim().isEmpty()) {
            to = getString(R.string.email);
        }

        // Empty optional fields still get their line: song "Hello" with nothing else filled in
        // gives the sr_song label with "Hello", then the artist, name and message labels with
        // nothing after them.
        String body = getString(R.string.sr_song) + ": " + song + "\n"
                + getString(R.string.sr_artist) + ": " + artistText.getText().toString().trim() + "\n"
                + getString(R.string.sr_name) + ": " + nameText.getText().toString().trim() + "\n"
                + getString(R.string.sr_message) + ": " + messageText.getText().toString().trim() + "\n";

        CommonFunctions.sendEmail(this, to.trim(), getString(R.string.sr_song_request), body);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

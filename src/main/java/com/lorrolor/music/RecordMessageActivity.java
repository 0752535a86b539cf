/*
 * Records microphone audio into one cache file and uploads it to a radio station, then reports the
 * server's answer in the status line and a dialog. onCreate resolves the station's rid and name
 * from FeedAccount, deletes any earlier recording and wires the record, stop and send buttons.
 * Record first asks for RECORD_AUDIO, and the permission callback goes on to startRecording.
 * isRecording and isSending drive updateButtons. Sending stops an active recording, checks the
 * file and the network, then runs AsyncSubmitMp3RecordingCall, whose callback onSubmitResponse
 * clears isSending and turns the status code into a message. onStop stops a running recording and
 * onDestroy releases the recorder.
 */
package com.lorrolor.music;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.R;
import com.lorrolor.networking.models.RadioStation;
import com.lorrolor.radio.FeedAccount;
import com.lorrolor.util.async.ApiConstants;
import com.lorrolor.util.async.ApiResponse;
import com.lorrolor.util.async.AsyncSubmitMp3RecordingCall;

import java.io.File;
import java.util.List;

/**
 * Records a voice message with the microphone and sends it to the station with
 * AsyncSubmitMp3RecordingCall. Extra "isSingleStation": the single-station player's station (the
 * first of the radio list) rather than the station selected in the list.
 */
public class RecordMessageActivity extends BVActivity {

    private static final String TAG = "RecordMessageActivity";
    /**
     * Request code checked in onRequestPermissionsResult, so results for other requests never
     * start a recording.
     */
    private static final int REQUEST_RECORD_AUDIO = 200;
    /**
     * One fixed name in the cache directory: each new recording overwrites the last, and
     * sendRecording finds it through getRecordingFile.
     */
    static final String RECORDING_FILE_NAME = "message_recording.mp3";

    private TextView statusTextView;
    private ProgressBar progressBar;
    private Button recordButton;
    private Button stopButton;
    private Button sendButton;
    /**
     * Non-null only between startRecording and releaseRecorder.
     */
    private MediaRecorder recorder;
    /**
     * Set only after MediaRecorder.start() succeeds and cleared by releaseRecorder, so Stop is
     * enabled only while audio is really being captured.
     */
    private boolean isRecording = false;
    /**
     * True from the start of an upload until onSubmitResponse; while true, Record and Send stay
     * disabled, so a second upload can't be started.
     */
    private boolean isSending = false;
    /**
     * Stays empty when no station is found, and the upload then gets empty strings.
     */
    private String rid = "";
    private String stationName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_message);

        Toolbar toolbar = findViewById(R.id.toolbarCommon);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.music_record_message);
        }

        statusTextView = findViewById(R.id.statusTextViewRecord);
        progressBar = findViewById(R.id.progressBarRecord);
        recordButton = findViewById(R.id.recordButton);
        stopButton = findViewById(R.id.stopButton);
        sendButton = findViewById(R.id.sendButton);

        // Must run before the name view is filled, since it sets stationName.
        readStation(getIntent().getBooleanExtra("isSingleStation", false));
        TextView stationNameTextView = findViewById(R.id.stationNameTextViewRecord);
        stationNameTextView.setText(stationName);

        // Send needs a recording made on this screen, not one left by an earlier visit.
        if (savedInstanceState == null) {
            // Only on first creation; a recreated screen (for example after rotation) keeps its
            // recording. delete() just returns false when there is no file.
            getRecordingFile().delete();
        }
        recordButton.setOnClickListener(v -> onRecordClicked());
        stopButton.setOnClickListener(v -> stopRecording());
        sendButton.setOnClickListener(v -> sendRecording());
        // Start state: Record and Send enabled, Stop disabled. Send is enabled before any
        // recording because sendRecording itself checks for the file.
        updateButtons();

        CommonFunctions.FirebaseLogEvent(this, getClass().getSimpleName(), getString(R.string.GA_RECORD_MESSAGE));
    }

    @Override
    protected void onStop() {
        // Stopping here finalizes the file and frees the microphone while the screen isn't
        // visible; the recording can still be sent later.
        if (isRecording) {
            stopRecording();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Covers a recorder that is still held, such as one whose start failed partway.
        releaseRecorder();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void readStation(boolean isSingleStation) {
        FeedAccount feedAccount = FeedAccount.getInstance();
        // The bounds check covers a selection of -1 or past the list's end; with 3 stations and
        // index 3, rid and stationName stay empty.
        int index = isSingleStation ? 0 : feedAccount.getSelectionIndex();
        List<RadioStation> stations = feedAccount.getRadioStations();
        if (stations != null && index >= 0 && index < stations.size() && stations.get(index) != null) {
            RadioStation station = stations.get(index);
            rid = station.getRid() != null ? station.getRid() : "";
            stationName = station.getName() != null ? station.getName() : "";
        }
        // Only the name has fallbacks; rid stays empty in these cases.
        if (stationName.isEmpty()) {
            if (isSingleStation) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                stationName = sp.getString("OWNER_AUDIOSTREAMNAME", getString(R.string.listenlivetitle));
            } else {
                String[] titles = feedAccount.getTitleArray();
                if (titles != null && index >= 0 && index < titles.length && titles[index] != null) {
                    stationName = titles[index];
                }
            }
        }
    }

    File getRecordingFile() {
        return new File(getCacheDir(), RECORDING_FILE_NAME);
    }

    private void onRecordClicked() {
        // Without the permission, the request is made and this tap ends here;
        // onRequestPermissionsResult starts recording once it is granted, so the user doesn't tap
        // again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            return;
        }
        startRecording();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_RECORD_AUDIO) {
            return;
        }
        // An empty grantResults, as from a cancelled request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            statusTextView.setText(R.string.record_permission_needed);
        }
    }

    @SuppressWarnings("deprecation")
    private void startRecording() {
        // Drops any earlier recorder first, so at most one is ever held.
        releaseRecorder();
        recorder = new MediaRecorder();
        try {
            // MediaRecorder's setters must come in this order (source, format, encoder, output
            // file, then prepare and start); out of order they throw IllegalStateException, which
            // the catch below handles.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(getRecordingFile().getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // Set only after start() returns, so a failed start leaves Stop disabled.
            isRecording = true;
            statusTextView.setText(R.string.record_status_recording);
        } catch (Exception e) {
            Log.e(TAG, "Could not start recording", e);
            // Releasing here nulls the recorder and clears isRecording, so the next Record tap
            // starts fresh.
            releaseRecorder();
            statusTextView.setText(R.string.record_status_failed);
        }
        updateButtons();
    }

    private void stopRecording() {
        // stop() is only valid on a started recorder, so without one this goes straight to
        // releasing.
        if (recorder != null && isRecording) {
            try {
                recorder.stop();
                statusTextView.setText(R.string.record_status_stopped);
            } catch (RuntimeException e) {
                // stop() throws when nothing was captured.
                Log.e(TAG, "Could not stop recording", e);
                statusTextView.setText(R.string.record_status_failed);
            }
        }
        // Runs even when stop() threw, so the recorder is always released and isRecording cleared.
        releaseRecorder();
        updateButtons();
    }

    private void releaseRecorder() {
        if (recorder != null) {
            try {
                // A failing release is only logged; the reference is dropped either way.
                recorder.release();
            } catch (Exception e) {
                Log.w(TAG, "release failed", e);
            }
            recorder = null;
        }
        isRecording = false;
    }

    private void updateButtons() {
        // Send stays enabled while recording, because sendRecording stops the recording first.
        recordButton.setEnabled(!isRecording && !isSending);
        stopButton.setEnabled(isRecording);
        sendButton.setEnabled(!isSending);
    }

    private void sendRecording() {
        // Stopping first finalizes the file so the upload gets a complete recording.
        if (isRecording) {
            stopRecording();
        }
        File file = getRecordingFile();
        // No file means nothing was recorded since this screen was created, because onCreate
        // deleted the earlier one.
        if (!file.exists()) {
            statusTextView.setText(R.string.record_status_no_recording);
            return;
        }
        if (!CommonFunctions.HasInternetConnection(this)) {
            showNoInternet();
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing preference gives an empty key, and a null secret is turned into an empty
        // string below.
        String clientKey = sp.getString("OWNER_RADIO_RECORDING_KEY", "");
        String clientSecret = CommonFunctions.getAPIKey(this, "BV_SECRET_KEY");

        // Set before the call starts, so the buttons are locked before the request is under way.
        isSending = true;
        updateButtons();
        progressBar.setVisibility(View.VISIBLE);
        statusTextView.setText(R.string.record_status_sending);

        // Runs asynchronously; the result arrives in onSubmitResponse.
        new AsyncSubmitMp3RecordingCall(
                getString(R.string.userid),
                getString(R.string.username),
                rid,
                stationName,
                clientKey != null ? clientKey : "",
                clientSecret != null ? clientSecret : "",
                file.getAbsolutePath(),
                getCacheDir(),
                this::onSubmitResponse).execute();
    }

    private void onSubmitResponse(ApiResponse<Void> response) {
        // State is reset before any branch, so the buttons come back whatever the outcome.
        isSending = false;
        progressBar.setVisibility(View.GONE);
        updateButtons();

        // A null response is treated like a missing connection.
        if (response == null || response.getHttpStatusCode() == ApiResponse.HTTP_STATUS_NO_INTERNET) {
            showNoInternet();
            return;
        }
        // No status in the response, so only the HTTP code can be shown: a 500 gives
        // error_occurred filled with "500".
        if (response.getStatus() == null) {
            String message = getString(R.string.error_occurred, String.valueOf(response.getHttpStatusCode()));
            showOutcome(getString(R.string.error), message);
            return;
        }

        String description = response.getStatusDescription();
        int statusCode = response.getStatusCode();
        // Known codes get fixed texts. An invalid client key prefers the server's description, an
        // invalid client secret asks for an app update, and any other code shows the description
        // or, lacking one, the code itself.
        if (statusCode == ApiConstants.STATUS_SUCCESS) {
            showOutcome(getString(R.string.record_sent_title), getString(R.string.record_sent));
        } else if (statusCode == ApiConstants.STATUS_SETUP_NEEDED) {
            showOutcome(getString(R.string.record_setup_needed_title), getString(R.string.record_setup_needed));
        } else if (statusCode == ApiConstants.STATUS_INVALID_CLIENT_KEY) {
            showOutcome(getString(R.string.error), description != null && !description.isEmpty()
                    ? description : getString(R.string.record_invalid_key));
        } else if (statusCode == ApiConstants.STATUS_INVALID_CLIENT_SECRET) {
            showOutcome(getString(R.string.update_app), getString(R.string.update_app_text));
        } else {
            showOutcome(getString(R.string.error), description != null && !description.isEmpty()
                    ? description : getString(R.string.error_occurred, String.valueOf(statusCode)));
        }
    }

    private void showNoInternet() {
        showOutcome(getString(R.string.error), getString(R.string.info_no_internet_connection));
    }

    /**
     * The message stays in the status line and is also shown in a dialog.
     */
    private void showOutcome(String title, String message) {
        statusTextView.setText(message);
        // The answer can arrive after the user has left; a dialog can't be shown on a finishing or
        // destroyed activity, so then only the status line is updated.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}

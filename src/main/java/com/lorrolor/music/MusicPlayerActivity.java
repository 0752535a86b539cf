/*
 * Plays the radio FeedAccount's selected station and keeps the screen in step with the player.
 * onCreate first reads the station's name, stream and picture, then either starts
 * MediaPlayerService through an intent or, after recreation, reattaches this screen as the
 * service's delegate. The service then drives the screen through the track callbacks: loading,
 * playing, paused and error states set the play button, and updateMetadata shows each new title
 * and records it in the recently played map. The station image comes from FeedAccount's cache or a
 * download, and MusicPlayerFunctions swaps in the picture of the show on air. The map and the last
 * title survive rotation through the saved state.
 */
package com.lorrolor.music;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.networking.models.RadioStation;
import com.lorrolor.radio.FeedAccount;
import com.lorrolor.radio.RadioInfoActivity;
import com.lorrolor.radio.RadioProgramScheduleActivity;

import java.util.HashMap;
import java.util.List;

/**
 * Full-screen player for the station selected in the radio list or grid (radio FeedAccount's
 * selection index). It plays the station through MediaPlayerService as RadioFragment does and
 * shows its name, image and now-playing title.
 */
public class MusicPlayerActivity extends BVActivity {

    private static final String TAG = "MusicPlayerActivity";

    private ImageView albumImageView;
    private TextView stationNameTextView;
    private TextView nowPlayingTextView;
    private ImageButton playPauseButton;
    private ProgressBar loadingBar;
    /**
     * Name, stream and picture start as "" and valueAt never returns null, so the isEmpty checks
     * elsewhere never see null.
     */
    private String stationName = "";
    private String streamUrl = "";
    private String pictureUrl = "";
    /**
     * Null until the first metadata title arrives, and reset by every new start. The image lookups
     * use the station name while it is null.
     */
    private String lastTitle = null;
    /**
     * Station image from the cache or a download. It is the default picture for updateSongImage
     * and the fallback artwork for the player controls.
     */
    private Bitmap stationBitmap;
    /**
     * Play history keyed by epoch milliseconds, handed to RecentlyPlayedActivity.
     */
    private final HashMap<Long, String> recentlyPlayedMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_player);

        Toolbar toolbar = findViewById(R.id.toolbarCommon);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        albumImageView = findViewById(R.id.albumImageViewPlayer);
        stationNameTextView = findViewById(R.id.stationNameTextViewPlayer);
        nowPlayingTextView = findViewById(R.id.nowPlayingTextViewPlayer);
        playPauseButton = findViewById(R.id.playPauseButtonPlayer);
        loadingBar = findViewById(R.id.loadingProgressBarPlayer);

        // Must run before anything reads stationName, streamUrl or pictureUrl, which hold "" until
        // then.
        readSelectedStation();
        Log.i(TAG, "Station " + stationName + " from " + getIntent().getStringExtra("origin"));

        if (ab != null) {
            ab.setTitle(stationName);
        }
        stationNameTextView.setText(stationName);
        nowPlayingTextView.setText(stationName);
        nowPlayingTextView.setSelected(true);
        // The station name is the title until the stream reports one through updateMetadata.
        FeedAccount.getInstance().setCurrentTitle(stationName);
        MediaPlayerController.getInstance().setMediaText(stationName);

        loadStationImage();

        playPauseButton.setOnClickListener(v -> {
            MediaPlayerService service = MediaPlayerController.getInstance().getMediaPlayerService();
            // Toggles only a stream this screen owns; otherwise the station is started again.
            if (service != null && service.isPrepared() && service.isCurrentDelegate(this)) {
                service.togglePlayPause();
            } else {
                startMediaPlayer();
            }
        });

        Button stationInfoButton = findViewById(R.id.stationInfoButtonPlayer);
        stationInfoButton.setOnClickListener(v -> startActivity(new Intent(this, RadioInfoActivity.class)));

        Button programScheduleButton = findViewById(R.id.programScheduleButtonPlayer);
        programScheduleButton.setOnClickListener(v -> startActivity(new Intent(this, RadioProgramScheduleActivity.class)
                .putExtra("isSingleStation", false)));

        Button recentlyPlayedButton = findViewById(R.id.recentlyPlayedButtonPlayer);
        // The map is serialized when the intent is sent, so the opened screen gets the titles
        // played so far but none added afterwards.
        recentlyPlayedButton.setOnClickListener(v -> startActivity(new Intent(this, RecentlyPlayedActivity.class)
                .putExtra("recentlyPlayedList", recentlyPlayedMap)
                .putExtra("isSingleStation", false)));

        Button recordMessageButton = findViewById(R.id.recordMessageButtonPlayer);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing preference reads as "" and hides the button; "y" in either case shows it.
        if (sp.getString("OWNER_RADIO_RECORDING", "").equalsIgnoreCase("Y")) {
            recordMessageButton.setVisibility(View.VISIBLE);
            recordMessageButton.setOnClickListener(v -> startActivity(new Intent(this, RecordMessageActivity.class)
                    .putExtra("isSingleStation", false)));
        } else {
            recordMessageButton.setVisibility(View.GONE);
        }

        // A screen recreated while its stream runs (rotation) keeps the stream and its list.
        MediaPlayerService service = MediaPlayerController.getInstance().getMediaPlayerService();
        // The saved ownsStream flag and a live service are both needed to reuse the stream.
        // Otherwise a new stream starts, and startMediaPlayer clears the history. setDelegate
        // points the running service's callbacks at this new instance.
        if (savedInstanceState != null && savedInstanceState.getBoolean("ownsStream") && service != null) {
            recentlyPlayedMap.putAll((HashMap<Long, String>) savedInstanceState.getSerializable("recentlyPlayedList"));
            lastTitle = savedInstanceState.getString("lastTitle");
            nowPlayingTextView.setText(lastTitle != null ? lastTitle : stationName);
            service.setDelegate(this);
        } else {
            startMediaPlayer();
        }

        CommonFunctions.FirebaseLogEvent(this, getClass().getSimpleName(), getString(R.string.GA_MUSIC_PLAYER));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MediaPlayerService service = MediaPlayerController.getInstance().getMediaPlayerService();
        // Resyncs the button from the service's real state, but only for a prepared stream this
        // screen owns.
        if (service != null && service.isCurrentDelegate(this) && service.isPrepared()) {
            showPlaying(service.isPlaying());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MediaPlayerService service = MediaPlayerController.getInstance().getMediaPlayerService();
        // False when another screen has taken the service over, so a recreated screen starts its
        // own stream instead of adopting someone else's.
        outState.putBoolean("ownsStream", service != null && service.isCurrentDelegate(this));
        outState.putSerializable("recentlyPlayedList", recentlyPlayedMap);
        outState.putString("lastTitle", lastTitle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Station name, stream and picture at the radio FeedAccount's selection index, from its
     * arrays, else from its station list.
     */
    private void readSelectedStation() {
        FeedAccount feedAccount = FeedAccount.getInstance();
        int index = feedAccount.getSelectionIndex();
        String[] titles = feedAccount.getTitleArray();
        String[] streams = feedAccount.getStreamArray();
        String[] pics = feedAccount.getPicArray();
        List<RadioStation> stations = feedAccount.getRadioStations();
        // The bounds check makes a negative or too-large index give no station, so each field can
        // only fall back to "".
        RadioStation station = (stations != null && index >= 0 && index < stations.size()) ? stations.get(index) : null;

        // For example, titles[index] = "null" and a station named "Jazz FM" give "Jazz FM"; with
        // neither, the name is "".
        stationName = valueAt(titles, index, station != null ? station.getName() : null);
        streamUrl = valueAt(streams, index, station != null ? station.getStreamUrl() : null);
        pictureUrl = valueAt(pics, index, station != null ? station.getRadioImageUrl() : null);
    }

    /**
     * The array entry wins unless it is null, empty or the text "null" in any case; then the
     * fallback is used. Null, or a fallback of "null", becomes "", so the result is never null.
     * Example: a null array and a null fallback return "".
     */
    private static String valueAt(String[] values, int index, String fallback) {
        String value = null;
        if (values != null && index >= 0 && index < values.length) {
            value = values[index];
        }
        if (value == null || value.isEmpty() || value.equalsIgnoreCase("null")) {
            value = fallback;
        }
        return value == null || value.equalsIgnoreCase("null") ? "" : value;
    }

    /**
     * The cached bitmap when the list already downloaded it, else a download that is cached too.
     */
    private void loadStationImage() {
        stationBitmap = FeedAccount.getInstance().getImage(pictureUrl);
        if (stationBitmap != null) {
            showSongImage();
        } else if (!pictureUrl.isEmpty()) {
            // There is no target view; the callback stores the bitmap in FeedAccount and this
            // field. The download can finish after the screen has closed, so it draws only while
            // the activity is alive.
            new DownloadImageTask(null, (imageView, bitmap) -> {
                if (bitmap != null) {
                    FeedAccount.getInstance().cacheImage(pictureUrl, bitmap);
                    stationBitmap = bitmap;
                    if (!isFinishing() && !isDestroyed()) {
                        showSongImage();
                    }
                }
            }).execute(pictureUrl);
        }
    }

    /**
     * The picture of the show on air, else the station image.
     */
    private void showSongImage() {
        // Passes no media session and not-a-list-item, so FeedAccount's current show image is
        // updated too. The media title is left alone, unlike in updateMetadata.
        MusicPlayerFunctions.updateSongImage(lastTitle != null ? lastTitle : stationName, this, true,
                albumImageView, stationBitmap, false, null, false);
    }

    private void startMediaPlayer() {
        // Without a stream URL the service is never started: the button shows play and an offline
        // dialog explains why.
        if (streamUrl.isEmpty()) {
            showPlaying(false);
            new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle(R.string.music_station_offline_title)
                    .setMessage(R.string.music_station_offline)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }
        // Try again re-runs the whole method, so both the stream check and the connection check
        // are repeated.
        if (!CommonFunctions.HasInternetConnection(this)) {
            showPlaying(false);
            new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setMessage(R.string.info_no_internet_connection)
                    .setNegativeButton(R.string.try_again, (dialog, which) -> startMediaPlayer())
                    .setPositiveButton(R.string.closeButton, (dialog, which) -> dialog.dismiss())
                    .show();
            return;
        }

        Log.i(TAG, "Load Stream: " + streamUrl);
        FeedAccount.getInstance().setCurrentTitle(stationName);
        MediaPlayerController.getInstance().setMediaText(stationName);
        // This screen becomes the delegate before the service starts. The play button, onResume
        // and onSaveInstanceState use isCurrentDelegate to tell whether it owns the stream.
        MediaPlayerController.getInstance().setDelegate(this);

        Intent intent = new Intent(this, MediaPlayerService.class);
        intent.putExtra("url", streamUrl);
        intent.putExtra("metadata", true);
        intent.putExtra("notification_controls", true);
        try {
            // From Android O on, a background start needs startForegroundService; older versions
            // use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } catch (Exception e) {
            // A failed start goes through trackError, so the user sees the error dialog. Returning
            // early keeps the previous title and history.
            Log.e(TAG, "Could not start the player", e);
            trackError(0, 0, e.getMessage());
            return;
        }
        // A new stream starts a fresh history. With lastTitle null, the first metadata title
        // always counts as new.
        lastTitle = null;
        recentlyPlayedMap.clear();
    }

    /**
     * While loading, the button is disabled, dimmed to alpha 170 of 255 and shows the pause icon.
     * The spinner is visible.
     */
    private void setLoading(boolean loading) {
        loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        playPauseButton.setEnabled(!loading);
        playPauseButton.setImageAlpha(loading ? 170 : 255);
        if (loading) {
            playPauseButton.setImageResource(R.drawable.btn_pause_radio);
        }
    }

    /**
     * Always ends the loading state, so any callback after trackStartedLoading restores a usable
     * button.
     */
    private void showPlaying(boolean playing) {
        loadingBar.setVisibility(View.GONE);
        playPauseButton.setEnabled(true);
        playPauseButton.setImageAlpha(255);
        playPauseButton.setImageResource(playing ? R.drawable.btn_pause_radio : R.drawable.btn_play_radio);
    }

    @Override
    public void trackStartedLoading() {
        setLoading(true);
    }

    @Override
    public void trackStartedPlaying() {
        // Artwork for the player controls comes from the image view's bitmap (possibly a show
        // picture), else the station bitmap, else the launcher icon. It is scaled to 100×100.
        // decodeResource can return null, hence the last check.
        showPlaying(true);
        Bitmap artwork = null;
        Drawable drawable = albumImageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            artwork = ((BitmapDrawable) drawable).getBitmap();
        }
        if (artwork == null) {
            artwork = stationBitmap;
        }
        if (artwork == null) {
            artwork = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        }
        if (artwork != null) {
            MediaPlayerController.getInstance().setImg(Bitmap.createScaledBitmap(artwork, 100, 100, false));
        }
    }

    @Override
    public void trackPaused() {
        showPlaying(false);
    }

    @Override
    public void trackStopped() {
        showPlaying(false);
    }

    @Override
    public void trackEndedPlaying() {
        showPlaying(false);
    }

    @Override
    public void trackError(int what, int extra, String err) {
        // The button and the service's track index are reset even when the screen is closing. The
        // dialog is skipped then, because a callback can arrive after finish.
        showPlaying(false);
        MediaPlayerService service = MediaPlayerController.getInstance().getMediaPlayerService();
        if (service != null) {
            service.setTrackIndex(-1);
        }
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // The detail joins the three values with slashes: trackError(0, 0, "timeout") shows
        // "0/0/timeout", and a null message shows "null".
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(R.string.error)
                .setMessage(getString(R.string.music_play_error, what + "/" + extra + "/" + err))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public void trackUpdated(int trackIndex) {
    }

    @Override
    public void updateDuration(long duration) {
    }

    /**
     * A blank title shows the station name. Each changed title is added to the recently played
     * list and refreshes the picture of the show on air.
     */
    @Override
    public void updateMetadata(String title) {
        // A blank title shows the station name but is not recorded. Repeats of the last title
        // return early, so repeated metadata neither adds entries nor reloads the picture.
        String newTitle = CommonFunctions.removeExtraSpaces(title);
        boolean hasTitle = !newTitle.isEmpty();
        if (!hasTitle) {
            newTitle = stationName;
        }
        FeedAccount.getInstance().setCurrentTitle(stationName);
        if (newTitle.equals(lastTitle)) {
            return;
        }
        lastTitle = newTitle;
        nowPlayingTextView.setText(newTitle);
        if (hasTitle) {
            // Entries are keyed by the time the title arrived, which RecentlyPlayedActivity
            // receives with the titles.
            recentlyPlayedMap.put(System.currentTimeMillis(), newTitle);
        }
        // Unlike showSongImage, this also sets the media title, so the player controls show the
        // new title.
        MusicPlayerFunctions.updateSongImage(newTitle, this, true, albumImageView, stationBitmap, true, null, false);
    }
}

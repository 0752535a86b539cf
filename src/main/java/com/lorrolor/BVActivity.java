/*
 * Gives every screen that extends it a mini player panel. initMiniPlayer finds the sliding panel
 * and hides it; loadMiniPlayer fills in the station title, collapses the panel into view and, when
 * asked, starts MediaPlayerService on the chosen stream. The service's delegate callbacks then
 * keep the play/pause button in step with playback. The running service is reached through the
 * MediaPlayerController singleton, and this activity registers itself as delegate so the track
 * callbacks land here. Screens whose layout has no sliding_layout get no panel, and every method
 * then does nothing.
 */
package com.lorrolor;

import android.content.Intent;
import android.os.Build;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.radio.FeedAccount;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;

/**
 * Base of the app's screens. A screen laid out in view_with_mini_player gets the mini player: a
 * panel that plays the station chosen in the music FeedAccount through MediaPlayerService.
 */
public class BVActivity extends AppCompatActivity implements MediaPlayerService.MediaPlayerServiceDelegate {

    private SlidingUpPanelLayout miniPlayerLayout;
    private TextView miniPlayerTitle;
    private ImageButton miniPlayerButton;
    /**
     * Last station title shown, kept so updateMetadata can fall back to it when the stream sends
     * no title of its own.
     */
    private String miniPlayerStationName = "";

    public void initMiniPlayer() {
        miniPlayerLayout = findViewById(R.id.sliding_layout);
        // Layouts without the sliding panel stop here and leave the other view fields null; the
        // null checks in the other methods rely on that.
        if (miniPlayerLayout == null) {
            return;
        }
        miniPlayerTitle = findViewById(R.id.miniPlayerTitle);
        miniPlayerButton = findViewById(R.id.miniPlayerPlayPause);
        // A tap toggles playback only when the service is prepared and its player is open;
        // otherwise it starts the selected station afresh, the same as loadMiniPlayer(true,
        // false).
        miniPlayerButton.setOnClickListener(v -> {
            MediaPlayerService service = MediaPlayerController.getInstance().getMediaPlayerService();
            if (service != null && service.isPrepared() && service.isPlayerOpen()) {
                service.togglePlayPause();
                showPlaying(service.isPlaying());
            } else {
                loadMiniPlayer(true, false);
            }
        });
        // Starts hidden; loadMiniPlayer later collapses it into view.
        miniPlayerLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    /**
     * Shows the panel for the station at the music FeedAccount's player index. startSelected
     * plays that station; restore shows the player that is already open and follows its stream.
     */
    public void loadMiniPlayer(boolean startSelected, boolean restore) {
        // Set up lazily for screens that never called initMiniPlayer; a second null means the
        // layout has no panel at all.
        if (miniPlayerLayout == null) {
            initMiniPlayer();
        }
        if (miniPlayerLayout == null) {
            return;
        }

        // The index is read from com.lorrolor.music.FeedAccount, while the titles and streams come
        // from the radio FeedAccount imported above.
        int index = com.lorrolor.music.FeedAccount.getInstance().getSelectionIndexPlayer();
        String[] titles = FeedAccount.getInstance().getTitleArray();
        String[] streams = FeedAccount.getInstance().getStreamArray();
        // An index outside the titles keeps the name shown last; for example, index 5 with three
        // titles leaves the previous name in place.
        if (titles != null && index >= 0 && index < titles.length) {
            miniPlayerStationName = titles[index];
        }
        miniPlayerTitle.setText(miniPlayerStationName);
        miniPlayerLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        MediaPlayerService service = MediaPlayerController.getInstance().getMediaPlayerService();
        // Restoring re-attaches this activity as the service's delegate so callbacks reach the new
        // screen, and it shows the current state at once instead of waiting for the next callback.
        if (restore && service != null) {
            service.setDelegate(this);
            showPlaying(service.isPlaying());
        }

        // Playback starts only for an index inside the stream array; the controller gets this
        // activity as delegate and the title before the service is started.
        if (startSelected && streams != null && index >= 0 && index < streams.length) {
            MediaPlayerController.getInstance().setDelegate(this);
            MediaPlayerController.getInstance().setMediaText(miniPlayerStationName);

            Intent intent = new Intent(this, MediaPlayerService.class);
            intent.putExtra("url", streams[index]);
            intent.putExtra("metadata", true);
            intent.putExtra("notification_controls", true);
            // From Android O on, a service started in the background must be started as a
            // foreground service, so startForegroundService is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    public void unloadMiniPlayer() {
        if (miniPlayerLayout != null) {
            miniPlayerLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
    }

    /**
     * Also re-enables the button, which trackStartedLoading disables while a stream loads.
     */
    private void showPlaying(boolean playing) {
        if (miniPlayerButton != null) {
            miniPlayerButton.setEnabled(true);
            miniPlayerButton.setImageResource(playing ? R.drawable.btn_pause_radio : R.drawable.btn_play_radio);
        }
    }

    @Override
    public void trackStartedLoading() {
        if (miniPlayerButton != null) {
            miniPlayerButton.setEnabled(false);
        }
    }

    @Override
    public void trackStartedPlaying() {
        // Marks the player open, so the next button tap toggles playback instead of restarting the
        // stream.
        MediaPlayerService service = MediaPlayerController.getInstance().getMediaPlayerService();
        if (service != null) {
            service.setPlayerOpen(true);
        }
        showPlaying(true);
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
        showPlaying(false);
    }

    /**
     * Track index and duration changes are not shown in the mini player.
     */
    @Override
    public void trackUpdated(int trackIndex) {
    }

    @Override
    public void updateDuration(long duration) {
    }

    @Override
    public void updateMetadata(String title) {
        if (miniPlayerTitle != null) {
            // A null or empty stream title falls back to the station name; otherwise whitespace
            // runs are collapsed, so "  Song \n Title " shows as "Song Title".
            miniPlayerTitle.setText(title == null || title.isEmpty() ? miniPlayerStationName : CommonFunctions.removeExtraSpaces(title));
        }
    }
}

/*
 * Exposes radio stations to media browser clients and plays them through one MediaPlayer
 * controlled by a MediaSession. onLoadChildren lists either the single standalone station or the
 * helper's radio list, depending on the tabs in the saved blogs.xml. SessionCallback turns play,
 * pause, stop, skip and search requests into calls to play, which resets the player, prepares the
 * stream asynchronously and publishes the station as current through MediaBrowserUtils. The
 * prepared listener starts the audio and reports playing. Every path that changes or abandons the
 * stream first cancels the RadioMediaHelper metadata task, so only the task for the current stream
 * runs.
 */
package com.lorrolor.auto;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.service.media.MediaBrowserService;
import android.util.Log;

import com.lorrolor.RetrieveBlogsXML;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AutoMediaService extends MediaBrowserService {
    private static final String TAG = "AutoMediaService";
    private static final String ROOT_ID = "root";
    /**
     * Media id of the one item listed for a single-station app.
     */
    private static final String STANDALONE_MEDIA_ID = "radio";

    public interface MediaSessionNavigationDelegate {
        MediaMetadata getNextTrack(MediaMetadata current, Context c, MediaSession session, MediaPlayer mediaPlayer, String streamUrl);

        MediaMetadata getPreviousTrack(MediaMetadata current, Context c, MediaSession session, MediaPlayer mediaPlayer, String streamUrl);
    }

    private MediaSession mSession;
    private MediaPlayer mMediaPlayer;
    private RadioMediaHelper mHelper;
    private MediaSessionNavigationDelegate mNavigationDelegate;
    /**
     * Whether the current station came from the radio list; it picks the allowed actions in
     * setPlaybackState and is reused when resuming or skipping.
     */
    private boolean mIsRadioListStation;
    /**
     * True only between the prepared callback and the next reset, so onPlay can tell whether start
     * can resume playback or the stream must be prepared again.
     */
    private boolean mPrepared;
    /**
     * Mirrors the last state published to the session, so onPlay can ignore a request while
     * already playing or buffering.
     */
    private int mState = PlaybackState.STATE_NONE;

    @Override
    public void onCreate() {
        super.onCreate();
        mHelper = new RadioMediaHelper(this);
        // RadioMediaHelper also serves as the navigation delegate for skip requests.
        mNavigationDelegate = mHelper;

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // Playback starts here rather than in play, because prepareAsync returns before the stream
        // is ready.
        mMediaPlayer.setOnPreparedListener(mp -> {
            mPrepared = true;
            mp.start();
            setPlaybackState(PlaybackState.STATE_PLAYING);
        });
        mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.e(TAG, "MediaPlayer error " + what + ", " + extra);
            onPlaybackError();
            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener.
            return true;
        });

        mSession = new MediaSession(this, TAG);
        mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setCallback(new SessionCallback());
        // The initial state advertises the play actions, so a client can start playback before
        // anything has been chosen.
        mSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY_FROM_SEARCH)
                .setState(PlaybackState.STATE_NONE, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0f)
                .build());
        setSessionToken(mSession.getSessionToken());
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowser.MediaItem>> result) {
        // Only the root has children; any other id gets an empty list.
        if (!ROOT_ID.equals(parentId)) {
            result.sendResult(new ArrayList<>());
            return;
        }
        if (isSingleStationApp()) {
            List<MediaBrowser.MediaItem> items = new ArrayList<>();
            MediaMetadata station = mHelper.getStandaloneRadioStation();
            if (station != null) {
                // The item's URI is the stream URL, which the station metadata keeps under
                // METADATA_KEY_MEDIA_ID.
                MediaDescription description = new MediaDescription.Builder()
                        .setMediaId(STANDALONE_MEDIA_ID)
                        .setTitle(station.getString(MediaMetadata.METADATA_KEY_TITLE))
                        .setIconBitmap(station.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON))
                        .setMediaUri(Uri.parse(station.getString(MediaMetadata.METADATA_KEY_MEDIA_ID)))
                        .build();
                items.add(new MediaBrowser.MediaItem(description, MediaBrowser.MediaItem.FLAG_PLAYABLE));
            }
            result.sendResult(items);
        } else {
            mHelper.loadRadioList(getResources(), result);
        }
    }

    @Override
    public void onDestroy() {
        // The metadata task is stopped and the shared current station cleared before the player
        // and session are released.
        RadioMediaHelper.CancelMetadataRetrieverTask();
        MediaBrowserUtils.SetCurrentMedia(null);
        mMediaPlayer.release();
        mSession.release();
        super.onDestroy();
    }

    private class SessionCallback extends MediaSession.Callback {
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            if (mediaId == null) return;
            if (mHelper.isStandaloneRadioStation(mediaId)) {
                play(mHelper.getStandaloneRadioStation(), false);
            } else if (mHelper.isRadioListStation(mediaId)) {
                withRadioList(() -> play(mHelper.getRadioListStation(mediaId), true));
            } else {
                // An id the helper accepts as neither kind of station ends in the error state.
                onPlaybackError();
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            if (isSingleStationApp()) {
                play(mHelper.getStandaloneRadioStation(), false);
                return;
            }
            // The query is lower-cased with a fixed locale so matching does not depend on the
            // device language; single-station apps ignore the query.
            final String search = query == null ? "" : query.toLowerCase(Locale.ENGLISH);
            withRadioList(() -> play(mHelper.performSearch(search), true));
        }

        @Override
        public void onPlay() {
            MediaMetadata current = MediaBrowserUtils.GetCurrentMedia();
            if (current != null) {
                if (mState == PlaybackState.STATE_PLAYING || mState == PlaybackState.STATE_BUFFERING) return;
                // A prepared player resumes in place and restarts the metadata task that onPause
                // cancelled. Otherwise the current station, for example one paused before it
                // finished preparing, is prepared again from the start.
                if (mPrepared) {
                    mMediaPlayer.start();
                    mSession.setActive(true);
                    setPlaybackState(PlaybackState.STATE_PLAYING);
                    RadioMediaHelper.StartMetadataRetrieverTask(getStreamUrl(current), mSession, AutoMediaService.this);
                } else {
                    play(current, mIsRadioListStation);
                }
            } else if (isSingleStationApp()) {
                play(mHelper.getStandaloneRadioStation(), false);
            } else {
                mHelper.loadRadioList(getResources(), list -> {
                    if (list.isEmpty()) {
                        onPlaybackError();
                        return;
                    }
                    // With nothing current, a list app plays the station at the index that
                    // findIndexOfLastStationPlayed returns.
                    int index = mHelper.findIndexOfLastStationPlayed();
                    play(mHelper.getRadioListStation(list.get(index).getDescription().getMediaId()), true);
                });
            }
        }

        @Override
        public void onPause() {
            if (MediaBrowserUtils.GetCurrentMedia() == null) return;
            RadioMediaHelper.CancelMetadataRetrieverTask();
            // Before preparation finishes, reset abandons the pending prepare so the stream cannot
            // start after the pause; the station stays current, and onPlay prepares it anew.
            if (mPrepared) {
                if (mMediaPlayer.isPlaying()) mMediaPlayer.pause();
            } else {
                mMediaPlayer.reset();
            }
            setPlaybackState(PlaybackState.STATE_PAUSED);
        }

        @Override
        public void onStop() {
            RadioMediaHelper.CancelMetadataRetrieverTask();
            mMediaPlayer.reset();
            mPrepared = false;
            // Clearing the current station makes a later onPlay choose a station as it does on a
            // first start.
            MediaBrowserUtils.SetCurrentMedia(null);
            setPlaybackState(PlaybackState.STATE_STOPPED);
            mSession.setActive(false);
        }

        @Override
        public void onSkipToNext() {
            MediaMetadata current = MediaBrowserUtils.GetCurrentMedia();
            if (current == null) return;
            skipTo(current, mNavigationDelegate.getNextTrack(current, AutoMediaService.this, mSession, mMediaPlayer, getStreamUrl(current)));
        }

        @Override
        public void onSkipToPrevious() {
            MediaMetadata current = MediaBrowserUtils.GetCurrentMedia();
            if (current == null) return;
            skipTo(current, mNavigationDelegate.getPreviousTrack(current, AutoMediaService.this, mSession, mMediaPlayer, getStreamUrl(current)));
        }
    }

    private void skipTo(MediaMetadata current, MediaMetadata station) {
        // A null station, or the same object as the current one, leaves playback unchanged.
        if (station != null && station != current) {
            play(station, mIsRadioListStation);
        }
    }

    private void play(MediaMetadata metadata, boolean isRadioListStation) {
        if (metadata == null) {
            onPlaybackError();
            return;
        }
        RadioMediaHelper.CancelMetadataRetrieverTask();
        // The flag is set before any setPlaybackState call below, so error and buffering states
        // also get the matching allowed actions.
        mIsRadioListStation = isRadioListStation;
        String streamUrl = getStreamUrl(metadata);
        mPrepared = false;
        // reset returns the player to the idle state, the only state in which setDataSource is
        // accepted.
        mMediaPlayer.reset();
        try {
            mMediaPlayer.setDataSource(streamUrl);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Cannot play " + streamUrl, e);
            onPlaybackError();
            return;
        }
        // The current media and session metadata change only after prepareAsync was accepted; a
        // failure before that point clears the current station through onPlaybackError instead.
        MediaBrowserUtils.SetCurrentMedia(metadata);
        mSession.setMetadata(metadata);
        mSession.setActive(true);
        setPlaybackState(PlaybackState.STATE_BUFFERING);
        RadioMediaHelper.saveCurrentStation(this, metadata);
        // The metadata task starts for the new stream only after the previous task was cancelled
        // above.
        RadioMediaHelper.StartMetadataRetrieverTask(streamUrl, mSession, this);
    }

    private void onPlaybackError() {
        RadioMediaHelper.CancelMetadataRetrieverTask();
        mMediaPlayer.reset();
        mPrepared = false;
        // The current station is cleared, so the next onPlay picks a station afresh rather than
        // resuming.
        MediaBrowserUtils.SetCurrentMedia(null);
        setPlaybackState(PlaybackState.STATE_ERROR);
    }

    private void setPlaybackState(int state) {
        mState = state;
        long actions = mIsRadioListStation ? mHelper.getRadioListAllowedPlaybackActions()
                : mHelper.getStandaloneRadioAllowedPlaybackActions();
        // Position is always reported as unknown; speed is 1 while playing and 0 in every other
        // state.
        mSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(actions)
                .setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, state == PlaybackState.STATE_PLAYING ? 1f : 0f)
                .build());
    }

    private static String getStreamUrl(MediaMetadata metadata) {
        return metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID);
    }

    // Runs the action once the radio list is loaded; performSearch("") answers null until then.
    private void withRadioList(Runnable action) {
        if (mHelper.performSearch("") != null) {
            action.run();
        } else {
            mHelper.loadRadioList(getResources(), list -> action.run());
        }
    }

    // A single-station app has a "radio" tab and no radiolist/radiogrid tab in the cached Blogs XML.
    private boolean isSingleStationApp() {
        File file = new File(getFilesDir(), "blogs.xml");
        // A missing blogs.xml means list mode.
        if (!file.exists()) return false;
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            List<Map<String, String>> tabs = RetrieveBlogsXML.parseTabs(new String(out.toByteArray(), StandardCharsets.UTF_8));
            if (tabs == null) return false;
            boolean hasRadio = false;
            boolean hasRadioList = false;
            for (Map<String, String> tab : tabs) {
                String type = tab.get("type");
                if ("radio".equalsIgnoreCase(type)) {
                    hasRadio = true;
                } else if ("radiolist".equalsIgnoreCase(type) || "radiogrid".equalsIgnoreCase(type)) {
                    hasRadioList = true;
                }
            }
            // Example: tabs radio and news give true, while radio plus radiogrid, or no radio tab
            // at all, give false. A read or parse error also gives false, since parseTabs then
            // returns an empty list.
            return hasRadio && !hasRadioList;
        } catch (Exception e) {
            Log.e(TAG, "Cannot read blogs.xml", e);
            return false;
        }
    }
}

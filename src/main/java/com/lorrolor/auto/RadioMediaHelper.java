package com.lorrolor.auto;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.service.media.MediaBrowserService;
import android.util.Log;

import com.lorrolor.CommonFunctions;
import com.lorrolor.R;
import com.lorrolor.RetrieveFeedTask;
import com.lorrolor.music.MetadataRetriever;
import com.lorrolor.music.MusicPlayerFunctions;
import com.lorrolor.networking.models.RadioStation;
import com.lorrolor.networking.models.RetrieveFeedResponse;
import com.lorrolor.util.extenstion.ParseRetrieveFeedResponseKt;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class RadioMediaHelper implements AutoMediaService.MediaSessionNavigationDelegate{
    private static final String STANDALONE_RADIO_STATION_ID = "radio";
    private static final String RADIO_LIST_ID_CANARY = "RADIO_LIST";
    private static final String METADATA_KEY_IS_RADIO_MEDIA = "is_radio";
    private static final int METADATA_INTERVAL = 1000; // update interval for "now playing" info, in ms

    private static Timer MetadataTimer;
    private final MediaBrowserService mService;
    private List<MediaMetadata> mRadioStations = null;

    public RadioMediaHelper(MediaBrowserService service) {
        mService = service;
    }

    public boolean isRadioListStation(String mediaId) {
        return mediaId.startsWith(RADIO_LIST_ID_CANARY);
    }

    public boolean isStandaloneRadioStation(String mediaId) {
        return mediaId.equals(STANDALONE_RADIO_STATION_ID);
    }

    public MediaMetadata getRadioListStation(String mediaId) {
        String streamUrl = mediaId.substring(RADIO_LIST_ID_CANARY.length());
        for (MediaMetadata station : mRadioStations) {
            if (station.getDescription().getMediaId() != null
                    && station.getDescription().getMediaId().equals(streamUrl)) {
                return station;
            }
        }
        return null;
    }

    public MediaMetadata getStandaloneRadioStation() {
        // check if they are sponsoring a specific radio station
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
        String streamUrl = prefs.getString("OWNER_AUDIOSTREAM", mService.getString(R.string.listenlive));
        if (streamUrl.equalsIgnoreCase("")) return null;

        String streamName = prefs.getString("OWNER_AUDIOSTREAMNAME", mService.getString(R.string.listenlivetitle));
        Bitmap icon = null;
        if (mService.getFileStreamPath("radio_photo.jpg").exists()) {
            try (FileInputStream in = mService.openFileInput("radio_photo.jpg")) {
                icon = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return new MediaMetadata.Builder()
                .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, icon)
                .putString(MediaMetadata.METADATA_KEY_TITLE, streamName)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "")
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, streamUrl)
                .putString(METADATA_KEY_IS_RADIO_MEDIA, "true")
                .build();
    }

    public static void saveCurrentStation(Context c, MediaMetadata metadata) {
        if(metadata == null) return;
        if (metadata.containsKey(METADATA_KEY_IS_RADIO_MEDIA)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putString("LAST_PLAYED_RADIO_STATION_URL", metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID));
            prefsEdit.apply();
        }
    }

    public void loadRadioList(Resources res, final MediaBrowserService.Result<List<MediaBrowser.MediaItem>> result) {
        result.detach();
        loadRadioList(res, new OnRadioListLoadListener() {
            @Override
            public void onRadioListLoad(List<MediaBrowser.MediaItem> list) {
                result.sendResult(list);
            }
        });
    }

    public interface OnRadioListLoadListener {
        void onRadioListLoad(List<MediaBrowser.MediaItem> list);
    }

    public void loadRadioList(Resources res, final OnRadioListLoadListener callback) {
        String url = res.getString(R.string.url_getRadioList)
                .replace("USERID", res.getString(R.string.userid))
                .replace("USERNAME", res.getString(R.string.username));
        RetrieveFeedTask task = new RetrieveFeedTask(result -> {
            try {
                RetrieveFeedResponse response = ParseRetrieveFeedResponseKt.parseRetrieveFeedResponse(result);
                mRadioStations = new ArrayList<>();
                List<MediaBrowser.MediaItem> mediaItems = new ArrayList<>();
                for (int i = 0; i < response.getRadioList().size(); i++) {
                    RadioStation station = response.getRadioList().get(i);

                    MediaDescription description = new MediaDescription.Builder()
                            .setTitle(station.getName())
                            .setIconUri(Uri.parse(station.getRadioImageUrl()))
                            .setMediaId(RADIO_LIST_ID_CANARY + station.getStreamUrl())
                            .setMediaUri(Uri.parse(station.getStreamUrl()))
                            .build();
                    MediaMetadata tempMeta = new MediaMetadata.Builder()
                            .putText(MediaMetadata.METADATA_KEY_TITLE, description.getTitle())
                            .putText(MediaMetadata.METADATA_KEY_ARTIST, "")
                            .putText(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, description.getIconUri() != null ? description.getIconUri().toString() : "")
                            .putText(MediaMetadata.METADATA_KEY_MEDIA_ID, station.getStreamUrl())
                            .putString(METADATA_KEY_IS_RADIO_MEDIA, "true")
                            .build();
                    mRadioStations.add(tempMeta);
                    mediaItems.add(
                            new MediaBrowser.MediaItem(description, MediaBrowser.MediaItem.FLAG_PLAYABLE)
                    );
                }
                callback.onRadioListLoad(mediaItems);
            } catch (Exception e) {
                e.printStackTrace();
                // The car waits for an answer: a list that cannot be read gives it no stations.
                if (mRadioStations == null) mRadioStations = new ArrayList<>();
                callback.onRadioListLoad(new ArrayList<>());
            }
        }, null, "", "", "radiolist.json");
        task.execute(url);
    }

    public MediaMetadata performSearch(String query) {
        if (mRadioStations != null) {
            for (MediaMetadata item : mRadioStations) {
                if (item.getDescription().getTitle() != null
                        && item.getDescription().getTitle().toString().toLowerCase(Locale.ENGLISH).contains(query)) {
                    return item;
                }
            }
            if ((query.contains("radio") || query.isEmpty()) && mRadioStations.size() > 0) {
                return mRadioStations.get(0);
            }
        }
        return null;
    }

    @Override
    public MediaMetadata getNextTrack(MediaMetadata current, Context c, MediaSession session, MediaPlayer mediaPlayer, String streamUrl) {
        if (mRadioStations != null && current != null) {
            int index = mRadioStations.indexOf(current);

            if (index == -1) { // couldn't find the index via metadata.equals. Let's try via MEDIA_ID
                index = findIndexByMediaId(current);
            }

            if (index != -1) {
                current = mRadioStations.get((index + 1) % mRadioStations.size());
            }
        }
        return current;
    }

    @Override
    public MediaMetadata getPreviousTrack(MediaMetadata current, Context c, MediaSession session, MediaPlayer mediaPlayer, String streamUrl) {
        if (mRadioStations == null) return current;
        int index = mRadioStations.indexOf(current);

        if (index == -1) { // couldn't find the index via metadata.equals. Let's try via MEDIA_ID
            index = findIndexByMediaId(current);
        }

        if (index == 0) {
            current = mRadioStations.get(mRadioStations.size() - 1);
        } else if (index != -1) {
            current = mRadioStations.get(index - 1);
        }
        return current;
    }

    private int findIndexByMediaId(MediaMetadata current) {
        int returnValue = -1;
        for (int i = 0; i < mRadioStations.size(); i++) {
            if (mRadioStations.get(i).getText(MediaMetadata.METADATA_KEY_MEDIA_ID).toString().equalsIgnoreCase(current.getText(MediaMetadata.METADATA_KEY_MEDIA_ID).toString())) {
                returnValue = i;
                break;
            }
        }
        return returnValue;
    }

    public int findIndexOfLastStationPlayed() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
        String streamUrl = prefs.getString("LAST_PLAYED_RADIO_STATION_URL", "");
        if (streamUrl.equalsIgnoreCase("")) return 0;

        for (int i = 0; i < mRadioStations.size(); i++) {
            if (mRadioStations.get(i).getText(MediaMetadata.METADATA_KEY_MEDIA_ID).toString().equalsIgnoreCase(streamUrl)) {
                return i;
            }
        }
        return 0;
    }

    public long getRadioListAllowedPlaybackActions() {
        return PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackState.ACTION_PLAY_PAUSE
                | PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                | PlaybackState.ACTION_PLAY;
    }

    public long getStandaloneRadioAllowedPlaybackActions() {
        return PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackState.ACTION_PLAY_PAUSE
                | PlaybackState.ACTION_PLAY;
    }

    public static boolean IsRadioMetadata(MediaMetadata metadata) {
        return metadata.containsKey(METADATA_KEY_IS_RADIO_MEDIA);
    }

    public static void CancelMetadataRetrieverTask() {
        if (MetadataTimer != null) {
            MetadataTimer.cancel();
            MetadataTimer = null;
        }
    }

    public static void StartMetadataRetrieverTask(String url, MediaSession session, Context c) {
        CancelMetadataRetrieverTask();

        Log.d("RadioMediaHelper", "scheduling metadata retriever task...");
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
            boolean bUpdateSongImage = preferences.getString("UPDATE_SONG_IMAGE", "").equalsIgnoreCase("Y");
            RadioMediaHelper.MetadataUpdaterTask task = new RadioMediaHelper.MetadataUpdaterTask(url, session, bUpdateSongImage);
            MetadataTimer = new Timer();
            // schedule new task to run every METADATA_INTERVAL ms
            MetadataTimer.schedule(task, 10L, METADATA_INTERVAL);
        } catch (MalformedURLException e) {
            Log.e("RadioMediaHelper", "error making metadata updater task: ", e);
        }
    }

    public static class MetadataUpdaterTask extends TimerTask {
        private final WeakReference<MediaSession> mSessionRef;
        private final MetadataRetriever mRetriever;
        private final boolean bUpdateSongImage;
        private String previousTitle;

        public MetadataUpdaterTask(String streamUrl, MediaSession session, boolean updateSongImage) throws MalformedURLException {
            mSessionRef = new WeakReference<>(session);
            mRetriever = new MetadataRetriever();
            mRetriever.setStreamUrl(new URL(streamUrl));
            bUpdateSongImage = updateSongImage;
            previousTitle = "Initial Title Set To Force A Change";
        }

        @Override
        public void run() {
            MediaSession session = mSessionRef.get();
            if (session == null) {
                CancelMetadataRetrieverTask();
                return;
            }
            try {
                mRetriever.refreshMeta();
                final String newTitle = CommonFunctions.removeExtraSpaces(mRetriever.getStreamTitle());
                boolean hasChanged = !previousTitle.equalsIgnoreCase(newTitle);
                previousTitle = newTitle;
                // Stop, error and destroy clear the current media while a poll may still run.
                MediaMetadata current = MediaBrowserUtils.GetCurrentMedia();
                if (!hasChanged || current == null) return;
                if (!bUpdateSongImage || mRetriever.getStreamTitle().equalsIgnoreCase("")) {
                    session.setMetadata(new MediaMetadata.Builder(current)
                            .putText(MediaMetadata.METADATA_KEY_ARTIST, current.getDescription().getTitle())
                            .putString(MediaMetadata.METADATA_KEY_TITLE, newTitle)
                            .build());
                } else {
                    session.setMetadata(new MediaMetadata.Builder(current)
                            .putText(MediaMetadata.METADATA_KEY_ARTIST, current.getDescription().getTitle())
                            .putString(MediaMetadata.METADATA_KEY_TITLE, newTitle)
                            .build());
                    MusicPlayerFunctions.updateSongImage(newTitle, null, true,
                            null, null, false, session, false);
                }
            } catch (IOException e) {
                Log.e("RadioMediaHelper", "Error retrieving stream metadata: ", e);
            }
        }
    }
}

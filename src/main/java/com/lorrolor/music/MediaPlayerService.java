package com.lorrolor.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.lorrolor.CommonFunctions;
import com.lorrolor.R;
import com.lorrolor.radio.RadioFragment;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Plays one stream or episode at a time through android.media.MediaPlayer. Started with the
 * extras "url", "metadata" (poll the stream's ICY title) and "notification_controls" (a play/pause
 * action in the notification). It runs in the foreground with notification RadioFragment.NOTIFICATION_ID
 * and reports to the delegate that MediaPlayerController held when it was started (or that
 * setDelegate gave since), always on the main thread.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    public interface MediaPlayerServiceDelegate {
        void trackStartedLoading();

        void trackStartedPlaying();

        void trackPaused();

        void trackStopped();

        void trackEndedPlaying();

        void trackError(int what, int extra, String err);

        void trackUpdated(int trackIndex);

        void updateDuration(long duration);

        void updateMetadata(String title);
    }

    private static final String TAG = "MediaPlayerService";
    private static final String CHANNEL_ID = "playback";
    private static final String ACTION_TOGGLE = "com.lorrolor.music.action.TOGGLE";
    private static final long METADATA_INTERVAL_SECONDS = 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private MediaPlayerServiceDelegate delegate;
    private boolean prepared = false;
    private boolean playerOpen = false;
    private volatile boolean foreground = false;
    private boolean metadataEnabled = false;
    private boolean notificationControls = false;
    private int trackIndex = -1;
    private String streamUrl;
    private ScheduledExecutorService metadataExecutor;

    @Override
    public void onCreate() {
        super.onCreate();
        MediaPlayerController.getInstance().setMediaPlayerService(this);
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MediaPlayerController.getInstance().setMediaPlayerService(this);
        if (intent != null && ACTION_TOGGLE.equals(intent.getAction())) {
            togglePlayPause();
            return START_NOT_STICKY;
        }

        // A service started with startForegroundService must call startForeground promptly.
        goForeground();

        if (intent == null) {
            return START_NOT_STICKY;
        }
        MediaPlayerServiceDelegate previous = delegate;
        delegate = MediaPlayerController.getInstance().getDelegate();
        // The screen that owned the stream being replaced shows it as stopped.
        if (previous != null && previous != delegate && mediaPlayer != null) {
            mainHandler.post(previous::trackStopped);
        }
        notificationControls = intent.getBooleanExtra("notification_controls", false);
        String url = intent.getStringExtra("url");
        if (url == null || url.trim().isEmpty()) {
            Log.w(TAG, "No url to play");
            return START_NOT_STICKY;
        }
        play(url, intent.getBooleanExtra("metadata", false));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopMetadataPolling();
        releasePlayer();
        prepared = false;
        leaveForeground(true);
        if (MediaPlayerController.getInstance().getMediaPlayerService() == this) {
            MediaPlayerController.getInstance().setMediaPlayerService(null);
        }
        super.onDestroy();
    }

    private void play(String url, boolean metadata) {
        stopMetadataPolling();
        releasePlayer();
        prepared = false;
        streamUrl = url;
        metadataEnabled = metadata;
        Log.i(TAG, "Play: " + url);
        notifyDelegate(MediaPlayerServiceDelegate::trackStartedLoading);

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
        } catch (Exception e) {
            Log.w(TAG, "Could not set audio attributes", e);
        }
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not open " + url, e);
            releasePlayer();
            leaveForeground(true);
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            notifyDelegate(d -> d.trackError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0, message));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        prepared = true;
        mp.start();
        goForeground();
        final long duration = mp.getDuration();
        final int index = trackIndex;
        notifyDelegate(d -> {
            d.updateDuration(duration);
            d.trackUpdated(index);
            d.trackStartedPlaying();
        });
        if (metadataEnabled) {
            startMetadataPolling();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "MediaPlayer error " + what + "/" + extra);
        stopMetadataPolling();
        releasePlayer();
        prepared = false;
        leaveForeground(true);
        final String message = describeError(what, extra);
        notifyDelegate(d -> d.trackError(what, extra, message));
        // Handled here, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.i(TAG, "Playback completed");
        stopMetadataPolling();
        leaveForeground(true);
        notifyDelegate(MediaPlayerServiceDelegate::trackEndedPlaying);
    }

    public boolean isPrepared() {
        return prepared && mediaPlayer != null;
    }

    public boolean isPlaying() {
        if (!isPrepared()) {
            return false;
        }
        try {
            return mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public boolean isPlayerOpen() {
        return playerOpen;
    }

    public void setPlayerOpen(boolean playerOpen) {
        this.playerOpen = playerOpen;
    }

    public boolean isCurrentDelegate(MediaPlayerServiceDelegate candidate) {
        return candidate != null && delegate == candidate;
    }

    /**
     * Hands the running stream's events, titles included, to a screen that shows it again
     * (recreated or restored).
     */
    public void setDelegate(MediaPlayerServiceDelegate delegate) {
        this.delegate = delegate;
        MediaPlayerController.getInstance().setDelegate(delegate);
    }

    /**
     * Pauses a playing track or resumes a paused one. Does nothing before the track is prepared.
     */
    public void togglePlayPause() {
        if (!isPrepared()) {
            return;
        }
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                stopMetadataPolling();
                leaveForeground(false);
                if (notificationControls) {
                    // The detached notification now offers Play.
                    showNotification();
                }
                notifyDelegate(MediaPlayerServiceDelegate::trackPaused);
            } else {
                mediaPlayer.start();
                goForeground();
                notifyDelegate(MediaPlayerServiceDelegate::trackStartedPlaying);
                if (metadataEnabled) {
                    startMetadataPolling();
                }
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "togglePlayPause in a wrong state", e);
        }
    }

    /**
     * Stops and releases the current track.
     */
    public void reset() {
        stopMetadataPolling();
        if (mediaPlayer != null) {
            try {
                if (prepared) {
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "stop in a wrong state", e);
            }
        }
        releasePlayer();
        prepared = false;
        leaveForeground(true);
        notifyDelegate(MediaPlayerServiceDelegate::trackStopped);
    }

    public int getCurrentPosition() {
        if (!isPrepared()) {
            return 0;
        }
        try {
            return mediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    /**
     * Redraws the notification with MediaPlayerController's text, title and image while the
     * service is in the foreground.
     */
    void updateNotification() {
        if (foreground) {
            showNotification();
        }
    }

    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(RadioFragment.NOTIFICATION_ID, buildNotification());
        }
    }

    private void goForeground() {
        try {
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0;
            ServiceCompat.startForeground(this, RadioFragment.NOTIFICATION_ID, buildNotification(), type);
            foreground = true;
        } catch (Exception e) {
            Log.e(TAG, "Could not enter the foreground", e);
        }
    }

    /**
     * A paused track keeps its notification (detached) so it can be resumed from there.
     */
    private void leaveForeground(boolean removeNotification) {
        if (!foreground) {
            return;
        }
        ServiceCompat.stopForeground(this, removeNotification ? ServiceCompat.STOP_FOREGROUND_REMOVE : ServiceCompat.STOP_FOREGROUND_DETACH);
        foreground = false;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        getString(R.string.notification_channel_playback), NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(channel);
            }
        }
    }

    private Notification buildNotification() {
        MediaPlayerController controller = MediaPlayerController.getInstance();
        String text = controller.getMediaText();
        String title = controller.getMediaTitle();
        if (text == null || text.isEmpty()) {
            text = getApplicationInfo().loadLabel(getPackageManager()).toString();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(text)
                .setContentText(title)
                .setOngoing(isPlaying())
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (controller.getImg() != null) {
            builder.setLargeIcon(controller.getImg());
        }

        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        if (notificationControls) {
            Intent toggle = new Intent(this, MediaPlayerService.class).setAction(ACTION_TOGGLE);
            PendingIntent togglePending = PendingIntent.getService(this, 1, toggle,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (isPlaying()) {
                builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.notification_pause), togglePending);
            } else {
                builder.addAction(android.R.drawable.ic_media_play, getString(R.string.notification_play), togglePending);
            }
        }
        return builder.build();
    }

    /**
     * Polls the stream's ICY title every METADATA_INTERVAL_SECONDS on a background thread and
     * posts each changed title to the current delegate, and a non-blank one to the notification.
     * The first result is always posted, even "".
     */
    private void startMetadataPolling() {
        stopMetadataPolling();
        final URL url;
        try {
            url = new URL(streamUrl);
        } catch (Exception e) {
            Log.e(TAG, "Bad stream url for metadata: " + streamUrl, e);
            return;
        }
        final MetadataRetriever retriever = new MetadataRetriever();
        retriever.setStreamUrl(url);
        // A daemon thread, so a poll still waiting on the network never keeps the process alive.
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "MetadataPoller");
            thread.setDaemon(true);
            return thread;
        });
        final String[] lastTitle = {null};
        metadataExecutor = executor;
        executor.scheduleWithFixedDelay(() -> {
            try {
                retriever.refreshMeta();
            } catch (IOException e) {
                Log.w(TAG, "Error retrieving stream metadata: " + e.getMessage());
                return;
            }
            String title = CommonFunctions.removeExtraSpaces(retriever.getStreamTitle());
            if (title == null || title.equals(lastTitle[0])) {
                return;
            }
            lastTitle[0] = title;
            mainHandler.post(() -> {
                // A stopped or replaced poller no longer reports.
                if (metadataExecutor == executor) {
                    if (!title.isEmpty()) {
                        MediaPlayerController.getInstance().setMediaTitle(title);
                    }
                    if (delegate != null) {
                        delegate.updateMetadata(title);
                    }
                }
            });
        }, 0, METADATA_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    private void stopMetadataPolling() {
        if (metadataExecutor != null) {
            metadataExecutor.shutdownNow();
            metadataExecutor = null;
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                Log.w(TAG, "release failed", e);
            }
            mediaPlayer = null;
        }
    }

    /**
     * Calls the delegate that was current when the event happened, on the main thread.
     */
    private void notifyDelegate(Consumer<MediaPlayerServiceDelegate> call) {
        final MediaPlayerServiceDelegate target = delegate;
        if (target == null) {
            return;
        }
        mainHandler.post(() -> call.accept(target));
    }

    private static String describeError(int what, int extra) {
        String whatStr;
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                whatStr = "Server died";
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            default:
                whatStr = "Unknown error";
                break;
        }
        String extraStr;
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                extraStr = "I/O error";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                extraStr = "Malformed media";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                extraStr = "Unsupported media";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                extraStr = "Timed out";
                break;
            default:
                extraStr = "";
                break;
        }
        return extraStr.isEmpty() ? whatStr : whatStr + ": " + extraStr;
    }
}

package com.lorrolor.music;

import android.graphics.Bitmap;

/**
 * Process-wide link between the screens and the running MediaPlayerService. Screens register
 * themselves as the delegate before starting the service, which adopts it on each start. The
 * text, title and image are what the service's notification shows.
 */
public class MediaPlayerController {

    private static final MediaPlayerController ourInstance = new MediaPlayerController();

    private volatile MediaPlayerService mediaPlayerService;
    private volatile MediaPlayerService.MediaPlayerServiceDelegate delegate;
    private volatile String mediaText = "";
    private volatile String mediaTitle = "";
    private volatile Bitmap img;

    public static MediaPlayerController getInstance() {
        return ourInstance;
    }

    private MediaPlayerController() {
    }

    public MediaPlayerService getMediaPlayerService() {
        return mediaPlayerService;
    }

    public void setMediaPlayerService(MediaPlayerService mediaPlayerService) {
        this.mediaPlayerService = mediaPlayerService;
    }

    public MediaPlayerService.MediaPlayerServiceDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(MediaPlayerService.MediaPlayerServiceDelegate delegate) {
        this.delegate = delegate;
    }

    public String getMediaText() {
        return mediaText;
    }

    public void setMediaText(String mediaText) {
        this.mediaText = mediaText;
        refreshNotification();
    }

    public String getMediaTitle() {
        return mediaTitle;
    }

    public void setMediaTitle(String mediaTitle) {
        this.mediaTitle = mediaTitle;
        refreshNotification();
    }

    public Bitmap getImg() {
        return img;
    }

    public void setImg(Bitmap img) {
        this.img = img;
        refreshNotification();
    }

    private void refreshNotification() {
        MediaPlayerService service = mediaPlayerService;
        if (service != null) {
            service.updateNotification();
        }
    }
}

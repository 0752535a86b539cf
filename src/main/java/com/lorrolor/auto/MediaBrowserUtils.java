package com.lorrolor.auto;

import android.media.MediaMetadata;

public class MediaBrowserUtils {
    private static volatile MediaMetadata CurrentMedia;

    // The station AutoMediaService is playing (or has paused), null when nothing plays.
    public static MediaMetadata GetCurrentMedia() {
        return CurrentMedia;
    }

    static void SetCurrentMedia(MediaMetadata metadata) {
        CurrentMedia = metadata;
    }
}

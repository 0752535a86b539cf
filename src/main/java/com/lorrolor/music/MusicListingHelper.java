/*
 * Returns a type name for a feed audiosource code in one comparison, so any code but one yields
 * the default.
 */
package com.lorrolor.music;

/**
 * Maps the feed's audiosource codes to the music type names MusicGridActivity receives.
 */
public class MusicListingHelper {

    private MusicListingHelper() {
    }

    /**
     * "1" is a podcast feed (see ControlValues); every other code is treated as plain music.
     */
    public static String TranslateAudioSourceToString(String audioSource) {
        // Trimming lets " 1 " match too; a null code skips the comparison and falls through to
        // music.
        if (audioSource != null && audioSource.trim().equals("1")) {
            return "podcast";
        }
        return "music";
    }
}

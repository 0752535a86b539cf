package com.lorrolor.music

import java.io.Serializable

/**
 * Implements Serializable, so both fields must stay serializable types.
 */
data class RecentlyPlayedModel(
    /** The title of the song or channel. */
    var strTitle: String,
    /** url or filepath to the displayed artwork */
    var artworkURL: String
) : Serializable

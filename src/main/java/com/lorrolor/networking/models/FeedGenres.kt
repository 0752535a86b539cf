/*
 * Holds one genre record that Gson fills from the JSON keys genreid, genre and orderid.
 */
package com.lorrolor.networking.models

import com.google.gson.annotations.SerializedName

data class FeedGenres(
    @SerializedName("genreid")
    val genreId: String,
    @SerializedName("genre")
    val genre: String,
    @SerializedName("orderid")
    val orderId: String
)

/*
 * Top-level feed reply that Gson fills from JSON, holding stations, genres and social media
 * entries beside watch.
 */
package com.lorrolor.networking.models

import com.google.gson.annotations.SerializedName

data class RetrieveFeedResponse (
    @SerializedName("watch")
    val watch: String,

    @SerializedName("radiolist")
    val radioList: List<RadioStation>,

    @SerializedName("genres")
    val genres: List<FeedGenres>,

    @SerializedName("sms")
    val sms: List<SocialMedia>,
)

/*
 * Holds one podcast record that Gson fills from the JSON keys id, name, url, image and
 * audiosource.
 */
package com.lorrolor.networking.models

import com.google.gson.annotations.SerializedName

/**
 * All fields are non-null Strings, yet Gson can still leave one null when its key is absent from
 * the JSON.
 */
data class Podcast(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("url")
    val url: String,
    @SerializedName("image")
    val image: String,
    @SerializedName("audiosource")
    val audioSource: String,
)

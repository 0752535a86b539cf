/*
 * Holds one radio station as Gson reads it from JSON. Each @SerializedName string names the JSON
 * key that its property is filled from, so renaming a property leaves parsing unchanged.
 */
package com.lorrolor.networking.models

import com.google.gson.annotations.SerializedName

/**
 * Only shows lacks a default, so Kotlin callers must pass it. The other properties default to
 * empty strings.
 */
data class RadioStation (
    @SerializedName("rid")
    val rid: String = "",
    @SerializedName("name")
    val name: String = "",
    @SerializedName("streamurl")
    val streamUrl: String = "",
    @SerializedName("radio_image")
    val radioImageUrl: String = "",
    @SerializedName("genreid")
    val genreId: String? = "",
    @SerializedName("slogan")
    val slogan: String? = "",
    @SerializedName("desc")
    val desc: String? = "",
    @SerializedName("phone")
    val phoneNumber: String? = "",
    @SerializedName("sm1_id")
    val sm1Id: String? = "",
    @SerializedName("sm1")
    val sm1: String? = "",
    @SerializedName("sm2_id")
    val sm2Id: String? = "",
    @SerializedName("sm2")
    val sm2: String? = "",
    @SerializedName("sm3_id")
    val sm3Id: String? = "",
    @SerializedName("sm3")
    val sm3: String? = "",
    @SerializedName("timezone")
    val timezone: String? = "",
    @SerializedName("shows")
    val shows: List<Show>?,
)

/*
 * Holds one show decoded from JSON by Gson, with each property bound to its wire key through
 * SerializedName. Start and end times stay as strings, and there is one Boolean flag per weekday.
 */
package com.lorrolor.networking.models

import com.google.gson.annotations.SerializedName

/**
 * Holds up to three social media slots, each pairing an id (smNId) with a value (smN), and any of
 * them may be null. When built in Kotlin, firstshow defaults to false and podcast to null.
 */
data class Show(
    @SerializedName("showid") val showId: String,
    @SerializedName("show_name") val showName: String,
    @SerializedName("picture") val picture: String?,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String,
    @SerializedName("monday") val monday: Boolean,
    @SerializedName("tuesday") val tuesday: Boolean,
    @SerializedName("wednesday") val wednesday: Boolean,
    @SerializedName("thursday") val thursday: Boolean,
    @SerializedName("friday") val friday: Boolean,
    @SerializedName("saturday") val saturday: Boolean,
    @SerializedName("sunday") val sunday: Boolean,
    @SerializedName("description") val description: String?,
    @SerializedName("sm1_id") val sm1Id: String?,
    @SerializedName("sm1") val sm1: String?,
    @SerializedName("sm2_id") val sm2Id: String?,
    @SerializedName("sm2") val sm2: String?,
    @SerializedName("sm3_id") val sm3Id: String?,
    @SerializedName("sm3") val sm3: String?,
    @SerializedName("firstshow") val isFirstShow: Boolean = false,
    @SerializedName("podcast") val podcast: Podcast? = null
)

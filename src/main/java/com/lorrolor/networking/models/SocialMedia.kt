/*
 * Gson model for one social media entry, binding the sm_id, sm and prefix keys to non-null
 * strings.
 */
package com.lorrolor.networking.models

import com.google.gson.annotations.SerializedName

data class SocialMedia(
    @SerializedName("sm_id") val socialMediaId: String,
    @SerializedName("sm") val socialMediaType: String,
    @SerializedName("prefix") val prefix: String
)

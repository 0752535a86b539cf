/*
 * Gson maps the "pushid" key to pushId, which defaults to null when the key is absent.
 */
package com.lorrolor.networking.models.programschedule

import com.google.gson.annotations.SerializedName

data class AddNotificationResponse(
    @SerializedName("pushid")
    val pushId: String? = null
)

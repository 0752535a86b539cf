/*
 * Immutable value with seven required strings, each serialized under the lowercase or snake_case
 * key named in its SerializedName annotation.
 */
package com.lorrolor.networking.models.programschedule

import com.google.gson.annotations.SerializedName

data class RemoveNotificationRequest(
    @SerializedName("clientid")
    val clientId: String,
    @SerializedName("userid")
    val userId: String,
    @SerializedName("username")
    val username: String,
    @SerializedName("pushid")
    val pushId: String,
    @SerializedName("showid")
    val showId: String,

    @SerializedName("client_key")
    val clientKey: String,
    @SerializedName("client_secret")
    val clientSecret: String

)

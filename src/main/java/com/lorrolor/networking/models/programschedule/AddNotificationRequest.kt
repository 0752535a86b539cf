/*
 * Immutable data class bundling seven required, non-null strings: client, user, push token, show
 * and client credentials.
 */
package com.lorrolor.networking.models.programschedule

data class AddNotificationRequest(
    val clientId: String,
    val userId: String,
    val username: String,
    val pushToken: String,
    val showId: String,
    val clientKey: String,
    val clientSecret: String
)

package com.lorrolor.networking

import com.lorrolor.networking.models.BVResponse
import com.lorrolor.networking.models.EmptyResponse
import com.lorrolor.networking.models.programschedule.AddNotificationResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * API endpoints served by the backend
 */
interface BVService {

    /**
     * Add a push notification for the given [showId]
     */
    @FormUrlEncoded
    @POST("api-update-show-notifications.asp")
    fun addNotification(
        @Field("clientid") clientId: String,
        @Field("userid") userId: String,
        @Field("username") username: String,
        @Field("push_token") pushToken: String,
        @Field("showid") showId: String,
        @Field("client_key") clientKey: String,
        @Field("client_secret") clientSecret: String
    ): Call<BVResponse<AddNotificationResponse>>

    /**
     * Delete a push notification for the given [showId]
     */
    @FormUrlEncoded
    @POST("api-delete-show-notifications.asp")
    fun deleteNotification(
        @Field("clientid") clientId: String,
        @Field("userid") userId: String,
        @Field("username") username: String,
        @Field("pushid") pushId: String,
        @Field("showid") showId: String,
        @Field("client_key") clientKey: String,
        @Field("client_secret") clientSecret: String
    ): Call<BVResponse<EmptyResponse>>
}

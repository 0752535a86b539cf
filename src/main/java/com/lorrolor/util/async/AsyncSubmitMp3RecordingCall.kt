package com.lorrolor.util.async

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.lang.reflect.Type

/**
 * Uploads an MP3 recording together with user, station and client credential fields to the
 * recording endpoint. The reply body is parsed by Gson into an ApiResponse with no payload type.
 */
class AsyncSubmitMp3RecordingCall(userId: String, userName: String, rid: String, stationName: String, clientKey: String, clientSecret: String, mp3FilePath: String, cacheDir: File, responseListener: AsyncApiCall.OnApiResponseListener<Void>) : AsyncMultipartApiCall<Void>(ApiConstants.SUBMIT_RADIO_RECORDING_ENDPOINT_URL, cacheDir, responseListener) {
    override fun processResponse(statusCode: Int, response: String?): ApiResponse<Void> {
        return Gson().fromJson(response, API_RESPONSE_TYPE)
    }

    companion object {
        /**
         * The anonymous TypeToken subclass keeps the generic argument at runtime, so Gson knows to
         * build ApiResponse<Void> rather than a raw type.
         */
        private val API_RESPONSE_TYPE: Type = object : TypeToken<ApiResponse<Void>>() {}.type
    }

    /**
     * Runs after the superclass constructor, so mInputMap already exists when these six fields and
     * the recording path are registered.
     */
    init {
        addFormInput(ApiConstants.USER_ID_INPUT_FIELD, userId)
        addFormInput(ApiConstants.USERNAME_INPUT_FIELD, userName)
        addFormInput(ApiConstants.RID_INPUT_FIELD, rid)
        addFormInput(ApiConstants.STATION_NAME_INPUT_FIELD, stationName)
        addFormInput(ApiConstants.CLIENT_KEY_INPUT_FIELD, clientKey)
        addFormInput(ApiConstants.CLIENT_SECRET_INPUT_FIELD, clientSecret)
        setMp3RecordingInput(ApiConstants.RECORDING_INPUT_FIELD, mp3FilePath)
    }
}

package com.lorrolor.util.async

/**
 * Shared constants for the async upload calls: the form field names sent with a recording, the
 * endpoint they are posted to, and the HTTP and API status codes that responses are compared
 * against.
 */
object ApiConstants {
    const val USER_ID_INPUT_FIELD = "userid"
    const val USERNAME_INPUT_FIELD = "username"
    const val RID_INPUT_FIELD = "rid"
    const val RECORDING_INPUT_FIELD = "recording"
    const val STATION_NAME_INPUT_FIELD = "station_name"
    const val CLIENT_KEY_INPUT_FIELD = "client_key"
    const val CLIENT_SECRET_INPUT_FIELD = "client_secret"
    const val SUBMIT_RADIO_RECORDING_ENDPOINT_URL = "https://api.radio-uploads.example/api/api-submit-radio-recording.asp"
    const val HTTP_STATUS_OK = 200
    const val HTTP_STATUS_NO_INTERNET = -1
    const val STATUS_SUCCESS = 0
    /**
     * ApiResponse.isSetupNeeded compares the parsed status code against this value.
     */
    const val STATUS_SETUP_NEEDED = 4
    const val STATUS_INVALID_CLIENT_KEY = -600
    const val STATUS_INVALID_CLIENT_SECRET = -700
}

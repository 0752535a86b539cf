package com.lorrolor.util.async

import com.google.gson.annotations.SerializedName
import java.net.HttpURLConnection

/**
 * Gson maps a reply into this class: a status block plus a typed payload. Its accessors derive the
 * code, the setup flag and the description from that status.
 */
class ApiResponse<T> {
    @SerializedName("status")
    var status: ApiStatus? = null

    @SerializedName("response")
    var response: T? = null
        private set
    val statusCode: Int
        get() = if (status == null) HTTP_STATUS_UNKNOWN else status!!.statusCode
    /**
     * Unlike statusCode, this and statusDescription need status to be non-null, or the !! throws.
     */
    val isSetupNeeded: Boolean
        get() = status!!.statusCode == ApiConstants.STATUS_SETUP_NEEDED
    val statusDescription: String?
        get() = status!!.getStatusDescription()

    @Transient
    var httpStatusCode = 0
        get() = if (field == HttpURLConnection.HTTP_OK && status == null) HTTP_STATUS_UNKNOWN else field
    val isVersioned: Boolean
        get() = false

    override fun toString(): String {
        return "ApiResponse@" + hashCode() + "{" +
                "status=" + status +
                ", response=" + response +
                ", httpStatusCode=" + httpStatusCode +
                '}'
    }

    companion object {
        const val HTTP_STATUS_NO_INTERNET = -1
        const val HTTP_STATUS_UNKNOWN = -2
        /**
         * Builds a successful response around data without a network call. The status code is set
         * to STATUS_SUCCESS, which is 0.
         */
        fun <T> MockApiResponse(data: T): ApiResponse<*> {
            val status = ApiStatus()
            status.statusCode = ApiConstants.STATUS_SUCCESS
            val response = ApiResponse<T>()
            response.response = data
            response.status = status
            return response
        }
    }
}

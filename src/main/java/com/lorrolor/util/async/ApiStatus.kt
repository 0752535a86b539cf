package com.lorrolor.util.async

import com.google.gson.annotations.SerializedName

/**
 * Status block of an API reply, filled by Gson from status_code and status_desc. Outside code can
 * only read the description, through getStatusDescription.
 */
class ApiStatus {
    @SerializedName("status_code")
    var statusCode = 0

    @SerializedName("status_desc")
    private var statusDescription: String? = null
    fun getStatusDescription(): String? {
        return statusDescription
    }

    override fun toString(): String {
        return "ApiStatus{" +
                "statusCode=" + statusCode +
                ", statusDescription='" + statusDescription + '\'' +
                '}'
    }
}

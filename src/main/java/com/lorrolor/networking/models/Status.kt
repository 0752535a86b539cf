/*
 * Gson status model in which status_code is required and status_desc is nullable, defaulting to
 * null.
 */
package com.lorrolor.networking.models

import com.google.gson.annotations.SerializedName

data class Status(
    @SerializedName("status_code") val statusCode: String,
    @SerializedName("status_desc") val statusDesc: String? = null
)

package com.lorrolor.networking.models

import com.google.gson.annotations.SerializedName

/**
 * Backend response model.
 * @param status [Status]
 * @param body [T]
 */
data class BVResponse<T>(
    @SerializedName("status")
    val status: Status,
    @SerializedName("response")
    val body: T? = null
)

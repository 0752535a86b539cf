/*
 * Decodes the JSON text stored as a string under response into RetrieveFeedResponse with Gson.
 */
package com.lorrolor.util.extenstion

import com.lorrolor.networking.models.RetrieveFeedResponse
import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun String.parseRetrieveFeedResponse(): RetrieveFeedResponse {
    val jsonObject = JSONObject(this)
    // A missing response field throws JSONException.
    val jsonString = jsonObject.getString("response")

    return Gson().fromJson(jsonString, RetrieveFeedResponse::class.java)
}

package com.wireguard.android.util

import com.wireguard.mega.util.OkHttpUtil
import org.json.JSONException
import org.json.JSONObject

object HttpUtil {
    /**
     * Posts the JSON body. The callback gets the body of a 2xx answer, or null for any other
     * answer or none.
     */
    fun sendPostRequest(url: String, json: String, callback: (String?) -> Unit) {
        OkHttpUtil.sendPostRequest(url, json, object : OkHttpUtil.HttpCallback {
            override fun onSuccess(result: String) = callback(result)
            // Failure and error details are dropped, so callers only ever see null.
            override fun onFail(result: String) = callback(null)
            override fun onError(error: String) = callback(null)
        })
    }

    /**
     * The callback gets the response as a JSON object, or null when it is not one.
     */
    fun handleJsonResponse(response: String, callback: (JSONObject?) -> Unit) {
        // Malformed text, or JSON that is not an object, gives null instead of throwing.
        val json = try { JSONObject(response) } catch (e: JSONException) { null }
        callback(json)
    }
}

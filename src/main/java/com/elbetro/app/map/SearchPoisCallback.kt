/*
 * Adapts a (results, error) pair to a Cordova reply. A non-null error is sent as a failure;
 * otherwise each Address becomes JSON in an array, and null results become an empty array.
 */
package com.elbetro.app.map

import org.apache.cordova.CallbackContext
import org.json.JSONArray

/**
 * 检索poi回调
 */
private class SearchPoisCallback(private val callbackContext: CallbackContext) :
    (List<Address>?, String?) -> Unit {
    override fun invoke(pois: List<Address>?, error: String?) {
        if (error != null) {
            callbackContext.error(error)
        } else {
            callbackContext.success(JSONArray(pois?.map { it.toJSON() } ?: listOf<Any>()))
        }
    }
}

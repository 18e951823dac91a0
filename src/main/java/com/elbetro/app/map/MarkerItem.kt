package com.elbetro.app.map

import com.google.gson.Gson
import org.json.JSONArray

/**
 * A marker of one item type; a null type matches no ItemType.
 */
class MarkerItem : MarkerData() {
    @JvmField
    var type: Byte? = null

    companion object {
        /**
         * A missing or null type in the JSON leaves type null.
         */
        @JvmStatic
        fun fromJson(json: JSONArray): MutableList<MarkerItem> =
            Gson().fromJson(json.toString(), Array<MarkerItem>::class.java).toMutableList()
    }
}

package com.elbetro.app.map

import com.google.gson.Gson
import org.json.JSONArray

/**
 * A cluster of markers; count is how many points it stands for, and its icon shows it.
 */
class ClusterItem : MarkerData() {
    @JvmField
    var count = 0

    companion object {
        /**
         * Each array element becomes one item. Gson sets fields by name; a missing count stays 0.
         */
        @JvmStatic
        fun fromJson(json: JSONArray): MutableList<ClusterItem> =
            Gson().fromJson(json.toString(), Array<ClusterItem>::class.java).toMutableList()
    }
}

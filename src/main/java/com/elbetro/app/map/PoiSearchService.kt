/*
 * search builds a paged keyword query, limits it to a circle around position, and starts it
 * asynchronously. The listener then calls back either with a JSONArray of Address objects or with
 * an error text, never both. parseSearchArgs checks the page's raw arguments beforehand and yields
 * the PoiSearchArgs that search expects.
 */
package com.elbetro.app.map

import android.content.Context
import android.util.Log
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItemV2
import com.amap.api.services.poisearch.PoiResultV2
import com.amap.api.services.poisearch.PoiSearchV2
import org.json.JSONArray
import org.json.JSONObject

/**
 * 关键字检索poi：以 position 为中心，按距离排序，一次一页
 */
class PoiSearchService(private val context: Context) {

    fun search(position: LatLonPoint, args: PoiSearchArgs, callback: (JSONArray?, String?) -> Unit) {
        // Keywords and city come from args, and the category argument is left empty.
        val query = PoiSearchV2.Query(args.keywords, "", args.city)
        query.pageSize = PAGE_SIZE
        // The page number counts from 1, which parseSearchArgs enforces.
        query.pageNum = args.page
        val poiSearch: PoiSearchV2
        try {
            // If construction throws, the caller gets the error text at once and no search runs.
            poiSearch = PoiSearchV2(context, query)
        } catch (e: Exception) {
            Log.e("创建PoiSearchV2失败", e.toString())
            callback(null, "检索失败：" + e.message)
            return
        }
        // A radius of 50000 m, with true asking for results sorted by distance.
        poiSearch.setBound(PoiSearchV2.SearchBound(position, SEARCH_RADIUS, true))
        poiSearch.setOnPoiSearchListener(object : PoiSearchV2.OnPoiSearchListener {
            override fun onPoiSearched(result: PoiResultV2?, rCode: Int) {
                if (rCode != AMapException.CODE_AMAP_SUCCESS) {
                    callback(null, "检索失败.code：$rCode")
                    return
                }
                val pois = JSONArray()
                // A null result or null poi list still succeeds, with an empty array.
                result?.pois?.forEach {
                    val address = Address().apply {
                        title = it.title
                        address = it.snippet
                        latitude = it.latLonPoint.latitude
                        longitude = it.latLonPoint.longitude
                        adCode = it.adCode
                        tag = it.adName
                        // A missing or non-numeric typeCode leaves value null, so it is left out
                        // of the JSON.
                        value = it.typeCode?.toIntOrNull()
                    }
                    pois.put(address.toJSON())
                }
                callback(pois, null)
            }

            // Single-item lookups are not used here.
            override fun onPoiItemSearched(item: PoiItemV2?, rCode: Int) {}
        })
        // The callback runs later, from the listener, not within this call.
        poiSearch.searchPOIAsyn()
    }

    companion object {
        private const val PAGE_SIZE = 20

        // AMap's largest radius for a search around a point
        private const val SEARCH_RADIUS = 50000
    }
}

/**
 * page (from 1), keywords and city of a searchPois call; null when they are unusable.
 */
fun parseSearchArgs(content: JSONObject): PoiSearchArgs? {
    // optString gives "" when keywords are missing; for example, {"keywords":"  "} returns null,
    // while {"keywords":"cafe"} gives page 1 and city "".
    val keywords = content.optString("keywords").trim()
    val page = content.optInt("page", 1)
    if (keywords.isEmpty() || page < 1) {
        return null
    }
    return PoiSearchArgs(page, keywords, content.optString("city"))
}

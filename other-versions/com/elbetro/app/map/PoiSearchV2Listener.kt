/*
 * Handles the results of a paged nearby POI search for a CurrentLocation screen. It keeps only the
 * POIs that land inside the visible map and appends them to the nearby adapter as Address rows.
 * onPoiSearched first clears the loading flag and the footer. It then ignores replies whose bound
 * center no longer matches poiSearchPosition, and treats an empty page as the last one.
 * getPoiItemV2s projects each POI to screen coordinates asynchronously and hands back the filtered
 * list once every projection has answered.
 */
package com.elbetro.app.map

import android.graphics.Point
import android.util.Log

import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.PoiItemV2
import com.amap.api.services.poisearch.PoiResultV2
import com.amap.api.services.poisearch.PoiSearchV2

import java.util.concurrent.atomic.AtomicInteger

class PoiSearchV2Listener(private val location: CurrentLocation) : PoiSearchV2.OnPoiSearchListener {
    /**
     * POI搜索API的结果回调
     * @param result POI搜索的查询结果，参见[PoiResultV2]
     * @param rCode 结果码，含义见[AMapException]
     */
    override fun onPoiSearched(result: PoiResultV2, rCode: Int) {
        // Reset before any check, so errors and stale replies also end the loading state and hide
        // the footer.
        location.isPoiSearchV2Loading = false
        location.nearbyAdapter!!.setFooterState(CurrentLocation.NearbyAdapter.FooterState.HIDE)
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            val searchCenter = result.bound.center
            // Exact comparison of the reply's bound center with the position the search was issued
            // for; a mismatch means poiSearchPosition has changed since, and the page is dropped.
            if (location.poiSearchPosition!!.longitude == searchCenter.longitude && location.poiSearchPosition!!.latitude == searchCenter.latitude) {
                val pois = result.pois
                // An empty page counts as the end of the results; the footer switches to NO_MORE.
                location.poiSearchV2LoadAllPages = pois.isEmpty()
                if (location.poiSearchV2LoadAllPages) {
                    location.nearbyAdapter!!.setFooterState(CurrentLocation.NearbyAdapter.FooterState.NO_MORE)
                }
                getPoiItemV2s(pois) { poiV2s ->
                    val addresses = mutableListOf<Address>()
                    poiV2s.forEach { poi ->
                        var isAddress = false
                        (poi.typeDes ?: "").split(";").forEach {
                            if (it in addressTypes) {
                                isAddress = true
                                return@forEach
                            }
                        }
                        val address = Address()
                        // Address-type POIs move their title into the address field and leave the
                        // title empty; other POIs keep their title and use the snippet as the
                        // address.
                        address.title = if (isAddress) "" else poi.title
                        address.address = if (isAddress) poi.title else poi.snippet
                        address.longitude = poi.latLonPoint.longitude
                        address.latitude = poi.latLonPoint.latitude
                        address.adCode = poi.adCode
                        addresses.add(address)
                    }
                    location.nearbyAdapter!!.addMore(addresses)
                }
            } else {
                Log.d("PoiSearchV2", "中心已改变")
            }
        } else {
            Log.e("PoiSearchV2", "有数有误：$rCode")
        }
    }

    /**
     * Calls back with the items whose projected screen point lies within aMapWebView's width and
     * height, in the order the projections answer, not the input order.
     */
    fun getPoiItemV2s(items: List<PoiItemV2>, callback: (List<PoiItemV2>) -> Unit) {
        val visibleList = mutableListOf<PoiItemV2>()
        val mapWidth = location.aMapWebView!!.width
        val mapHeight = location.aMapWebView!!.height
        val projection = location.aMap!!.projection
        // Counts finished projections across the asynchronous callbacks; with 3 items, the third
        // answer triggers the callback.
        val finishCount = AtomicInteger()
        for (item in items) {
            projection.toScreenLocation(LatLng(item.latLonPoint.latitude, item.latLonPoint.longitude)) { params ->
                val point = params as Point
                Log.d("x:${point.x} y:${point.y}", "")
                // The ranges are inclusive, so a point at x == mapWidth or y == mapHeight still
                // counts as visible.
                if (point.x in 0..mapWidth && point.y in 0..mapHeight) visibleList += item
                if (finishCount.incrementAndGet() == items.size) callback.invoke(visibleList)
            }
        }
    }

    /**
     * 回调poi详情查询的结果，rcode为1000为查询成功
     * @param poiItem 查询结果
     * @param rCode 返回码，成功为1000
     */
    override fun onPoiItemSearched(poiItem: PoiItemV2, rCode: Int) {
    }
}

/*
 * Reverse-geocodes a coordinate with AMap's GeocodeSearch and answers a Cordova CallbackContext
 * with either a JSON address or an error message. The search object and its listener are created
 * lazily on the first call and then reused. Each call stores its callbackContext in a field before
 * querying, and the listener replies through that field. If constructing GeocodeSearch throws, the
 * caller gets an error, no query is sent, and geocoderSearch stays null, so the next call tries to
 * create it again.
 */
package com.elbetro.app.map

import android.content.Context
import android.util.Log

import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult

import org.apache.cordova.CallbackContext
import org.json.JSONObject

/**
 * 地图工具
 */
class GeocodeSearchHelper(private val _context: Context) {
    /**
     * Null until the first successful creation in getAddress; after that it keeps the listener
     * attached at creation.
     */
    private var geocoderSearch: GeocodeSearch? = null

    /**
     * The caller of the latest lookup, which the listener answers.
     */
    private var callbackContext: CallbackContext? = null

    /**
     * 根据坐标获取地址
     */
    fun getAddress(location: LatLonPoint, callbackContext: CallbackContext) {
        this.callbackContext = callbackContext
        if (geocoderSearch == null) {
            try {
                geocoderSearch = GeocodeSearch(_context)
            } catch (e: Exception) {
                Log.e("创建GeocodeSearch失败", e.toString())
                callbackContext.error("创建GeocodeSearch失败：" + e.message)
                return
            }
            // It answers the callbackContext of the latest call, kept in the field above.
            geocoderSearch!!.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
                //根据经纬度获取地址详情回调
                override fun onRegeocodeSearched(result: RegeocodeResult, rCode: Int) {
                    val callbackContext = this@GeocodeSearchHelper.callbackContext!!
                    // On CODE_AMAP_SUCCESS the address is serialized and sent; any other code is
                    // reported as an error carrying the numeric code.
                    if (rCode == AMapException.CODE_AMAP_SUCCESS) sendRegeocodeAddress(
                        callbackContext,
                        result
                    )
                    else callbackContext.error("获取地址失败.code：$rCode")
                }

                override fun onGeocodeSearched(result: GeocodeResult, rCode: Int) {}
            })
        }
        //通过经纬度查询地址信息
        geocoderSearch!!.getFromLocationAsyn(
            RegeocodeQuery(
                location,
                200f,  //搜索半径
                GeocodeSearch.AMAP
            )
        )
    }

    /**
     * 转为地址信息json字符串
     */
    private fun sendRegeocodeAddress(callbackContext: CallbackContext,
                                     result: RegeocodeResult) {
        val address = result.regeocodeAddress
        // The coordinates come from the query that the result echoes, so the reply carries the
        // point that was asked for, not a point taken from the returned address.
        val point = result.regeocodeQuery.point
        val json = JSONObject()
        try {
            json.put("latitude", point.latitude)
            json.put("longitude", point.longitude)
            json.put("province", address.province)
            json.put("province", address.province)
            json.put("city", address.city)
            json.put("district", address.district)
            json.put("address", address.formatAddress)
            json.put("adCode", address.adCode)
        } catch (e: Exception) {
            // A failed put sends an error and returns early, so success is never called for this
            // result.
            Log.e("地址信息转json失败", e.toString())
            callbackContext.error("地址信息转json失败：" + e.message)
            return
        }
        callbackContext.success(json)
    }
}

/*
 * Plain holder for a map camera's latitude/longitude rectangle, its center, and its zoom, bearing
 * and tilt, serialized to a JSONObject.
 */
package com.elbetro.app.map

import android.util.Log

import org.json.JSONObject

/**
 * 经纬度矩形区域
 */
class CameraBound {
    var type: Byte = 0
    var centerLatitude = 0.0
    var centerLongitude = 0.0
    var north = 0.0
    var south = 0.0
    var east = 0.0
    var west = 0.0

    //缩放比例
    var zoom = 0f

    //方向角
    var bearing = 0f

    //倾角
    var tilt = 0f
    /**
     * The Byte is widened to int and the floats to double so each value goes in as a JSON number.
     * Returns null if a put throws, for example JSONException on a NaN or infinite double.
     */
    fun toJSON(): JSONObject? {
        val json = JSONObject()
        try {
            json.put("type", type.toInt())
            json.put("centerLatitude", centerLatitude)
            json.put("centerLongitude", centerLongitude)
            json.put("north", north)
            json.put("south", south)
            json.put("east", east)
            json.put("west", west)
            json.put("zoom", zoom.toDouble())
            json.put("bearing", bearing.toDouble())
            json.put("tilt", tilt.toDouble())
            return json
        } catch (ex: Exception) {
            Log.e("经纬度矩形区域转换错误", ex.toString())
            return null
        }
    }
}

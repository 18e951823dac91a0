/*
 * Holds one place result; PoiSearchService fills it from each search hit, and toJSON puts every
 * field under a key of the same name.
 */
package com.elbetro.app.map

import org.json.JSONObject

/**
 * 地址信息：一行附近地点或一条检索结果
 */
class Address {
    var title: String? = null
    var address: String? = null
    var latitude = 0.0
    var longitude = 0.0
    var adCode: String? = null
    var tag: String? = null
    var value: Int? = null

    /**
     * org.json's put drops a key whose value is null, so unset fields are absent rather than null.
     */
    fun toJSON(): JSONObject {
        val json = JSONObject()
        json.put("title", title)
        json.put("address", address)
        json.put("latitude", latitude)
        json.put("longitude", longitude)
        json.put("adCode", adCode)
        json.put("tag", tag)
        json.put("value", value)
        return json
    }
}

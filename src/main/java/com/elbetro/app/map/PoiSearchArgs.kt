/*
 * Immutable arguments for one POI search: page, keywords and city.
 */
package com.elbetro.app.map

data class PoiSearchArgs(val page: Int, val keywords: String, val city: String)

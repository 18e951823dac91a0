/*
 * Gives the map SDK MyWebView's current width and height on each call.
 */
package com.elbetro.app.map

import com.amap.api.maps.IAMapWebView

/**
 * 把 MyWebView 交给地图SDK
 */
class MAWebViewWrapper(private val webView: MyWebView) : IAMapWebView {
    override fun getWidth(): Int = webView.width

    override fun getHeight(): Int = webView.height
}

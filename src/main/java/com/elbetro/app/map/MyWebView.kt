package com.elbetro.app.map

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * 地图所在的WebView（布局 ds_map 中的 MyWebView）
 */
class MyWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs)

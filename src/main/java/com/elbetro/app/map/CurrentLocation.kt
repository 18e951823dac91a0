/*
 * Embeds a native AMap map beside the Cordova web view and drives it from JavaScript through
 * execute, answering on the CallbackContext or with window CustomEvents from sendJsEvent.
 * createAMap must run first, and aMap is only set once its asynchronous getMapAsyn callback fires.
 * In SHOW_LOCATION mode each settled camera publishes a bound, and markers the page sends back are
 * kept only if their query still matches lastCameraBound. In PICK_LOCATION mode a nearby list is
 * filled by a reverse geocode of the camera target and then a paged POI search. The plugin is also
 * the map's LocationSource, so it publishes and stores each successful fix.
 */
package com.elbetro.app.map

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapCallback
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.AMapWrapper
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.LocationSource
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItemV2
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeAddress
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.poisearch.PoiResultV2
import com.amap.api.services.poisearch.PoiSearchV2
import com.amap.apis.utils.core.api.AMapUtilCoreApi
import com.elbetro.app.R
import com.google.gson.Gson
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.engine.SystemWebViewEngine
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the map's location source, camera listener and marker click listener at once, so aMap
 * calls back into this same instance. The fields below are shared between JavaScript actions, map
 * callbacks and list callbacks. Most actions post their work to the UI thread with runOnUiThread
 * before they touch views or the map.
 */
class CurrentLocation : CordovaPlugin(), LocationSource, AMapLocationListener,
    AMap.OnCameraChangeListener, AMap.OnMarkerClickListener {

    /**
     * Set by activate and cleared by deactivate. onLocationChanged drops every fix while it is
     * null, so fixes reach the map only between those two calls.
     */
    private var mListener: LocationSource.OnLocationChangedListener? = null
    /**
     * Created on the first activate, then destroyed and nulled by deactivate, so the next activate
     * builds a fresh client with the same options.
     */
    private var mlocationClient: AMapLocationClient? = null
    private var mLocationOption: AMapLocationClientOption? = null

    /**
     * Created in createAMap around aMapWebView and released in destroyAMap. The plugin's onResume,
     * onPause and onDestroy callbacks are passed on to it.
     */
    private var aMapWrapper: AMapWrapper? = null
    private var aMapWebView: MyWebView? = null
    /**
     * The inflated map layout, added to the parent FrameLayout of the Cordova web view. The show,
     * hide, front and back actions report success without doing anything while it is null.
     */
    private var containerView: View? = null
    /**
     * Assigned only inside the getMapAsyn callback. It stays null between createAMap returning and
     * the map being ready, and again after destroyAMap, so code that reads aMap!! fails during
     * those windows.
     */
    internal var aMap: AMap? = null

    private var locationButton: View? = null
    /**
     * Filled from the map's last known location, from the value stored by recordMyLocation, or
     * from each successful fix. While it is null the location button stays hidden and
     * moveToMyLocation does nothing.
     */
    private var myLocation: LatLng? = null // 我的经纬度信息
    /**
     * Set by setLocationImage. It only takes effect when setShowLocationMyLocationStyle or
     * setPickupLocationMyLocationStyle next builds a style, which happens when the map is created
     * and on each mode change.
     */
    private var myLocationIcon: BitmapDescriptor? = null

    /**
     * Map height in pixels, already converted from dp. SHOW_LOCATION mode restores the container
     * to this height, while PICK_LOCATION mode uses half the parent height instead.
     */
    private var mapHeight: Int = 0

    /**
     * Only REQUEST_CODE is handled. A single denied entry stops with a log line. If every entry is
     * granted, the GPS check follows; this includes an empty grantResults, where the loop never
     * runs.
     */
    override fun onRequestPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        when (requestCode) {
            REQUEST_CODE -> {
                for (result in grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Log.e("Permissions", "有权限被拒绝")
                        return
                    }
                }
                Log.d("Permissions", "所有权限已授予")
                checkLocationService()
            }
        }
    }

    private val PERMISSIONS = arrayOf(
        ACCESS_FINE_LOCATION,
        ACCESS_COARSE_LOCATION
    )

    /**
     * Either asks for both permissions, with the answer arriving in onRequestPermissionResult, or
     * goes straight to the GPS provider check when both are already held. Either way, the GPS
     * check only runs once the permissions are in place.
     */
    fun checkPermissions() {
        if (!hasPermissions()) {
            cordova.requestPermissions(this, REQUEST_CODE, PERMISSIONS)
        } else {
            checkLocationService()
        }
    }

    /**
     * True only when every entry of PERMISSIONS is held; the first missing one returns false.
     */
    private fun hasPermissions(): Boolean {
        for (permission in PERMISSIONS) {
            if (!cordova.hasPermission(permission)) {
                return false
            }
        }
        return true
    }

    /**
     * Each known action returns true, which tells Cordova it was handled, even though most of them
     * answer later from the UI thread. An unknown action returns false. Actions that read their
     * argument with getJSONObject or getJSONArray throw JSONException out of execute, before any
     * callback is sent, when index 0 is missing or has the wrong type.
     */
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        when (action) {
            "createAMap" -> {
                val content = args.optJSONObject(0)
                createAMap(content, callbackContext)
                return true
            }
            "searchPois" -> {
                val content = args.getJSONObject(0)
                searchPois(content, callbackContext)
                return true
            }
            "regeocode" -> {
                val content = args.getJSONObject(0)
                regeocode(content, callbackContext)
                return true
            }
            "setLocationImage" -> {
                setLocationImage(args, callbackContext)
                return true
            }
            "addMarkers" -> {
                val content = args.getJSONObject(0)
                addMarkers(content, callbackContext)
                return true
            }
            "addClusters" -> {
                val content = args.getJSONObject(0)
                addClusters(content, callbackContext)
                return true
            }
            "setTips" -> {
                val content = args.getJSONObject(0)
                setTips(content, callbackContext)
                return true
            }
            "addItemTypes" -> {
                val content = args.getJSONArray(0)
                addItemTypes(content, callbackContext)
                return true
            }
            "bringToFrontAMap" -> {
                bringToFrontAMap(callbackContext)
                return true
            }
            "setToBackAMap" -> {
                setToBackAMap(callbackContext)
                return true
            }
            "showAMap" -> {
                showMap(callbackContext)
                return true
            }
            "hideAMap" -> {
                hideMap(callbackContext)
                return true
            }
            "destroyAMap" -> {
                destroyAMap(callbackContext)
                return true
            }
            "setMapMode" -> {
                val content = args.getJSONObject(0)
                setMapMode(content, callbackContext)
                return true
            }

            "setHeight" -> {
                val content = args.getJSONObject(0)
                setHeight(content, callbackContext)
                return true
            }

            "startLocation" -> {
                // These only switch the map's my-location layer and report success at once. Before
                // createAMap has finished, or after destroyAMap, the safe call skips the switch
                // but success is still reported.
                aMap?.isMyLocationEnabled = true
                callbackContext.success()
                return true
            }
            "stopLocation" -> {
                aMap?.isMyLocationEnabled = false
                callbackContext.success()
                return true
            }
            else -> return false
        }
    }

    /**
     * Decodes a Base64 image, with or without a data URL prefix, into a square 48 dp icon; at
     * density 2 that is 96 by 96 pixels. If the bytes cannot be decoded, bitmap!! throws and the
     * catch turns it into an error. An empty argument list is rejected before any decoding.
     */
    private fun setLocationImage(args: JSONArray, callbackContext: CallbackContext) {
        cordova.activity.runOnUiThread {
            if (args.length() == 0) {
                callbackContext.error("设置定位图片失败：图片base64不可为空")
                return@runOnUiThread
            }
            try {
                var base64Str = args.getString(0)
                // Everything up to and including the first comma is cut, so
                // "data:image/png;base64,AAAA" becomes "AAAA".
                if (base64Str.startsWith("data:image")) {
                    base64Str = base64Str.substring(base64Str.indexOf(",") + 1)
                }
                val decodedBytes = Base64.decode(base64Str, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
                val iconSize = dp(48)
                val scaledBitmap = Bitmap.createScaledBitmap(bitmap!!, iconSize, iconSize, true)
                myLocationIcon = BitmapDescriptorFactory.fromBitmap(scaledBitmap)
            } catch (e: Exception) {
                callbackContext.error("设置定位图片失败" + e.message)
                return@runOnUiThread
            }
            callbackContext.success()
        }
    }

    /**
     * Starts a fresh map. It first resets the first-fix and last-bound state, so the new map
     * recentres on its first fix and publishes its first camera bound. The view tree is built
     * synchronously, and setup finishes when the map is delivered asynchronously. Success is
     * reported only from that later callback.
     */
    private fun createAMap(content: JSONObject, callbackContext: CallbackContext) {
        cordova.activity.runOnUiThread {

            isFirstLocate = true
            lastCameraBound = null

            // These flags are set each time a map is created, ahead of the location client that
            // activate creates once the map is ready.
            AMapUtilCoreApi.setCollectInfoEnable(true)
            AMapLocationClient.updatePrivacyShow(cordova.context, true, true);
            AMapLocationClient.updatePrivacyAgree(cordova.context, true);

            // Assumes the Cordova web view sits directly in a FrameLayout. The map container, and
            // later the nearby list, are added to that same parent as siblings of the web view.
            val parent = webView.view.parent as FrameLayout
            // An earlier map is destroyed and its container removed from the parent FrameLayout.
            if (aMapWebView != null) {
                aMapWrapper?.onDestroy()
                parent.removeView(containerView)
                aMapWebView!!.destroy()
                aMapWebView = null
            }

            // A missing "height" reads as 0 and gives a zero-height container until setHeight is
            // called. For example, 300 dp at density 3 gives 900 pixels.
            mapHeight = dp(content.optInt("height"))
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                mapHeight
            )
            val inflater = LayoutInflater.from(cordova.context)
            val layout = inflater.inflate(R.layout.ds_map, null)
            containerView = layout
            containerView!!.setLayoutParams(params)

            // Because it is added last, the container is drawn above the web view and takes
            // touches over its area.
            parent.addView(layout)

            // The centre picker is only shown in PICK_LOCATION mode, which setMapMode switches on.
            containerView!!.findViewById<View>(R.id.picker_center).visibility = View.GONE

            aMapWebView = containerView!!.findViewById(R.id.MyWebView)
            itemTypesButtonContainer = containerView!!.findViewById(R.id.bar_item_types)
            // Makes the web view see-through, so the map still shows behind transparent web
            // content when setToBackAMap brings the web view in front.
            webView.view.setBackgroundColor(Color.TRANSPARENT)

            // Buttons are built from itemTypes as it is at this moment. addItemTypes does not
            // rebuild them, so types must be set before createAMap for their buttons to appear.
            addItemTypeButtons()

            aMapWrapper = AMapWrapper(cordova.context, MAWebViewWrapper(aMapWebView!!))
            aMapWrapper!!.onCreate()
            // The map arrives asynchronously, and the callback posts back to the UI thread before
            // touching views. The location source and listeners are registered only here, so no
            // camera, marker or location event reaches this plugin before aMap is set.
            aMapWrapper!!.getMapAsyn { map ->
                cordova.activity.runOnUiThread {
                    aMap = map
                    aMap!!.showMapText(true)
                    aMap!!.showBuildings(true)
                    aMap!!.setLocationSource(this@CurrentLocation)
                    aMap!!.setOnCameraChangeListener(this@CurrentLocation)
                    aMap!!.setOnMarkerClickListener(this@CurrentLocation)

                    // The style is applied before the my-location layer is switched on, so the
                    // first dot already uses myLocationIcon when one was set.
                    setShowLocationMyLocationStyle()
                    aMap!!.isMyLocationEnabled = true

                    // A location the map already holds is published at once, before any fix from
                    // the location client, so the page gets coordinates without waiting.
                    val lastLocation = aMap!!.myLocation
                    if (lastLocation != null) {
                        myLocation = LatLng(lastLocation.latitude, lastLocation.longitude, false)
                        sendLocationChangedJsEvent(lastLocation)
                    }

                    // The value stored from an earlier run is used only when the map has no
                    // location of its own. This lets the location button appear early.
                    if (myLocation == null) {
                        readMyLocation()
                    }

                    // Runs after myLocation is settled, so the button is made visible when a
                    // location is already known.
                    initLocationButton()
                    initLeftTopBar()
                    initSearchBar()
                    callbackContext.success()
                    // Permissions are checked after success is sent; once all are granted, the GPS
                    // service is checked too.
                    checkPermissions()
                }
            }
        }
    }

    /**
     * Reads the platform status bar dimension in pixels. When the resource is not found, 24 is
     * returned as a pixel count without dp scaling.
     */
    private fun getStatusBarHeight(): Int {
        val resourceId = cordova.context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) cordova.context.resources.getDimensionPixelSize(resourceId) else 24
    }

    /**
     * Uses the rotate, no-centre location type and applies the custom icon when one is set. Camera
     * centring is left to setMapCenterWithMyLocation and the location button.
     */
    private fun setShowLocationMyLocationStyle() {
        val myLocationStyle = MyLocationStyle()
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER)
        if (myLocationIcon != null) {
            myLocationStyle.myLocationIcon(myLocationIcon)
        }
        aMap!!.setMyLocationStyle(myLocationStyle)
    }

    /**
     * Wires the button to moveToMyLocation. The button keeps its layout's default visibility until
     * a location is known here or onLocationChanged reports a fix.
     */
    private fun initLocationButton() {
        locationButton = containerView?.findViewById(R.id.btn_to_my_location)
        locationButton?.setOnClickListener {
            moveToMyLocation()
        }
        if (myLocation != null) {
            locationButton?.visibility = View.VISIBLE
        }
    }

    /**
     * Animates to the last known location at zoom 16, with tilt and bearing reset to 0. When
     * myLocation is null nothing happens.
     */
    private fun moveToMyLocation() {
        myLocation?.let {
            val cameraPosition = CameraPosition(it, 16f, 0f, 0f)
            val cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition)
            aMap!!.animateCamera(cameraUpdate)
        }
    }

    /**
     * Shown and rotated by onCameraChange while the map is rotated; clicking it resets the
     * bearing.
     */
    private var compassNeedleButton: ImageButton? = null

    /**
     * Pushes the top-left bar down by the status bar height, then wires the back button and the
     * compass button.
     */
    private fun initLeftTopBar() {

        val topLeftBar = containerView!!.findViewById<LinearLayout>(R.id.bar_top_left)
        val topLeftBarParams = topLeftBar.layoutParams as ViewGroup.MarginLayoutParams
        topLeftBarParams.topMargin = getStatusBarHeight()

        // Sends "back" with a null detail, which reaches the page as detail: null.
        containerView!!.findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            this.sendJsEvent("back",null)
        }

        compassNeedleButton = containerView!!.findViewById(R.id.btn_compass_needle)
        compassNeedleButton?.setOnClickListener {
            // Keeps the current target and zoom but sets tilt and bearing to 0. Once the camera
            // reports bearing 0, onCameraChange hides this button.
            val position = CameraPosition(aMap!!.cameraPosition.target, aMap!!.cameraPosition.zoom, 0f, 0f)
            val cameraUpdate = CameraUpdateFactory.newCameraPosition(position)
            aMap!!.animateCamera(cameraUpdate)
        }
    }

    /**
     * Clicking the bar only emits "startSearch" with no detail; no search runs on the native side.
     */
    private fun initSearchBar() {
        containerView!!.findViewById<LinearLayout>(R.id.bar_search).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                this@CurrentLocation.sendJsEvent("startSearch",null)
            }
        }
    }

    /**
     * Multiplies by the display density and truncates toward zero. For example, 45 dp at density
     * 2.75 gives 123.75, which becomes 123 pixels.
     */
    private fun dp(dp: Int): Int {
        return (dp * cordova.context.resources.displayMetrics.density).toInt()
    }

    /**
     * The camera state is cleared on the calling thread before the UI work is posted. Location is
     * stopped first, then the wrapper is paused and destroyed before its web view is torn down.
     * itemTypes, myMarkers, myLocation, geocodeSearch and poiSearchV2 are not reset here and carry
     * over to the next createAMap.
     */
    private fun destroyAMap(callbackContext: CallbackContext) {
        lastCameraPosition = null
        lastCameraBound = null
        cordova.activity.runOnUiThread {
            try {
                deactivate()
                webView.view.setBackgroundColor(Color.TRANSPARENT)
                aMapWrapper?.onPause()
                aMapWrapper?.onDestroy()

                if (aMapWebView != null) {

                    val parent = webView.view.parent as FrameLayout

                    aMapWebView!!.stopLoading()
                    aMapWebView!!.removeAllViews()
                    parent.removeView(containerView)
                    // The nearby list is a sibling in the same parent, so it is removed here along
                    // with the map container.
                    parent.removeView(nearbyView)
                    aMapWebView!!.destroy()
                }

                containerView = null
                aMapWebView = null
                aMapWrapper = null
                aMap = null
                nearbyView = null
                recyclerView = null
                poiMarker = null
                // Resetting to SHOW_LOCATION means the next createAMap starts with markers rather
                // than the nearby list.
                mapMode = MapMode.SHOW_LOCATION
            } catch (e: Exception) {
                Log.e("销毁地图出错", e.toString())
                callbackContext.error("销毁地图出错:" + e.message)
                return@runOnUiThread
            }
            callbackContext.success()
        }
    }

    /**
     * With no container it reports success and does nothing. Otherwise bringToFront moves the
     * container to the end of its parent, so it draws above the web view and gets its touches.
     */
    private fun bringToFrontAMap(callbackContext: CallbackContext) {
        if (containerView == null) {
            callbackContext.success()
            return
        }
        cordova.activity.runOnUiThread {
            try {
                containerView!!.bringToFront()
                containerView!!.invalidate()
            } catch (e: Exception) {
                Log.e("设置地图到顶层出错", e.toString())
                callbackContext.error("设置地图到顶层出错:" + e.message)
                return@runOnUiThread
            }
            callbackContext.success()
        }
    }

    /**
     * Puts the web view in front instead of moving the map behind it. The map keeps running and,
     * because the web view background is transparent, stays visible through transparent web
     * content.
     */
    private fun setToBackAMap(callbackContext: CallbackContext) {
        if (containerView == null) {
            callbackContext.success()
            return
        }
        cordova.activity.runOnUiThread {
            try {
                webView.view.bringToFront()
                webView.view.invalidate()
            } catch (e: Exception) {
                Log.e("设置地图到底层出错", e.toString())
                callbackContext.error("设置地图到底层出错:" + e.message)
                return@runOnUiThread
            }
            callbackContext.success()
        }
    }

    /**
     * Unlike bringToFrontAMap, this also makes a container that hideMap hid visible again.
     */
    private fun showMap(callbackContext: CallbackContext) {
        if (containerView == null) {
            callbackContext.success()
            return
        }
        cordova.activity.runOnUiThread {
            try {
                containerView!!.visibility = View.VISIBLE
                containerView!!.bringToFront()
                containerView!!.invalidate()
            } catch (e: Exception) {
                Log.e("设置地图到顶层出错", e.toString())
                callbackContext.error("设置地图到顶层出错:" + e.message)
                return@runOnUiThread
            }
            callbackContext.success()
        }
    }

    /**
     * GONE takes the container out of layout, and the web view is then brought forward as well.
     */
    private fun hideMap(callbackContext: CallbackContext) {
        if (containerView == null) {
            callbackContext.success()
            return
        }
        cordova.activity.runOnUiThread {
            try {
                containerView!!.visibility = View.GONE
                webView.view.bringToFront()
                webView.view.invalidate()
            } catch (e: Exception) {
                Log.e("设置地图到顶层出错", e.toString())
                callbackContext.error("设置地图到顶层出错:" + e.message)
                return@runOnUiThread
            }
            callbackContext.success()
        }
    }

    /**
     * Needs content, fontColor, backColor and fontSize. The colours go through Color.parseColor,
     * which accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws on anything it cannot read.
     * A missing key, a bad colour or a map that has not been created all end in the catch with an
     * error.
     */
    private fun setTips(json: JSONObject, callbackContext: CallbackContext) {
        cordova.activity.runOnUiThread {
            try {
                val content = json.getString("content")
                val fontColor = json.getString("fontColor")
                val backColor = json.getString("backColor")
                val fontSize = json.getDouble("fontSize").toFloat()

                val tipsText = containerView!!.findViewById<TextView>(R.id.txt_tips)
                tipsText.setBackgroundColor(Color.parseColor(backColor))
                tipsText.text = content
                tipsText.setTextColor(Color.parseColor(fontColor))
                tipsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)

            } catch (e: Exception) {
                Log.e("添加提示出错", e.toString())
                callbackContext.error("添加提示出错：" + e.message)
                return@runOnUiThread
            }
            callbackContext.success()
        }
    }

    /**
     * Set in createAMap from the map layout. The item-type buttons go into this bar, and the whole
     * bar is hidden in PICK_LOCATION mode.
     */
    private var itemTypesButtonContainer: LinearLayout? = null
    /**
     * Replaced as a whole by addItemTypes. addMarkers looks up icons here by type id, and
     * addItemTypeButtons builds one button per entry.
     */
    private val itemTypes: MutableList<ItemType> = mutableListOf()
    /**
     * The selected type. It is copied into each CameraBound and compared with the "type" in marker
     * query data. Ids pass through toByte, so an id of 300 is stored as 44.
     */
    private var currentItemType: Byte = 0
    /**
     * The highlighted button; only one button carries the active background at a time.
     */
    private var selectedButton: View? = null

    /**
     * Each row needs an integer "id" and a "text". When "color" is present and not empty,
     * Utils.createMarkerBitmap turns it into the button image, and into the marker icon when the
     * bitmap is not null. A null bitmap leaves both unset.
     */
    private fun addItemTypes(content: JSONArray, callbackContext: CallbackContext) {
        // The list is cleared on the UI thread before the rows are parsed; if parsing fails partway,
        // the list keeps only the entries read so far.
        cordova.activity.runOnUiThread {
            itemTypes.clear()
            try {
                for (i in 0 until content.length()) {
                    val itemObject = content.getJSONObject(i)
                    val id = itemObject.getInt("id").toByte()
                    val text = itemObject.getString("text")
                    val color = itemObject.optString("color")

                    val itemType = ItemType()
                    itemType.id = id
                    itemType.text = text
                    if (color.isNotEmpty()) {
                        itemType.image = Utils.createMarkerBitmap(cordova.context, color)
                        if (itemType.image != null) {
                            itemType.icon = BitmapDescriptorFactory.fromBitmap(itemType.image)
                        }
                    }
                    itemTypes.add(itemType)
                }
            } catch (e: Exception) {
                Log.e("添加按钮出错", e.toString())
                callbackContext.error("添加按钮出错：" + e.message)
                return@runOnUiThread
            }
            callbackContext.success()
        }
    }

    /**
     * Builds one button per entry of itemTypes into the bar. A type without an icon loses its
     * image view and shows text only. The button whose id equals currentItemType starts
     * highlighted.
     */
    private fun addItemTypeButtons() {
        val inflater = LayoutInflater.from(cordova.context)
        for (itemType in itemTypes) {
            val buttonLayout = inflater.inflate(
                R.layout.ds_map_item_type_button_layout,
                itemTypesButtonContainer, false
            ) as LinearLayout

            val imageView = buttonLayout.findViewById<ImageView>(R.id.imageView)
            val textView = buttonLayout.findViewById<TextView>(R.id.textView)

            textView.text = itemType.text

            if (itemType.icon == null) {
                buttonLayout.removeView(imageView)
            } else {
                imageView.setImageBitmap(itemType.image)
            }

            if (itemType.id == currentItemType) {
                selectedButton = buttonLayout
                buttonLayout.setBackgroundResource(R.drawable.ds_map_border_button_active)
            }

            // Moves the active background from the old button to the clicked one and records the
            // new type. The map must already be set, because aMap!! is read for the current
            // camera.
            val listener = View.OnClickListener {
                selectedButton?.setBackgroundResource(R.drawable.ds_map_border_button)
                it.setBackgroundResource(R.drawable.ds_map_border_button_active)

                selectedButton = it
                currentItemType = itemType.id
                val position = aMap!!.cameraPosition
                // Switching the type re-publishes the current bounds at once: the type check lets
                // them through, and the markers of the former type are removed.
                sendCameraChangeFinishJsEvent(position)
            }

            buttonLayout.setOnClickListener(listener)
            itemTypesButtonContainer!!.addView(buttonLayout)
        }
    }

    /**
     * Stale data is dropped by checkMarkerData before anything is drawn. Each cluster gets its own
     * bitmap icon and is anchored at its bottom-right corner (1, 1), unlike plain markers, which
     * are centred. All cluster markers go into myMarkers, so the next published bound removes them
     * with the rest.
     */
    private fun addClusters(content: JSONObject, callbackContext: CallbackContext) {
        cordova.activity.runOnUiThread {

            if (!checkMarkerData(content, callbackContext)) {
                return@runOnUiThread
            }

            try {
                val markerArr: MutableList<ClusterItem> = ClusterItem.fromJson(content.getJSONArray("clusters"))

                for (it in markerArr) {
                    val icon = BitmapDescriptorFactory.fromBitmap(
                        Utils.createClusterBitmap(
                            cordova.context,
                            it
                        )
                    )
                    val marker = aMap!!.addMarker(
                        MarkerOptions()
                            .position(LatLng(it.latitude, it.longitude, false))
                            .icon(icon)
                            .anchor(1f, 1f)
                    )
                    // onMarkerClick casts this object to MarkerData, so the attached item must be
                    // of that type for a click to work.
                    marker.`object` = it
                    this.myMarkers.add(marker)
                }
            } catch (e: Exception) {
                Log.e("转换json失败", e.toString())
                callbackContext.error("json格式有误")
                return@runOnUiThread
            }
            callbackContext.success()
        }
    }

    /**
     * Cleared by setMapCenterWithMyLocation after the first centring and set again by createAMap,
     * so each new map centres once.
     */
    private var isFirstLocate = true
    /**
     * Holds every marker from addMarkers and addClusters. It is emptied when a new bound is
     * published and when PICK_LOCATION mode starts; poiMarker is kept separately.
     */
    private val myMarkers: MutableList<Marker> = mutableListOf()

    /**
     * Each marker takes its icon from the first item type whose id equals its "type", and the
     * shared descriptor is cloned for each marker. With no matching type, or a type without a
     * colour, null is passed as the icon. Markers are centred on their position.
     */
    private fun addMarkers(content: JSONObject, callbackContext: CallbackContext) {
        cordova.activity.runOnUiThread {

            if (!checkMarkerData(content, callbackContext)) {
                return@runOnUiThread
            }

            try {
                // 反序列化标记数据
                val markerArr: MutableList<MarkerItem> = MarkerItem.fromJson(content.getJSONArray("markers"))

                markerArr.forEach {
                    // findFirst means that, with duplicate ids, the earliest type in itemTypes
                    // supplies the icon.
                    val result = itemTypes.stream().filter { itemType -> itemType.id == it.type }
                        .findFirst()
                    val icon: BitmapDescriptor? = result.map { itemType ->
                        if (itemType.icon != null)
                            itemType.icon!!.clone()
                        else
                            null
                    }.orElse(null)

                    val marker = aMap!!.addMarker(
                        MarkerOptions()
                            .position(LatLng(it.latitude, it.longitude, false))
                            .icon(icon)
                            .anchor(0.5f, 0.5f)
                    )
                    marker.`object` = it
                    myMarkers.add(marker)
                }
            } catch (e: Exception) {
                Log.e("转换json失败", e.toString())
                callbackContext.error("json格式有误")
                return@runOnUiThread
            }
            callbackContext.success()
        }
    }

    /**
     * Only checks that both coordinates can be read; GeocodeSearchHelper receives the callback and
     * answers it itself. This runs on the calling thread, not the UI thread.
     */
    private fun regeocode(content: JSONObject, callbackContext: CallbackContext) {
        val latitude: Double
        val longitude: Double
        try {
            latitude = content.getDouble("latitude")
            longitude = content.getDouble("longitude")
        } catch (e: java.lang.Exception) {
            Log.e("读取地图模式失败", e.toString())
            callbackContext.error("json格式有误")
            return
        }
        val geocodeSearchHelper = GeocodeSearchHelper(cordova.context)
        geocodeSearchHelper.getAddress(LatLonPoint(latitude, longitude), callbackContext)
    }

    /**
     * In PICK_LOCATION mode the click is consumed with true before the object is read. In
     * SHOW_LOCATION mode the camera animates to the marker's point at its clickZoom, keeping tilt
     * and resetting bearing, and Gson turns the marker data into a "markerClick" event; a
     * serialisation failure is only logged. Returning false leaves the map's own click handling in
     * place.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        if (mapMode != MapMode.SHOW_LOCATION) {
            return true
        }
        val markerData = marker.`object` as MarkerData
        val currentPosition = aMap!!.cameraPosition
        val position = CameraPosition(
            LatLng(markerData.latitude, markerData.longitude, false), markerData.clickZoom,
            currentPosition.tilt, 0f
        )
        val cameraUpdate = CameraUpdateFactory.newCameraPosition(position)
        aMap!!.animateCamera(cameraUpdate)
        try {
            val gson = Gson()
            val json = gson.toJson(markerData)
            val jsonObject = JSONObject(json)
            sendJsEvent("markerClick", jsonObject)
        } catch (e: Exception) {
            Log.e("序列标记数据", e.toString())
        }
        return false
    }

    /**
     * Changed only by setMapMode and reset by destroyAMap; onCameraChangeFinish and onMarkerClick
     * branch on it.
     */
    private var mapMode: MapMode = MapMode.SHOW_LOCATION

    /**
     * With no map it reports success and changes nothing. An unknown mode string fails
     * MapMode.valueOf and reports an error. Clearing lastCameraBound makes the next computed bound
     * skip the distance checks in both modes.
     */
    private fun setMapMode(content: JSONObject, callbackContext: CallbackContext) {
        if (containerView == null || aMap == null) {
            callbackContext.success()
            return
        }


        cordova.activity.runOnUiThread {
            val mode: MapMode

            try {
                val modeStr = content.getString("mode")
                mode = MapMode.valueOf(modeStr)
            } catch (e: java.lang.Exception) {
                Log.e("读取地图模式失败", e.toString())
                callbackContext.error("json格式有误")
                return@runOnUiThread
            }
            mapMode = mode
            lastCameraBound = null
            if (mode == MapMode.SHOW_LOCATION) {
                setShowLocationMyLocationStyle()
                containerView!!.findViewById<View>(R.id.picker_center).visibility = View.GONE
                nearbyView?.visibility = View.GONE
                val containerParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    mapHeight
                )
                containerView!!.setLayoutParams(containerParams)
                itemTypesButtonContainer!!.visibility = View.VISIBLE
                containerView!!.findViewById<View>(R.id.txt_tips_container).visibility = View.VISIBLE
                containerView!!.findViewById<View>(R.id.bar_search).visibility = View.VISIBLE
            } else {
                // Clearing the last position lets the next camera event through even if the camera
                // has not moved, so the list fills for the current view.
                lastCameraPosition = null
                setPickupLocationMyLocationStyle()
                containerView!!.findViewById<View>(R.id.picker_center).visibility = View.VISIBLE
                itemTypesButtonContainer!!.visibility = View.GONE
                containerView!!.findViewById<View>(R.id.txt_tips_container).visibility = View.GONE
                myMarkers.forEach {
                    it.remove()
                }
                myMarkers.clear()

                val parent = webView.view.parent as FrameLayout

                // The nearby panel is inflated and added once per map. Later switches reuse it and
                // just empty its adapter.
                if (nearbyView == null) {
                    val inflater = LayoutInflater.from(cordova.context)
                    nearbyView = inflater.inflate(R.layout.ds_map_nearby, null)
                    parent.addView(nearbyView)
                    initRecyclerView()
                } else {
                    nearbyAdapter!!.clear()
                    nearbyView!!.visibility = View.VISIBLE
                }

                // The map takes the top half of the parent and the list the bottom half. With a
                // parent 2000 pixels high, each gets 1000, and the list's top margin of 1000
                // places it under the map.
                val containerParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    parent.height / 2
                )
                containerView!!.setLayoutParams(containerParams)
                val listParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    parent.height / 2
                )
                listParams.topMargin = parent.height / 2
                nearbyView!!.setLayoutParams(listParams)
                nearbyView!!.bringToFront()

                // Moving the camera to the known location produces a settle event, which
                // onCameraChangeFinish turns into a nearby search.
                myLocation?.let {
                    moveToMyLocation()
                }
            }
            callbackContext.success()
        }

    }

    /**
     * Stores the new height even when there is no map; it then only matters on a later return to
     * SHOW_LOCATION mode, since createAMap sets its own height. With a container, the height is
     * applied at once. For example, 200 dp at density 2 gives 400 pixels.
     */
    private fun setHeight(content: JSONObject, callbackContext: CallbackContext) {
        cordova.activity.runOnUiThread {

            val height: Int
            try {
                height = content.getInt("height")
            } catch (e: java.lang.Exception) {
                Log.e("读取height失败", e.toString())
                callbackContext.error("json格式有误")
                return@runOnUiThread
            }

            mapHeight = dp(height)

            if (containerView != null) {
                val containerParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    mapHeight
                )

                containerView?.setLayoutParams(containerParams)
            }

            callbackContext.success()
        }
    }

    /**
     * Builds the PICK_LOCATION style with the LOCATE type and applies the custom icon when one is
     * set.
     */
    private fun setPickupLocationMyLocationStyle() {
        val myLocationStyle = MyLocationStyle()
        // The accuracy circle is made transparent so only the icon shows.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE)
        if (myLocationIcon != null) {
            myLocationStyle.myLocationIcon(myLocationIcon)
        }
        myLocationStyle.strokeColor(Color.TRANSPARENT)
        myLocationStyle.radiusFillColor(Color.TRANSPARENT)
        aMap!!.setMyLocationStyle(myLocationStyle)
    }

    /**
     * Inflated on the first switch to PICK_LOCATION and added beside the map; destroyAMap removes
     * and nulls it.
     */
    private var nearbyView: View? = null
    /**
     * Created in initRecyclerView. destroyAMap does not clear it, and the next map's first switch
     * to PICK_LOCATION replaces it.
     */
    private var nearbyAdapter: NearbyAdapter? = null

    /**
     * Stores the list in the shared companion field, which NearbyAdapter.clear uses to scroll back
     * to the top.
     */
    private fun initRecyclerView() {
        recyclerView = nearbyView!!.findViewById<RecyclerView>(R.id.nearby_recycler_view)

        val layoutManager = LinearLayoutManager(cordova.context)
        recyclerView?.setLayoutManager(layoutManager)

        // The button only shows after a row click has placed poiMarker, whose object then holds
        // the chosen Address.
        pickupOkButton = nearbyView!!.findViewById<Button>(R.id.btn_pickup_ok)
        pickupOkButton?.setOnClickListener {
            val adr = poiMarker!!.`object` as Address
            sendPickupJsEvent(adr)
        }

        nearbyAdapter = NearbyAdapter(mutableListOf())
        recyclerView?.setAdapter(nearbyAdapter)
        // A row click places or moves the single poiMarker to that row, stores the Address on it
        // and animates there at the current zoom. The flag is set before the camera moves.
        nearbyAdapter?.setOnItemClickListener { address ->
            isPoiItemClick = true
            val latLng = LatLng(address.latitude, address.longitude, false)
            if (poiMarker == null) {
                val icon = BitmapDescriptorFactory.fromResource(
                    R.drawable.ds_map_baseline_location_on_24
                )
                poiMarker = aMap!!.addMarker(
                    MarkerOptions()
                        .position(latLng)
                        .icon(icon)
                        .anchor(0.5f, 0.5f)
                )
            } else {
                poiMarker!!.position = latLng
            }
            poiMarker!!.`object` = address
            aMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, aMap!!.cameraPosition.zoom))
            pickupOkButton?.visibility = View.VISIBLE
        }

        // Loads the next page when the user scrolls to the end. A fling after a drag keeps
        // isUserDragging true until the list is idle, so it can still trigger a load. Scrolls
        // started by code, such as scrollToPosition, only log.
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var isFling = false
            private var isUserDragging = false
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        Log.d("Scroll", "停止滚动")
                        isUserDragging = false
                        isFling = false
                    }
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        isUserDragging = true
                        isFling = false
                        Log.d("Scroll", "用户开始拖动")
                    }
                    RecyclerView.SCROLL_STATE_SETTLING -> {
                        isFling = true
                        Log.d("Scroll", "惯性滚动（fling）中")
                    }
                }
            }

            override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(view, dx, dy)
                if (isUserDragging) {
                    // A page is requested only when a search exists with a centre, no request is
                    // marked as loading and the last page has not been reached.
                    if (poiSearchV2 == null || poiSearchPosition == null || isPoiSearchV2Loading || poiSearchV2LoadAllPages) {
                        return
                    }

                    val totalItemCount = layoutManager.getItemCount()
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    Log.d("Scroll", "lastVisible: $lastVisibleItem, total=$totalItemCount")
                    // The footer sits at index data.size, which is itemCount - 1. With 20 rows the
                    // count is 21, so seeing index 20 requests page 2. Setting the loading flag
                    // before the asynchronous call stops further scroll events from requesting the
                    // same page.
                    if (lastVisibleItem >= totalItemCount - 1) { // 最后一个 item 或 footer 都算
                        Log.d("Scroll", "toload:true")
                        isPoiSearchV2Loading = true
                        nearbyAdapter!!.setFooterState(NearbyAdapter.FooterState.LOADING)
                        poiSearchV2!!.getQuery().setPageNum(poiSearchV2!!.getQuery().getPageNum() + 1);
                        poiSearchV2!!.searchPOIAsyn()
                    }

                } else {
                    Log.d("Scroll", "自动滚动: dx=$dx, dy=$dy")
                }
            }
        })
    }

    /**
     * Hidden when each new search starts and after a pickup; shown by a row click.
     */
    private var pickupOkButton: Button? = null
    /**
     * The one marker for the chosen nearby row. It is removed when a new search starts and nulled
     * by destroyAMap.
     */
    private var poiMarker: Marker? = null
    /**
     * Set by a row click and cleared by the next onCameraChangeFinish.
     */
    private var isPoiItemClick = false
    /**
     * The last camera position that onCameraChangeFinish handled; an equal position is ignored. It
     * is cleared when PICK_LOCATION mode starts and after a pickup, so the same view can be
     * searched again.
     */
    private var lastCameraPosition: CameraPosition? = null

    /**
     * Empties the list, puts the web view back in front, then sends "pickupLocation". Province,
     * city and district come from regeocodeAddress, which is the reverse geocode of the search
     * centre, not of the chosen row. If it is null the put throws, so the event is not sent and
     * only a log line remains.
     */
    private fun sendPickupJsEvent(adr: Address) {
        lastCameraPosition = null
        nearbyAdapter!!.clear()
        cordova.activity.runOnUiThread {
            try {
                webView.view.bringToFront()
                webView.view.invalidate()

                nearbyView!!.visibility = View.GONE
                pickupOkButton!!.visibility = View.GONE
            } catch (e: Exception) {
                Log.e("设置地图到底层出错", e.toString())
            }
        }
        val jsonObject = JSONObject()
        try {
            jsonObject.put("longitude", adr.longitude)
            jsonObject.put("latitude", adr.latitude)
            jsonObject.put("address", adr.address)
            jsonObject.put("title", adr.title)

            jsonObject.put("province", regeocodeAddress!!.province)
            jsonObject.put("city", regeocodeAddress!!.city)
            jsonObject.put("district", regeocodeAddress!!.district)

        } catch (e: Exception) {
            Log.e("选中地址转JSON出错", e.toString())
            return
        }
        sendJsEvent("pickupLocation",jsonObject)
    }

    /**
     * Created on first use and then kept; its listener is fixed at creation.
     */
    private var geocodeSearch: GeocodeSearch? = null
    /**
     * Centre of the current nearby search. Reverse-geocode results for any other point are
     * ignored, and the POI bound and radius are taken from this point.
     */
    private var poiSearchPosition: LatLng? = null
    /**
     * Result of the last accepted reverse geocode; sendPickupJsEvent reads its region fields.
     */
    private var regeocodeAddress: RegeocodeAddress? = null

    /**
     * Reverse-geocodes the centre within 200 metres and, once the result is accepted, calls back
     * to start the POI search. A result is accepted only if its point equals poiSearchPosition
     * exactly, so a reply for an earlier centre is dropped. On success two rows lead the list: one
     * joined from township, street and number, and one from the formatted address. Neither row has
     * a title. On an error, a stale result or a failed constructor, the callback is not called and
     * the loading footer is hidden.
     */
    private fun doGeocodeSearch(centerPosition: LatLng, callback: Callback) {
        if (geocodeSearch == null) {
            try {
                geocodeSearch = GeocodeSearch(cordova.context)
            } catch (ex: Exception) {
                Log.e("创建GeocodeSearch失败", ex.toString())
                isPoiSearchV2Loading = false
                nearbyAdapter!!.setFooterState(NearbyAdapter.FooterState.HIDE)
                return
            }
            geocodeSearch!!.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
                override fun onRegeocodeSearched(result: RegeocodeResult, rCode: Int) {
                    isPoiSearchV2Loading = false
                    nearbyAdapter!!.setFooterState(NearbyAdapter.FooterState.HIDE)
                    if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                        val center = result.regeocodeQuery.point
                        if (poiSearchPosition != null &&
                            poiSearchPosition!!.longitude == center.longitude && poiSearchPosition!!.latitude == center.latitude
                        ) {
                            regeocodeAddress = result.regeocodeAddress
                            val streetNumber = regeocodeAddress?.streetNumber

                            val first = Address().apply {
                                address = regeocodeAddress?.township + streetNumber?.street + streetNumber?.number
                                latitude = result.regeocodeQuery.point.latitude
                                longitude = result.regeocodeQuery.point.longitude
                                this.adCode = regeocodeAddress?.adCode
                            }
                            nearbyAdapter!!.add(first)

                            val second = Address().apply {
                                address = regeocodeAddress?.formatAddress
                                latitude = result.regeocodeQuery.point.latitude
                                longitude = result.regeocodeQuery.point.longitude
                            }
                            nearbyAdapter!!.add(second)
                            callback.onComplete()
                        } else {
                            Log.d("geocodeSearch", "中心点已改变")
                        }
                    } else {
                        Log.e("geocodeSearch", "出错")
                    }
                }

                override fun onGeocodeSearched(result: GeocodeResult, rCode: Int) {}
            })
        }

        val query = RegeocodeQuery(
            LatLonPoint(centerPosition.latitude, centerPosition.longitude),
            200f,
            GeocodeSearch.AMAP
        )
        geocodeSearch!!.getFromLocationAsyn(query)
    }

    private var poiSearchV2: PoiSearchV2? = null
    /**
     * Set when a page comes back empty or with an error code, and reset by each new search; while
     * it is set, no further pages are requested.
     */
    private var poiSearchV2LoadAllPages = false
    /**
     * Set before a search or page request, and cleared when the reverse geocode answers or a POI
     * page succeeds. The scroll listener requests no page while it is set.
     */
    private var isPoiSearchV2Loading = false
    /**
     * The query has an empty keyword, type and city and asks for 20 results from page 1. The area
     * comes from the SearchBound that searchPoiItems sets before each search, and paging only
     * raises the page number of this same query.
     */
    private fun createPoiSearchV2() {
        val query = PoiSearchV2.Query("", "", "")
        query.pageSize = 20
        query.pageNum = 1 // 从第1页开始

        try {
            poiSearchV2 = PoiSearchV2(cordova.context, query)
        } catch (ex: Exception) {
            Log.e("创建PoiSearchV2失败", ex.toString())
            isPoiSearchV2Loading = false
            nearbyAdapter!!.setFooterState(NearbyAdapter.FooterState.HIDE)
            return
        }

        poiSearchV2!!.setOnPoiSearchListener(object : PoiSearchV2.OnPoiSearchListener {
            override fun onPoiSearched(poiResult: PoiResultV2?, resultCode: Int) {
                // Each POI becomes an Address: its snippet as the address, its title, the business
                // area as the tag (or the area name when there is none), and the type code as an
                // Int (null when it does not parse). The footer is hidden first, so an empty page
                // ends with NO_MORE showing. A failed result code only marks all pages as loaded.
                nearbyAdapter!!.setFooterState(NearbyAdapter.FooterState.HIDE)
                if (resultCode == AMapException.CODE_AMAP_SUCCESS) {
                    val loadList = mutableListOf<Address>()
                    poiResult?.pois?.forEach {
                        val poiAddress = Address().apply {
                            address = it.snippet
                            latitude = it.latLonPoint.latitude
                            longitude = it.latLonPoint.longitude
                            title = it.title
                            val businessArea = it.business?.businessArea
                            if (!businessArea.isNullOrEmpty())
                                tag = businessArea
                            else
                                tag = it.adName
                            value = it.typeCode?.toIntOrNull()
                        }
                        loadList.add(poiAddress)
                    }
                    if (loadList.isEmpty()) {
                        poiSearchV2LoadAllPages = true
                        nearbyAdapter!!.setFooterState(NearbyAdapter.FooterState.NO_MORE)
                    }
                    nearbyAdapter!!.addMore(loadList)
                    isPoiSearchV2Loading = false
                } else {
                    Log.e("poiNearBy", "已加载全部内容")
                    poiSearchV2LoadAllPages = true
                }
            }

            override fun onPoiItemSearched(item: PoiItemV2?, rCode: Int) {}
        })
    }

    // 仅当查询条件与当前相机范围一致时才继续添加标记；解析失败时报错并返回 false
    private fun checkMarkerData(content: JSONObject, callbackContext: CallbackContext): Boolean {
        if (lastCameraBound == null) {
            return true
        }
        val type: Byte
        val north: Double
        val south: Double
        val east: Double
        val west: Double
        try {
            // Every field is required, and the comparison on doubles is exact. The page therefore
            // has to send back the very numbers it received in "cameraChangeFinish"; a rounded
            // value such as 39.9 for 39.9042 counts as stale.
            val query = content.getJSONObject("query")
            type = query.getInt("type").toByte()
            north = query.getDouble("north")
            south = query.getDouble("south")
            east = query.getDouble("east")
            west = query.getDouble("west")
        } catch (e: Exception) {
            Log.e("转换json失败", e.toString())
            callbackContext.error("json格式有误")
            return false
        }
        // Returns true only when the request's type and all four bounds equal the last published
        // camera bound exactly; a response for an older viewport or item type is then dropped
        // without calling back. If lastCameraBound is null nothing is compared; a JSON parse
        // failure reports the error and returns false, so callers add nothing.
        return currentItemType == type
                && lastCameraBound!!.north == north
                && lastCameraBound!!.south == south
                && lastCameraBound!!.east == east
                && lastCameraBound!!.west == west
    }

    /**
     * Shows a loading or no-more text, or sets the footer row to GONE for HIDE.
     */
    class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var text: TextView = itemView.findViewById(R.id.footer_text)
        fun bind(state: NearbyAdapter.FooterState) {
            when (state) {
                NearbyAdapter.FooterState.LOADING -> {
                    text.text = "加载中..."
                    itemView.visibility = View.VISIBLE
                }

                NearbyAdapter.FooterState.NO_MORE -> {
                    text.text = "没有更多了"
                    itemView.visibility = View.VISIBLE
                }

                NearbyAdapter.FooterState.HIDE -> itemView.visibility = View.GONE
            }
        }
    }

    /**
     * Holds the two text views of a nearby row; the adapter fills them and sets the click
     * listener.
     */
    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvName: TextView = itemView.findViewById(R.id.item_name)
        var tvAddress: TextView = itemView.findViewById(R.id.item_address)
    }

    /**
     * Keeps the nearby rows in data and always adds one footer after them, so the footer is always
     * the last position, data.size.
     */
    class NearbyAdapter(
        val data: MutableList<Address>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        enum class FooterState {
            LOADING, NO_MORE, HIDE
        }

        companion object {
            private const val TYPE_ITEM = 1
            private const val TYPE_FOOTER = 2
        }

        private var listener: ((Address) -> Unit)? = null
        private var footerState = FooterState.HIDE

        /**
         * The highlighted row, or -1 for none; reset by clear.
         */
        private var selectedPosition = -1

        /**
         * The footer always sits at index data.size, so only that position is redrawn.
         */
        fun setFooterState(state: FooterState) {
            this.footerState = state
            notifyItemChanged(data.size)
        }

        fun setOnItemClickListener(listener: (Address) -> Unit) {
            this.listener = listener
        }

        /**
         * Inserting at the old size pushes the footer down. With 20 rows and 20 more, rows 20 to
         * 39 are added and the footer moves to 40.
         */
        fun addMore(more: MutableList<Address>) {
            val startPos = data.size
            data.addAll(more)
            notifyItemRangeInserted(startPos, more.size)
        }

        fun add(more: Address) {
            val startPos = data.size
            data.add(more)
            notifyItemRangeInserted(startPos, 1)
        }

        /**
         * Resets the selection, removes all rows in one notification, and posts a scroll to the
         * top through the shared recyclerView so it runs after the change. An already empty list
         * sends no notification and no scroll.
         */
        fun clear() {
            selectedPosition = -1
            val startPos = data.size
            data.clear()
            if (startPos > 0) {
                notifyItemRangeRemoved(0, startPos)
                recyclerView!!.post {
                    recyclerView!!.scrollToPosition(0)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == TYPE_FOOTER) {
                val footerView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.ds_map_nearby_footer, parent, false)
                FooterViewHolder(footerView)
            } else {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.ds_map_nearby_item, parent, false)
                ItemViewHolder(itemView)
            }
        }

        /**
         * A footer holder gets the current footer state. A row without a title, like the two
         * reverse-geocode rows, shows only its address on the first line; otherwise the title and
         * address go on separate lines. The click listener keeps the position from bind time,
         * calls the item listener, then redraws only the old and new highlighted rows.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is FooterViewHolder) {
                holder.bind(footerState)
                return
            }
            if (position >= data.size) {
                return
            }
            val item = data[position]
            holder as ItemViewHolder
            if (item.title == null) {
                holder.tvName.text = "[地址]" + item.address
                holder.tvAddress.text = ""
            } else {
                holder.tvName.text = item.title
                holder.tvAddress.text = item.address
            }
            if (selectedPosition == position) {
                holder.itemView.setBackgroundColor(0xffe0e0e0.toInt())
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT)
            }
            holder.itemView.setOnClickListener {
                listener?.invoke(item)

                val previousPosition = selectedPosition
                selectedPosition = position

                if (previousPosition != position) {
                    if (previousPosition >= 0 && previousPosition < itemCount) {
                        notifyItemChanged(previousPosition)
                    }
                    if (selectedPosition < itemCount) {
                        notifyItemChanged(selectedPosition)
                    }
                }
            }
        }

        /**
         * Only the position right after the last row is the footer; every other position is a row.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == data.size) TYPE_FOOTER else TYPE_ITEM
        }

        override fun getItemCount(): Int =
            data.size + 1 // +1是为了显示底部加载状态的item
    }

    /**
     * Rejects arguments that parseSearchArgs cannot read. The search centres on the map's own
     * location when it has one, otherwise on the camera target. PoiSearchService answers the
     * callback with either the result or the error, and aMap must already be set.
     */
    private fun searchPois(content: JSONObject, callbackContext: CallbackContext) {
        val searchArgs = parseSearchArgs(content)
        if (searchArgs == null) {
            callbackContext.error("参数有误")
            return
        }
        var position: LatLonPoint
        val myLocation = aMap!!.myLocation

        if (myLocation == null) {
            val cameraPosition = aMap!!.cameraPosition.target
            position = LatLonPoint(cameraPosition.latitude, cameraPosition.longitude)
        } else {
            position = LatLonPoint(myLocation.latitude, myLocation.longitude)
        }
        val poiSearchService = PoiSearchService(cordova.context)
        poiSearchService.search(position, searchArgs) { result, error ->
            if (error == null) {
                callbackContext.success(result)
            } else {
                callbackContext.error(error)
            }
        }
    }

    /**
     * Sends latitude and longitude as one JSON object; a null callback sends nothing.
     */
    private fun sendLocation(location: Location, callbackContext: CallbackContext?) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("latitude", location.latitude)
            jsonObject.put("longitude", location.longitude)
            callbackContext?.success(jsonObject)
        } catch (e: JSONException) {
            callbackContext?.error("JSON 转换错误")
        }
    }

    /**
     * The name goes between single quotes without escaping, and the detail goes in as JSON text or
     * the literal null. With name "back" and no detail, the script is window.dispatchEvent(new
     * CustomEvent('back', { detail: null }));.
     */
    private fun sendJsEvent(name: String, detail: JSONObject?) {
        sendJsToWeb("window.dispatchEvent(new CustomEvent('" + name + "', { detail: " + detail?.toString() + " }));")
    }

    /**
     * Runs on the UI thread. With the system engine the script goes through evaluateJavascript and
     * its result is ignored. Other engines, and any exception on that path, fall back to a
     * javascript: URL.
     */
    private fun sendJsToWeb(js: String) {
        cordova.activity.runOnUiThread {
            try {
                if (webView.engine is SystemWebViewEngine) {
                    val view = (webView.engine as SystemWebViewEngine).view as WebView
                    view.evaluateJavascript(js) {}
                    return@runOnUiThread
                }
                webView.loadUrl("javascript:$js")
            } catch (e: Exception) {
                webView.loadUrl("javascript:$js")
            }
        }
    }

    /**
     * SHOW_LOCATION shows markers and publishes bounds; PICK_LOCATION splits the screen with the
     * nearby list.
     */
    enum class MapMode {
        SHOW_LOCATION,
        PICK_LOCATION,
    }

    /**
     * Null fixes, and fixes that arrive while inactive, are dropped. A successful fix is
     * published, handed to the map for its dot, stored as myLocation and in SharedPreferences, and
     * shows the location button; on a map's first fix it also centres the camera. A failed fix
     * hides the button and is only logged with its code.
     */
    override fun onLocationChanged(location: AMapLocation?) {
        if (mListener == null || location == null) {
            return
        }

        if (location.errorCode == AMapLocation.LOCATION_SUCCESS) {
            sendLocationChangedJsEvent(location)
            mListener?.onLocationChanged(location)// 显示系统小蓝点
            myLocation = LatLng(location.latitude, location.longitude, false)
            cordova.activity.runOnUiThread {
                locationButton!!.visibility = View.VISIBLE
            }
            recordMyLocation()
            setMapCenterWithMyLocation()
            Log.d("mapcore", "onLocationChanged $location")
        } else {
            cordova.activity.runOnUiThread {
                locationButton!!.visibility = View.GONE
            }
            val errText =
                "定位失败," + location.errorCode + ": " + location.errorInfo
            Log.d("AmapErr", errText)
        }
    }

    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Saved as floats, which keeps a longitude near 116 to within about a metre; readMyLocation
     * reads the same keys.
     */
    private fun recordMyLocation() {
        val sharedPref = cordova.context.getSharedPreferences("map_data", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putFloat("lat", myLocation!!.latitude.toFloat())
        editor.putFloat("lng", myLocation!!.longitude.toFloat()).apply()
    }

    /**
     * 200 is above any valid latitude or longitude, so the default marks a value that was never
     * stored. Both values must be below it before myLocation is set.
     */
    private fun readMyLocation() {
        val sharedPref = cordova.context.getSharedPreferences("map_data", Context.MODE_PRIVATE)
        val lat = sharedPref.getFloat("lat", 200f).toDouble()
        val lng = sharedPref.getFloat("lng", 200f).toDouble()
        if (lat < 200 && lng < 200)
            myLocation = LatLng(lat, lng)
    }

    /**
     * 首次定位成功后将定位到的位置作为地图中心点
     */
    private fun setMapCenterWithMyLocation() {
        // createAMap sets the flag again, so each new map centres once, at zoom 16, and later
        // fixes leave the camera alone.
        if (isFirstLocate) {
            aMap!!
                .moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 16F))
            isFirstLocate = false
        }
    }

    /**
     * A Location from the map gives coordinates only. An AMapLocation from the client also adds
     * province, city, district, adCode and address. If building the JSON fails, the event is
     * dropped after logging.
     */
    private fun sendLocationChangedJsEvent(location: Location) {
        val aMapLocation = location as? AMapLocation
        val jsonObject = JSONObject()
        try {
            jsonObject.put("longitude", location.longitude)
            jsonObject.put("latitude", location.latitude)
            if (aMapLocation != null) {
                jsonObject.put("province", aMapLocation.province)
                jsonObject.put("city", aMapLocation.city)
                jsonObject.put("district", aMapLocation.district)
                jsonObject.put("adCode", aMapLocation.adCode)
                jsonObject.put("address", aMapLocation.address)
            }
        } catch (e: Exception) {
            Log.e("定位转JSON出错", e.toString())
            return
        }
        sendJsEvent("locationChanged",jsonObject)
    }

    /**
     * Stores the map's listener every time, but creates and starts the client only when none
     * exists, so a second activate just redirects fixes. Address lookup is switched on so fixes
     * carry the fields that sendLocationChangedJsEvent forwards. A constructor failure is rethrown
     * as a RuntimeException.
     */
    override fun activate(listener: LocationSource.OnLocationChangedListener) {
        mListener = listener
        if (mlocationClient == null) {
            try {
                mlocationClient = AMapLocationClient(cordova.context)
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
            mLocationOption = AMapLocationClientOption()
            mLocationOption!!.isNeedAddress = true
            //设置定位模式为高精度模式
            mLocationOption!!.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            //设置定位监听
            mlocationClient!!.setLocationListener(this)
            //设置定位参数
            mlocationClient!!.setLocationOption(mLocationOption)
            mlocationClient!!.startLocation()
        }
    }

    /**
     * 停止定位
     */
    override fun deactivate() {
        // Clearing mListener first turns any late fix into a no-op. The client is then stopped,
        // destroyed and nulled, so the next activate builds a new one.
        mListener = null
        if (mlocationClient != null) {
            mlocationClient!!.stopLocation()
            mlocationClient!!.onDestroy()
        }
        mlocationClient = null
    }

    /**
     * The last bound that was published in SHOW_LOCATION mode or searched in PICK_LOCATION mode.
     * When it is null, the next bound passes unconditionally.
     */
    private var lastCameraBound: CameraBound? = null

    /**
     * While the map is rotated, the compass button is shown and turned to the bearing. At a
     * bearing of exactly 0 it is hidden and the method returns.
     */
    override fun onCameraChange(cameraPosition: CameraPosition) {
        compassNeedleButton?.let {
            if (cameraPosition.bearing == 0f) {
                it.visibility = View.GONE
                return
            }
            it.rotation = cameraPosition.bearing
            it.visibility = View.VISIBLE
        }
    }

    override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
        // A nearby row click sets this flag and moves the camera to the row; the flag absorbs
        // exactly that camera-finish event so it does not start a new nearby search.
        if (isPoiItemClick) {
            isPoiItemClick = false
            return
        }

        // A settle event equal to the last handled one is ignored. Otherwise the four screen
        // corners are projected, and the bound goes to the page or to the nearby search depending
        // on the mode.
        if (lastCameraPosition != null && lastCameraPosition == cameraPosition) {
            return
        }
        lastCameraPosition = cameraPosition
        getCameraBound(cameraPosition) { bound ->
            val lastBound = lastCameraBound
            if (mapMode == MapMode.SHOW_LOCATION) {
                sendCameraChangeFinishJsEvent(cameraPosition, bound, lastBound)
            } else {
                searchPoiItems(cameraPosition, bound, lastBound)
            }
        }
    }

    /**
     * Publishes the bound only if there is no earlier one, the item type changed, the centre moved
     * more than 500 metres, or the zoom changed by more than 0.01. A 300 metre pan at the same
     * zoom keeps the markers. A 600 metre pan removes them all, records the new bound and sends
     * "cameraChangeFinish".
     */
    fun sendCameraChangeFinishJsEvent(cameraPosition: CameraPosition, bound: CameraBound, previousBound: CameraBound?) {
        if (previousBound == null
            || previousBound.type != currentItemType
            || AMapUtils.calculateLineDistance(
                LatLng(previousBound.centerLatitude, previousBound.centerLongitude, false),
                LatLng(bound.centerLatitude, bound.centerLongitude, false)
            ) > 500
            || Math.abs(cameraPosition.zoom - previousBound.zoom) > 0.01f
        ) {
            lastCameraBound = bound

            myMarkers.forEach {
                it.remove()
            }
            myMarkers.clear()
            sendCameraChangeFinishJsEvent(bound)
        }
    }

    /**
     * Projects the current view into a fresh bound before comparing it with lastCameraBound.
     */
    private fun sendCameraChangeFinishJsEvent(cameraPosition: CameraPosition) {
        getCameraBound(cameraPosition) { bound ->
            sendCameraChangeFinishJsEvent(cameraPosition, bound, lastCameraBound)
        }
    }

    /**
     * When toJSON returns null for a bound, no event is sent.
     */
    private fun sendCameraChangeFinishJsEvent(bound: CameraBound) {
        val jsonObject: JSONObject? = bound.toJSON()
        if (jsonObject == null) {
            return
        }
        sendJsEvent("cameraChangeFinish",jsonObject)
    }

    /**
     * A small move keeps the current list. When rows are shown, a centre shift of 50 metres or
     * less together with a zoom change of 0.3 or less returns early, so a 40 metre drag does
     * nothing and a 60 metre drag searches again. Otherwise the chosen marker is removed, the list
     * and paging are reset, the footer shows loading, and the centre is recorded before the
     * reverse geocode so that its reply matches.
     */
    private fun searchPoiItems(cameraPosition: CameraPosition, bound: CameraBound, lastBound: CameraBound?) {

        if (lastBound != null && nearbyAdapter!!.data.isNotEmpty() &&
            (AMapUtils.calculateLineDistance(
                LatLng(lastBound.centerLatitude, lastBound.centerLongitude, false),
                LatLng(bound.centerLatitude, bound.centerLongitude, false)
            ) <= 50
                    && Math.abs(cameraPosition.zoom - lastBound.zoom) <= 0.3f)
        ) {
            return
        }
        if (poiMarker != null) {
            poiMarker!!.remove()
            poiMarker = null
        }

        if (nearbyAdapter == null) {
            return
        }

        lastCameraBound = bound
        poiSearchPosition = null
        nearbyAdapter!!.clear()
        pickupOkButton!!.visibility = View.GONE
        poiSearchV2LoadAllPages = false
        isPoiSearchV2Loading = true
        nearbyAdapter!!.setFooterState(NearbyAdapter.FooterState.LOADING)
        poiSearchPosition = cameraPosition.target
        doGeocodeSearch(cameraPosition.target) {

            // The first search creates the POI search object; later searches reuse its query and
            // restart at page 1.
            if (poiSearchV2 == null) {
                createPoiSearchV2()
            } else {
                poiSearchV2!!.getQuery().setPageNum(1);
            }

            // (width, 0) is the top-right corner, so the radius is the distance from the camera
            // target to that corner.
            val width: Int = aMapWebView!!.width

            aMap!!.projection.fromScreenLocation(Point(width, 0)) {

                // The distance is cut to whole metres, so 1500.7 becomes 1500, and the bound is
                // centred on poiSearchPosition.
                val searchRadius: Int = AMapUtils.calculateLineDistance(
                    poiSearchPosition,
                    it
                ).toInt()

                poiSearchV2!!.setBound(
                    PoiSearchV2.SearchBound(
                        LatLonPoint(poiSearchPosition!!.latitude, poiSearchPosition!!.longitude),
                        searchRadius,
                        true
                    )
                )
                poiSearchV2!!.searchPOIAsyn()
            }
        }
    }

    /**
     * The four corners are projected one after another with callbacks; north/south and east/west
     * take the extremes over all four corners so a rotated map still yields a covering box.
     */
    private fun getCameraBound(cameraPosition: CameraPosition, callback: AMapCallback<CameraBound>) {
        // Uses the pixel size of the map's web view. All four projections must return before the
        // bound exists. The bound records the type selected when the last corner returns, along
        // with zoom, centre, bearing and tilt.
        val width = aMapWebView!!.width
        val height = aMapWebView!!.height
        val projection = aMap!!.projection
        projection.fromScreenLocation(Point(0, 0)) { topLeft ->
            projection.fromScreenLocation(Point(width, 0)) { topRight ->
                projection.fromScreenLocation(Point(0, height)) { bottomLeft ->
                    projection.fromScreenLocation(Point(width, height)) { bottomRight ->
                        val bound = CameraBound()
                        bound.type = currentItemType
                        bound.zoom = cameraPosition.zoom
                        bound.centerLatitude = cameraPosition.target.latitude
                        bound.centerLongitude = cameraPosition.target.longitude
                        bound.north = maxOf(topLeft.latitude, topRight.latitude, bottomLeft.latitude, bottomRight.latitude)
                        bound.south = minOf(topLeft.latitude, topRight.latitude, bottomLeft.latitude, bottomRight.latitude)
                        bound.east = maxOf(topLeft.longitude, topRight.longitude, bottomLeft.longitude, bottomRight.longitude)
                        bound.west = minOf(topLeft.longitude, topRight.longitude, bottomLeft.longitude, bottomRight.longitude)
                        bound.bearing = cameraPosition.bearing
                        bound.tilt = cameraPosition.tilt
                        callback.onCallback(bound)
                    }
                }
            }
        }
    }

    /**
     * Only the GPS provider is checked, so a device with network location alone still gets the
     * dialog.
     */
    fun checkLocationService() {
        if (!isLocationServiceProviderEnabled(cordova)) {
            showEnableGPSDialog()
        }
    }

    private var waitingForSettings = false;
    private fun showEnableGPSDialog() {
        // Guards against stacked dialogs; it is cleared when the dialog is dismissed, so a later
        // check can ask again.
        if (waitingForSettings) return

        waitingForSettings = true
        cordova.activity.runOnUiThread {
            // Back and outside taps cannot dismiss the dialog. The positive button opens the
            // system location settings, and nothing rechecks the provider when the user comes
            // back.
            val dialog = AlertDialog.Builder(cordova.activity)
                .setTitle("提示")
                .setMessage("定位服务未开启，是否前往设置开启？")
                .setCancelable(false)
                .setPositiveButton("去设置") { d, _ ->
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    cordova.activity.startActivity(intent)
                    d.dismiss()
                }
                .setNegativeButton("取消") { d, _ ->
                    d.dismiss()
                }
                .setOnDismissListener { waitingForSettings = false }
                .create()

            // Gives the dialog window a white background.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.WHITE))

            dialog.show()
        }
    }

    /**
     * 检查是否已启用GPS定位服务。
     */
    private fun isLocationServiceProviderEnabled(cordova: CordovaInterface): Boolean {
        // Asks LocationManager whether the GPS provider is on; other providers are not considered.
        val locationManager: LocationManager =
            cordova.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    interface OnPoiItemClickListener {
        fun onItemClick(item: Address)
    }

    interface ResultCallback<T> {
        fun OnComplete(result: T)
    }

    /**
     * Lets doGeocodeSearch take a lambda. onComplete runs only after a reverse geocode for the
     * current centre succeeds.
     */
    fun interface Callback {
        fun onComplete()
    }

    /**
     * Resumes the map and switches the my-location layer back on.
     */
    override fun onResume(multitasking: Boolean) {
        super.onResume(multitasking)
        aMapWrapper?.onResume()
        aMap?.isMyLocationEnabled = true
    }

    /**
     * Besides pausing the map, this calls deactivate, which destroys the location client, so
     * location restarts only through a later activate.
     */
    override fun onPause(multitasking: Boolean) {
        super.onPause(multitasking)
        aMapWrapper?.onPause()
        aMap?.isMyLocationEnabled = false
        deactivate()
    }

    /**
     * Frees the map and any client, and clears the shared list reference so it no longer holds the
     * destroyed view.
     */
    override fun onDestroy() {
        super.onDestroy()
        aMapWrapper?.onDestroy()
        mlocationClient?.onDestroy()
        recyclerView = null
    }

    companion object {
        /**
         * Tags the permission request so that onRequestPermissionResult can match its answer.
         */
        private const val REQUEST_CODE = 12564

        /**
         * Shared by every instance of this plugin class; the adapter reaches it to scroll back to
         * the top. destroyAMap and onDestroy release it.
         */
        private var recyclerView: RecyclerView? = null
    }

}

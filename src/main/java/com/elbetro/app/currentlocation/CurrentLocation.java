/*
 * Runs a Cordova plugin that places a native AMap view over the app's web view and links it to
 * JavaScript. execute dispatches calls from the page, map work is posted to the UI thread, and
 * results come back through the callback or as window CustomEvents. createAMap must run first: it
 * builds the map container and, once the map is ready, wires this object in as location source,
 * camera listener and marker-click listener. When the camera stops, the visible bounding box is
 * sent to the page, and the page answers with addMarkers or addClusters, whose data is checked
 * against the last box and the selected item type. A pick mode splits the screen with a list of
 * nearby POIs that pages in as the user scrolls, and location fixes are pushed to the page, cached
 * in SharedPreferences and used once to center the map.
 */
package com.elbetro.app.currentlocation;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapCallback;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.AMapWrapper;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItemV2;
import com.amap.api.services.poisearch.PoiResultV2;
import com.amap.api.services.poisearch.PoiSearchV2;
import com.amap.apis.utils.core.api.AMapUtilCoreApi;
import com.elbetro.app.R;
import com.elbetro.app.map.ClusterItem;
import com.elbetro.app.map.MAWebViewWrapper;
import com.elbetro.app.map.MarkerData;
import com.elbetro.app.map.MarkerItem;
import com.elbetro.app.map.MyWebView;
import com.elbetro.app.map.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the map's LocationSource and AMap location listener, so fixes flow from the AMap client
 * through onLocationChanged into the map's location layer; it also takes camera and marker
 * callbacks in show mode. destroyAMap clears the map and view fields, and createAMap rebuilds
 * them.
 */
public class CurrentLocation extends CordovaPlugin
        implements LocationSource, AMapLocationListener, /* 定位 */AMap.OnCameraChangeListener, AMap.OnMarkerClickListener /* 地图 */ {

    //需要申请的权限
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    // 权限请求码
    private static final int REQUEST_CODE = 0x3114;


    // 地图容器
    private View containerView;
    // AMapWebView
    private MyWebView aMapWebView;
    // AMap
    private AMap aMap;
    /**
     * Owns the map's lifecycle: createAMap, destroyAMap and the Cordova onResume, onPause,
     * onSaveInstanceState and onDestroy hooks all forward to it when it is non-null.
     */
    private AMapWrapper aMapWrapper;
    // 我的位置按钮
    private View locationButton;
    // 显示地图修正角度的按钮
    private ImageButton compassNeedleButton;
    // 底部条类型按钮容器
    private LinearLayout itemTypesButtonContainer;
    // 当前地图模式
    private MapMode mapMode = MapMode.SHOW_LOCATION;


    // 是否首次定位
    private boolean isFirstLocate = true;


    // 选中的项目tab
    private byte itemType = 0;
    // 当前选中的按钮
    private View selectedButton = null;
    // Map<type:Byte,icon:BitmapDescriptor>
    private Map<Byte, BitmapDescriptor> markerIcons = new HashMap<>();
    // AMap中所有Marker的管理
    private List<Marker> myMarkers = new ArrayList<>();




    /**
     * Last known position, taken from a fix, from the map's own location or from the
     * SharedPreferences cache; it drives the my-location button and moveToMyLocation, and stays
     * null until one of these supplies a value.
     */
    private LatLng myLocation;
    /**
     * Set by activate and cleared by deactivate; onLocationChanged ignores fixes while it is null,
     * so after deactivation no fix reaches the map or the page.
     */
    private LocationSource.OnLocationChangedListener mListener;
    // 定位
    private AMapLocationClient mlocationClient;
    // 定位配置
    private AMapLocationClientOption mLocationOption;
    // 自定义地图中我的位置小蓝点的图片
    private BitmapDescriptor locationIcon;
    // 我的位置marker样式
    private MyLocationStyle myLocationStyle;

    /**
     * True from the moment the location-settings dialog is requested until it is dismissed, so
     * repeated checks show at most one dialog.
     */
    private boolean waitingForSettings;





    /**
     * 检查权限
    * */
    public void checkPermissions() {
        // When either location permission is missing, both are requested and the answer arrives in
        // onRequestPermissionResult; the location service check runs directly only when all are
        // already held.
        if(!hasPermissions()) {
            cordova.requestPermissions(this, REQUEST_CODE, PERMISSIONS);
        } else {
            checkLocationService();
        }
    }

    /**
     * 处理权限请求结果
    * */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Results for other request codes are ignored. Any denied entry stops the flow with a log
        // line, so the GPS check runs only when every requested permission was granted; an empty
        // grantResults array leaves allGranted true.
        if (requestCode == REQUEST_CODE) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            // 结果全部true
            if (allGranted) {
                Log.d("Permissions", "所有权限已授予");
                checkLocationService();
            } else {
                Log.e("Permissions", "有权限被拒绝");
            }
        }
    }

    /**
     * 判断是否拥有权限
     * */
    private boolean hasPermissions() {
        // Returns false at the first permission Cordova reports as not held, so true needs both.
        for (String permission : PERMISSIONS) {
            if (!cordova.hasPermission(permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each known action returns true and answers through callbackContext later, mostly from the UI
     * thread; an unknown action returns false. getJSONObject and getJSONArray throw JSONException
     * when the argument is absent or of another type, and that exception leaves execute.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        switch (action){
            case "createAMap":
                createAMap(args.optJSONObject(0), callbackContext);
                return true;
            case "setToBackAMap":
                setToBackAMap(callbackContext);
                return true;
            case "bringToFrontAMap":
                bringToFrontAMap(callbackContext);
                return true;
            case "destroyAMap":
                destroyAMap(callbackContext);
                return true;
            case "setTips":
                setTips(args.getJSONObject(0),callbackContext);
                return true;
            case "addItemTypeButtons":
                addItemTypeButtons(args.getJSONArray(0),callbackContext);
                return true;
            case "addMarkers":
                addMarkers(args.getJSONObject(0),callbackContext);
                return true;
            case "addClusters":
                addClusters(args.getJSONObject(0),callbackContext);
                return true;
            case "setMapMode":
                setMapMode(args.getJSONObject(0),callbackContext);
                return true;
            case "setLocationImage":
                setLocationImage(args, callbackContext);
                return true;
            case "getAddress":
                // The reverse-geocoding helper is created on first use and reused by later
                // getAddress calls.
                if(geocodeSearchHelper == null) {
                    geocodeSearchHelper = new GeocodeSearchHelper(cordova.getContext());
                }
                geocodeSearchHelper.getAddress(args.getJSONObject(0), callbackContext);
                return true;
        }

        return false;
    }

    /**
     * Decodes a base64 image, optionally given as a data URI, scales it to a 48 dp square and
     * keeps it as the custom my-location icon. The icon is read only while createAMap sets up the
     * map, so a new image shows when a map is next created, not on one already open.
     */
    private void setLocationImage(JSONArray args, CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(() -> {
            if(args.length() == 0) {
                callbackContext.error("设置定位图片失败：图片base64不可为空");
                return;
            }
            try {
                String base64Image = args.getString(0);
                String encodedImage;
                // A data URI keeps only its payload after the first comma:
                // 'data:image/png;base64,ABCD' decodes just 'ABCD'. Any other string is decoded
                // whole.
                if(base64Image.startsWith("data:image")) {
                    int start = base64Image.indexOf(",");
                    encodedImage = base64Image.substring(start + 1);
                } else {
                    encodedImage = base64Image;
                }
                // Bad base64, or bytes that do not form a bitmap, end in an exception from
                // decoding or scaling; the catch reports it and the current icon stays unchanged
                // because it is assigned last.
                byte[] bytes = Base64.decode(encodedImage, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // At density 3.0 this is 144 pixels; the image is stretched to that square
                // whatever its aspect ratio, with filtering on.
                int bitmapSize = dp(48);
                Bitmap newBitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        bitmapSize,
                        bitmapSize,
                        true
                );
               // destroyAMap clears the location style but not this icon, so every later map
               // reuses it until it is replaced.
               locationIcon = BitmapDescriptorFactory.fromBitmap(newBitmap);
            } catch (Exception e) {
                callbackContext.error("设置定位图片失败" + e.getMessage());
                return;
            }
            callbackContext.success();
        });
    }

    /**
     * Builds or rebuilds the map on the UI thread: any previous map, container, nearby list and
     * map web view are torn down, a fresh container is inflated and sized, and the map is
     * requested asynchronously. The callback succeeds only after the map is ready and the buttons
     * are wired, and the permission and GPS checks run after that.
     */
    private void createAMap(JSONObject args,CallbackContext callbackContext){
        cordova.getActivity().runOnUiThread(()->{
            // 重置首次定位
            isFirstLocate = true;
            // 重置上次camera bound
            lastCameraBound = null;
            // Privacy display and consent are reported to the AMap SDK here, before the wrapper
            // and any location client are created below.
            AMapUtilCoreApi.setCollectInfoEnable(true);
            AMapLocationClient.updatePrivacyShow(cordova.getContext(),true,true);
            AMapLocationClient.updatePrivacyAgree(cordova.getContext(),true);
            // 获取父级FrameLayout
            FrameLayout parent = (FrameLayout) webView.getView().getParent();
            // 清除原地图、地图容器、附近列表和AMapWebView
            if(aMapWebView != null){
                // Teardown is keyed on aMapWebView, so a second createAMap without destroyAMap
                // replaces the old views instead of stacking them; nearbyView is nulled so pick
                // mode builds a fresh list for the new map.
                aMapWrapper.onDestroy();
                parent.removeView(containerView);
                parent.removeView(nearbyView);
                nearbyView = null;
                aMapWebView.destroy();
                aMapWebView = null;
            }
            int bottom = args.optInt("bottom");
            int statusBarHeight = getStatusBarHeight();
            // The map fills the parent minus the status bar and the bottom inset given in dp, with
            // a missing bottom counting as 0. For a 2400 px parent, a 96 px status bar and bottom
            // 56 at density 3.0: 2400 - 96 - 168 = 2136 px. The value is kept because show mode
            // restores this height after pick mode.
            containerViewHeight = parent.getHeight() - statusBarHeight - dp(bottom);
            // 创建地图容器
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    containerViewHeight
            );
            // The container is added last to the web view's parent, so it is drawn over the page
            // until setToBackAMap brings the web view forward.
            containerView = LayoutInflater.from(cordova.getContext()).inflate(R.layout.ds_map, null);
            containerView.setLayoutParams(layoutParams);
            parent.addView(containerView);
            aMapWebView = containerView.findViewById(R.id.MyWebView);
            itemTypesButtonContainer = containerView.findViewById(R.id.bar_item_types);
            // A transparent web view lets the map stay visible behind the page wherever the page
            // paints no background after setToBackAMap.
            webView.getView().setBackgroundColor(Color.TRANSPARENT);

            // wrapper
            MAWebViewWrapper aMapWrapperWebView = new MAWebViewWrapper(aMapWebView);
            // The map draws inside the layout's web view through the wrapper; getMapAsyn hands
            // back the AMap later, and that callback posts to the UI thread again before touching
            // views or this object's fields.
            aMapWrapper = new AMapWrapper(cordova.getContext(),aMapWrapperWebView);
            aMapWrapper.onCreate();
            aMapWrapper.getMapAsyn(aMap -> {
                cordova.getActivity().runOnUiThread(()->{
                    this.aMap = aMap;

                    // 设置定位资源
                    aMap.setLocationSource(this);
                    // 设置旋转监听
                    aMap.setOnCameraChangeListener(this);
                    // 设置标点击事件监听
                    aMap.setOnMarkerClickListener(this);

                    // myLocationStyle
                    if(locationIcon != null) {
                        // A style is built only when setLocationImage has already supplied an
                        // icon; otherwise the map keeps its default location style.
                        myLocationStyle = new MyLocationStyle();
                        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
                        myLocationStyle.myLocationIcon(locationIcon);
                        aMap.setMyLocationStyle(myLocationStyle);
                    }
                    // With this object set as the location source, enabling the location layer
                    // lets the map start locating through activate.
                    aMap.setMyLocationEnabled(true);// 可触发定位并显示定位图层，设为true表示启动显示定位蓝点
                    // 获取地图当前的定位
                    Location location = aMap.getMyLocation();
                    // A position the map already holds is used at once and reported to the page;
                    // address fields are added only when it is an AMapLocation.
                    if(location != null) {
                        myLocation = new LatLng(location.getLatitude(), location.getLongitude(), false);
                        sendLocationChangedJsEvent(location);
                    }
                    // 获取上次保存的定位信息
                    if(myLocation == null) {
                        // Falls back to the position cached by recordMyLocation, so the
                        // my-location button can appear before the first fix.
                        readMyLocation();
                    }
                    // 初始化定位按钮
                    initLocationButton();
                    // 顶部按钮
                    initLeftTopBar();
                    // 初始化搜索框
                    initSearchBar();
                    // 返回
                    callbackContext.success();
                    // 检查定位权限
                    checkPermissions();
                });
            });
        });
    }

    /** 获取状态栏高度 */
    private int getStatusBarHeight() {
        // Looks up the platform status bar dimension by name; if the resource is missing, 24 is
        // returned as a pixel count without density scaling.
        int resourceId = cordova.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? cordova.getContext().getResources().getDimensionPixelSize(resourceId) : 24;
    }

    /**
     * The button is made visible here only when a position is already known; later,
     * onLocationChanged shows it on a successful fix and hides it on a failed one.
     */
    private void initLocationButton() {
        locationButton = containerView.findViewById(R.id.btn_to_my_location);
        locationButton.setOnClickListener(v -> moveToMyLocation());
        if(myLocation != null) {
            locationButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Animates to the last known position at zoom 16 with tilt and bearing reset to 0; it does
     * nothing while no position is known.
     */
    private void moveToMyLocation() {
        if(myLocation != null) {
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(
                    new CameraPosition(myLocation, 16, 0, 0));
            aMap.animateCamera(update);
        }
    }

    /**
     * The top-left bar is pushed down by the status bar height so its buttons sit below it; the
     * back button only reports 'back' to the page.
     */
    private void initLeftTopBar() {
        // 利用状态栏的高度，来控制整个顶部按钮容器的与状态栏的距离
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) (containerView.findViewById(R.id.bar_top_left).getLayoutParams());
        params.topMargin = getStatusBarHeight();
        ImageButton backButton = containerView.findViewById(R.id.btn_back);
        backButton.setOnClickListener(v -> {
            sendJsEvent("back",null);
        });
        // The compass button resets only the bearing to north, keeping target, zoom and tilt; once
        // the bearing reaches 0, onCameraChange hides the button again.
        compassNeedleButton = containerView.findViewById(R.id.btn_compass_needle);
        compassNeedleButton.setOnClickListener(v -> {
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(
                    new CameraPosition(
                            aMap.getCameraPosition().target,
                            aMap.getCameraPosition().zoom,
                            aMap.getCameraPosition().tilt,
                            0.0f
                    )
            );
            aMap.animateCamera(update);
        });
    }

    /**
     * Clicking the search bar only sends 'startSearch' to the page; nothing is searched natively.
     */
    private void initSearchBar() {
        LinearLayout searchButton = containerView.findViewById(R.id.bar_search);
        searchButton.setVisibility(View.VISIBLE);
        searchButton.setOnClickListener(v -> {
            sendJsEvent("startSearch",null);
        });
    }

    /**
     * Converts dp to pixels by the display density and truncates: 10 dp at density 2.625 gives
     * 26.25, returned as 26.
     */
    private int dp(int dp){
        final float scale = cordova.getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    /**
     * Stops location, tears down the map and its views on the UI thread and nulls every map
     * reference, so setMapMode, bringToFrontAMap and setToBackAMap then answer success without
     * acting. The stored camera box is dropped so a later map requests markers afresh.
     */
    private void destroyAMap(CallbackContext callbackContext){
        cordova.getActivity().runOnUiThread(()->{
            try {
                // deactivate clears the listener and destroys the location client, so
                // onLocationChanged ignores any later fix.
                deactivate();
                lastCameraBound = null;
                // 取消webview背景
                webView.getView().setBackgroundColor(Color.TRANSPARENT);
                if(aMapWrapper != null){
                    aMapWrapper.onPause();
                    aMapWrapper.onDestroy();
                }
                if(aMapWebView != null){
                    FrameLayout parent = (FrameLayout) webView.getView().getParent();
                    aMapWebView.stopLoading();
                    aMapWebView.removeAllViews();
                    parent.removeView(containerView);
                    // 移除拾取模式的附近列表
                    parent.removeView(nearbyView);
                    aMapWebView.destroy();
                }

                containerView = null;
                nearbyView = null;
                aMapWebView = null;
                aMapWrapper = null;
                myLocationStyle = null;
                aMap = null;
            } catch (Exception e) {
                Log.e("销毁地图出错",e.toString());
                callbackContext.error("销毁地图出错:" + e.getMessage());
                return;
            }
            callbackContext.success();
        });
    }

    private void bringToFrontAMap(CallbackContext callbackContext){
        // Without a map there is nothing to reorder, so the call still succeeds.
        if(containerView == null) {
            callbackContext.success();
            return;
        }
        cordova.getActivity().runOnUiThread(()->{
            try {
                containerView.bringToFront();
                containerView.invalidate();
            } catch (Exception e) {
                Log.e("设置地图到顶层出错",e.toString());
                callbackContext.error("设置地图到顶层出错:" + e.getMessage());
                return;
            }
            callbackContext.success();
        });
    }

    private void setToBackAMap(CallbackContext callbackContext){
        if(containerView == null) {
            callbackContext.success();
            return;
        }
        cordova.getActivity().runOnUiThread(()->{
            try {
                // Moving the web view to the front of the shared parent puts the map container
                // behind the page; bringToFrontAMap reverses this.
                webView.getView().bringToFront();
                webView.getView().invalidate();
            } catch (Exception e) {
                Log.e("设置地图到底层出错",e.toString());
                callbackContext.error("设置地图到底层出错:" + e.getMessage());
                return;
            }
            callbackContext.success();
        });
    }

    /**
     * Styles the tips text from four required keys; a missing key, or a color string that
     * Color.parseColor rejects such as 'red1', lands in the catch and is reported as an error.
     */
    private void setTips(JSONObject args,CallbackContext callbackContext){
        cordova.getActivity().runOnUiThread(()->{
            try {
                String content = args.getString("content");
                String fontColor = args.getString("fontColor");
                String backColor = args.getString("backColor");
                float size = (float) args.getDouble("fontSize");
                // 提示字体大小以sp为单位
                TextView textView = containerView.findViewById(R.id.txt_tips);
                textView.setBackgroundColor(Color.parseColor(backColor));
                textView.setText(content);
                textView.setTextColor(Color.parseColor(fontColor));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            } catch (Exception e) {
                Log.e("添加提示出错",e.toString());
                callbackContext.error("添加提示出错：" + e.getMessage());
                return;
            }
            callbackContext.success();
        });
    }

    /**
     * Adds one button per JSON entry to the bottom bar and registers each type's marker icon,
     * built from the entry's color, in markerIcons for addMarkers. Buttons are appended, so a
     * second call adds to those already present, while an icon for a repeated id replaces the
     * earlier one.
     */
    private void addItemTypeButtons(JSONArray jsonItemTypes,CallbackContext callbackContext){
        cordova.getActivity().runOnUiThread(()->{
            try {
                LayoutInflater inflater = LayoutInflater.from(cordova.getContext());
                for(int i = 0; i < jsonItemTypes.length(); ++i){
                    JSONObject jsonItemType = jsonItemTypes.getJSONObject(i);

                    // The id is narrowed to a byte, so ids above 127 wrap: 200 becomes -56, and
                    // itemType and the query type in checkMarkerData are both compared in this
                    // narrowed form.
                    byte typeId = (byte) jsonItemType.getInt("id");
                    String typeName = jsonItemType.getString("text");
                    String typeIcon = jsonItemType.optString("color");
                    Bitmap iconBitmap = null;
                    // An entry without a color gets no markerIcons entry, and its button loses the
                    // image view below.
                    if(!typeIcon.isEmpty()){
                        iconBitmap = Utils.createMarkerBitmap(cordova.getContext(),typeIcon);
                        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(iconBitmap);
                        markerIcons.put(typeId,icon);
                    }
                    // 创建按钮
                    LinearLayout button = (LinearLayout) inflater.inflate(R.layout.ds_map_item_type_button_layout,this.itemTypesButtonContainer,false);
                    ImageView icon = button.findViewById(R.id.imageView);
                    TextView text = button.findViewById(R.id.textView);
                    text.setText(typeName);
                    if(iconBitmap == null){
                        button.removeView(icon);
                    } else {
                        icon.setImageBitmap(iconBitmap);
                    }
                    // The button whose id equals the current itemType, 0 at first, starts
                    // highlighted.
                    if(typeId == this.itemType){
                        this.selectedButton = button;
                        button.setBackgroundResource(R.drawable.ds_map_border_button_active); // 设置选中按钮边框
                    }
                    // A click moves the highlight to this button and switches itemType; because
                    // the new type differs from the stored camera box, the camera event clears
                    // markers and asks the page for this type's data, while clicking the
                    // already-selected button passes the type check unchanged.
                    button.setOnClickListener(v -> {
                        if(this.selectedButton != null){
                            selectedButton.setBackgroundResource(R.drawable.ds_map_border_button); // 设置未选中按钮边框
                        }
                        v.setBackgroundResource(R.drawable.ds_map_border_button_active); // 设置选中按钮边框
                        this.selectedButton = v;
                        this.itemType = typeId;
                        sendCameraChangeFinishJsEvent(aMap.getCameraPosition());
                    });
                    itemTypesButtonContainer.addView(button);

                }
            } catch (Exception e) {
                Log.e("添加按钮出错",e.toString());
                callbackContext.error("添加按钮出错：" + e.getMessage());
                return;
            }
            callbackContext.success();
        });
    }

    /** 添加簇 */
    private void addClusters(JSONObject args,CallbackContext callbackContext){
        // Places one marker per cluster with a generated bitmap and attaches the ClusterItem so
        // onMarkerClick can read it back. Data whose query does not match the current type and
        // last camera box is not drawn.
        cordova.getActivity().runOnUiThread(()->{
            if(!checkMarkerData(args,callbackContext)) return;
            try {
                JSONArray clustersJsonArray = args.getJSONArray("clusters");
                List<ClusterItem> clusterItems = ClusterItem.fromJson(clustersJsonArray);
                for(ClusterItem clusterItem : clusterItems){
                    Bitmap iconBitmap = Utils.createClusterBitmap(cordova.getContext(),clusterItem);
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(iconBitmap);
                    // 设置anchor为(1,1)，这样设置position的latlng就处于icon右下角
                    Marker marker = aMap.addMarker(
                            new MarkerOptions()
                                    .position(new LatLng(clusterItem.latitude,clusterItem.longitude,false))
                                    .icon(icon)
                                    .anchor(1.0f,1.0f)
                    );
                    marker.setObject(clusterItem);
                    myMarkers.add(marker);
                }
            } catch (Exception e) {
                Log.e("转换json失败",e.toString());
                callbackContext.error("json格式有误");
                return;
            }
            callbackContext.success();
        });
    }

    /** 添加标点 */
    private void addMarkers(JSONObject args,CallbackContext callbackContext){
        // Places one marker per item, centered on its position, using the icon that
        // addItemTypeButtons registered for its type; a type with no registered icon passes null
        // to icon().
        cordova.getActivity().runOnUiThread(()->{
            if(!checkMarkerData(args,callbackContext)) return;
            try {
                JSONArray markersJsonArray = args.getJSONArray("markers");
                List<MarkerItem> markerItems = MarkerItem.fromJson(markersJsonArray);
                for(MarkerItem markerItem : markerItems){
                    BitmapDescriptor icon = markerIcons.getOrDefault(markerItem.type, null);
                    Marker marker = aMap.addMarker(
                            new MarkerOptions()
                                    .position(new LatLng(markerItem.latitude,markerItem.longitude,false))
                                    .icon(icon)
                                    .anchor(0.5f,0.5f)
                    );
                    marker.setObject(markerItem);
                    myMarkers.add(marker);
                }
            } catch (Exception e) {
                Log.e("转换json失败",e.toString());
                callbackContext.error("json格式有误");
                return;
            }
            callbackContext.success();
        });
    }

    /**
     * Switches between show mode and pick mode. The map check runs on the calling thread, and with
     * no map the call succeeds without change. The mode string must be an exact enum name such as
     * 'PICK_LOCATION'; any other value makes valueOf throw and is reported as a JSON error.
     */
    private void setMapMode(JSONObject args, CallbackContext callbackContext) {
        if(containerView == null || aMap == null) {
            callbackContext.success();
            return;
        }
        cordova.getActivity().runOnUiThread(()-> {
            MapMode mode;
            try {
                mode = MapMode.valueOf(args.getString("mode"));
            } catch (Exception e) {
                Log.e("读取地图模式失败",e.toString());
                callbackContext.error("json格式有误");
                return;
            }
            // Show mode hides the nearby list, puts this object back as camera listener and
            // restores the height computed in createAMap, then forces a fresh marker request.
            if (mode == MapMode.SHOW_LOCATION) {
                if(nearbyView != null) {
                    nearbyView.setVisibility(View.GONE);
                }
                aMap.setOnCameraChangeListener(this);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        containerViewHeight
                );
                containerView.setLayoutParams(layoutParams);
                itemTypesButtonContainer.setVisibility(View.VISIBLE);
                containerView.findViewById(R.id.txt_tips_container).setVisibility(View.VISIBLE);
                containerView.findViewById(R.id.bar_search).setVisibility(View.VISIBLE);
                // 手动触发一次去请求标点信息（拾取模式已清除标点，需重置上次相机边界）
                lastCameraBound = null;
                sendCameraChangeFinishJsEvent(aMap.getCameraPosition());
            } else {
                // 隐藏条类型按钮容器
                itemTypesButtonContainer.setVisibility(View.GONE);
                // 隐藏提示
                containerView.findViewById(R.id.txt_tips_container).setVisibility(View.GONE);
                // 隐藏搜索按钮
                containerView.findViewById(R.id.bar_search).setVisibility(View.GONE);
                // 清除所有标点
                for (Marker myMarker : myMarkers) {
                    // Pick mode shows no item markers, so every marker, cluster markers included,
                    // is removed and the list emptied.
                    myMarker.remove();
                }
                myMarkers.clear();

                // The nearby list is built once per map; later switches to pick mode only show it,
                // re-install its camera listener and redo the half-and-half layout, because show
                // mode replaced both.
                if(nearbyView == null) {
                    // 创建附近view（底部列表视图）
                    initNearbyView();
                } else {
                    nearbyView.setVisibility(View.VISIBLE);
                    // 重新设置附近列表的相机监听
                    aMap.setOnCameraChangeListener(nearbyCameraChangeListener);
                    FrameLayout parent = (FrameLayout) webView.getView().getParent();
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            parent.getHeight() / 2
                    );
                    // A top margin of half the parent height places the list in the lower half and
                    // the map container in the upper half: a 2400 px parent gives 1200 px to each.
                    layoutParams.topMargin = parent.getHeight() / 2;
                    nearbyView.setLayoutParams(layoutParams);
                    FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            parent.getHeight() / 2
                    );
                    containerView.setLayoutParams(layoutParams2);
                }
                // The list is raised above the map container, then the camera moves to the known
                // position, if there is one.
                nearbyView.bringToFront();
                moveToMyLocation();
            }
            callbackContext.success();
        });
    }

    /**
     * Creates the pick-mode list under the map and the POI search that fills it. Every camera stop
     * clears the list and searches around the new center, and scrolling to the end loads the next
     * page of that search. isPoiSearchV2Loading and poiSearchV2LoadAllPages stop scrolling from
     * asking while a page is loading or after the last one.
     */
    private void initNearbyView(){
        FrameLayout parent = (FrameLayout) webView.getView().getParent();
        nearbyView = LayoutInflater.from(cordova.getContext()).inflate(R.layout.ds_map_nearby, null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                parent.getHeight() / 2
        );
        layoutParams.topMargin = parent.getHeight() / 2;
        nearbyView.setLayoutParams(layoutParams);
        parent.addView(nearbyView);

        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                parent.getHeight() / 2
        );
        containerView.setLayoutParams(layoutParams2);

        RecyclerView nearbyRecyclerView = nearbyView.findViewById(R.id.nearby_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(cordova.getContext());
        nearbyRecyclerView.setLayoutManager(layoutManager);
        // 创建附近列表适配器
        nearbyAdapter = new NearbyAdapter(new ArrayList<>());
        nearbyRecyclerView.setAdapter(nearbyAdapter);
        // The item listener does nothing, but because it is non-null the adapter still tints a
        // tapped row.
        nearbyAdapter.setOnItemClickListener(poiItem -> {
        });
        // Paging waits until a search object exists, which happens at the first camera stop in
        // pick mode.
        nearbyRecyclerView.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if(poiSearchV2 == null) {
                return;
            }
            // The count includes the footer row, so the test fires once the footer is visible:
            // with 20 places plus the footer the count is 21, and last-visible position 20 asks
            // for page 2.
            int totalCount = layoutManager.getItemCount();
            // 最后一项可见时尝试加载下一页
            if (layoutManager.findLastVisibleItemPosition() >= totalCount - 1
                    && !isPoiSearchV2Loading
                    // 当前没有更多数据要加载，跳过
                    && !poiSearchV2LoadAllPages) {
                // The flag is set before the async search, so further scroll events wait until
                // onPoiSearched clears it.
                isPoiSearchV2Loading = true;
                nearbyAdapter.setFooterState(NearbyAdapter.FooterState.LOADING);
                // get current pageIndex
                int pageIndex = poiSearchV2.getQuery().getPageNum();
                // 加载下页数据
                poiSearchV2.getQuery().setPageNum(pageIndex + 1);
                poiSearchV2.searchPOIAsyn();
            }
        });
        // Kept in a field so pick mode can re-install this listener after show mode has replaced
        // it with the plugin itself.
        aMap.setOnCameraChangeListener(nearbyCameraChangeListener = new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // clear items
                nearbyAdapter.clear();
                // A camera stop starts a new search: results are cleared, the end-of-results flag
                // is reset and the footer shows loading while page 1 is fetched.
                poiSearchV2LoadAllPages = false;
                isPoiSearchV2Loading = true;
                nearbyAdapter.setFooterState(NearbyAdapter.FooterState.LOADING);
                // camera location
                LatLonPoint cameraLonLat = new LatLonPoint(
                        cameraPosition.target.latitude,
                        cameraPosition.target.longitude
                );
                // reset poi search v2
                if(poiSearchV2 == null) {
                    createPoiSearchV2();
                } else {
                    // An existing search restarts at page 1 instead of being rebuilt.
                    poiSearchV2.getQuery().setPageNum(1);
                }
                // 设置搜索位置参数（500米范围内）并发起请求
                PoiSearchV2.SearchBound searchBound = new PoiSearchV2.SearchBound(
                        cameraLonLat,
                        500,
                        true
                );
                // Places within 500 m of the camera target are searched, with the center taken
                // from the camera position passed to this callback.
                poiSearchV2.setBound(searchBound);
                poiSearchV2.searchPOIAsyn();
            }
        });
    }

    private void createPoiSearchV2() {
        // Empty keyword and type, 20 results per page starting at page 1; the area is supplied
        // later through setBound.
        PoiSearchV2.Query poiQuery = new PoiSearchV2.Query("", "", "");
        poiQuery.setPageSize(20);
        poiQuery.setPageNum(1) ;
        // If construction fails, loading is cleared and the footer hidden, and poiSearchV2 stays
        // null so the scroll listener keeps skipping.
        try {
            poiSearchV2 = new PoiSearchV2(cordova.getContext(), poiQuery);
        } catch (Exception e) {
            Log.e("创建PoiSearchV2失败",e.toString());
            isPoiSearchV2Loading = false;
            nearbyAdapter.setFooterState(NearbyAdapter.FooterState.HIDE);
            return;
        }
        poiSearchV2.setOnPoiSearchListener(new PoiSearchV2.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResultV2 poiResult, int resultCode) {
                isPoiSearchV2Loading = false;
                nearbyAdapter.setFooterState(NearbyAdapter.FooterState.HIDE);
                // On a failed result the loading flag is cleared, the footer hidden and the page
                // number stepped back, so the next scroll asks for the failed page again.
                if(resultCode == AMapException.CODE_AMAP_SUCCESS) {
                    List<PoiItemV2> poiItemV2List = poiResult.getPois();
                    // 未返回数据则说明没有更多了
                    poiSearchV2LoadAllPages = poiItemV2List.isEmpty();
                    // An empty page marks the end of results: the footer switches to 'no more' and
                    // the scroll listener stops asking. A non-empty page leaves the footer hidden
                    // and is appended.
                    if(poiSearchV2LoadAllPages) {
                        nearbyAdapter.setFooterState(NearbyAdapter.FooterState.NO_MORE);
                    }
                    nearbyAdapter.addMore(poiItemV2List);
                } else {
                    poiSearchV2.getQuery().setPageNum(poiSearchV2.getQuery().getPageNum() - 1);
                }
            }

            @Override
            public void onPoiItemSearched(PoiItemV2 poiItemV2, int resultCode) {

            }
        });
    }

    // 保存上次相机边界，用于防止重复触发
    private CameraBound lastCameraBound;

    /** 检查数据是否对应当前的类型和上次的相机边界 */
    private boolean checkMarkerData(JSONObject args,CallbackContext callbackContext){
        // With no stored box, as after createAMap, destroyAMap or a switch to show mode, any data
        // is accepted.
        if(lastCameraBound == null) return true;
        try {
            JSONObject query = args.getJSONObject("query");
            byte type = (byte) query.getInt("type");
            double north = query.getDouble("north");
            double south = query.getDouble("south");
            double east = query.getDouble("east");
            double west = query.getDouble("west");
            // Doubles are compared exactly, so the query must carry exactly the bounds stored in
            // lastCameraBound, and its type must equal the selected itemType.
            return this.itemType == type &&
                    this.lastCameraBound.north == north &&
                    this.lastCameraBound.south == south &&
                    this.lastCameraBound.east == east &&
                    this.lastCameraBound.west == west;
        } catch (Exception e) {
            Log.e("转换json失败",e.toString());
            callbackContext.error("json格式有误");
        }
        // This is reached only after a JSON error has already been reported to the callback; it
        // returns false, so the caller adds nothing and does not answer again.
        return false;
    }

    /**
     * Re-enables the location layer on return, because onPause stopped and discarded the location
     * client.
     */
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        if(aMapWrapper != null){
            aMapWrapper.onResume();
        }
        if(aMap != null){
            aMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Pauses the map and stops location; deactivate nulls the client, so the next activate builds
     * a new one.
     */
    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        if(aMapWrapper != null){
            aMapWrapper.onPause();
        }
        deactivate();
    }

    /**
     * Lets the map wrapper add its state to the bundle Cordova saves.
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle outState = super.onSaveInstanceState();
        if(aMapWrapper != null){
            aMapWrapper.onSaveInstanceState(outState);
        }
        return outState;
    }

    /**
     * Releases the map and any remaining location client when the plugin is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(aMapWrapper != null){
            aMapWrapper.onDestroy();
        }
        if(mlocationClient != null){
            mlocationClient.onDestroy();
        }
    }

    /**
     * Fixes are handled only while the map has activated this source. A successful fix is reported
     * to the page, passed to the map's location layer, cached and used once to center the map; a
     * failed fix hides the my-location button and is only logged.
     */
    @Override
    public void onLocationChanged(AMapLocation location) {
        if (mListener != null && location != null) {
            if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                // 发送定位信息到JS
                sendLocationChangedJsEvent(location);
                mListener.onLocationChanged(location);// 显示系统小蓝点
                // 本地使用的地图坐标转换
                myLocation = new LatLng(location.getLatitude(), location.getLongitude(), false);
                cordova.getActivity().runOnUiThread(()-> locationButton.setVisibility(View.VISIBLE));
                // 记录定位信息
                recordMyLocation();
                //地图默认设置定位蓝点到屏幕中央
                setMapCenterWithMyLocation();
                Log.d("mapcore", "onLocationChanged " + location);
            } else {
                //显示错误信息ErrCode是错误码，errInfo是错误信息，详见错误码表。
                cordova.getActivity().runOnUiThread(()-> locationButton.setVisibility(View.GONE));
                Log.d("AmapErr", "定位失败," + location.getErrorCode() + ": " + location.getErrorInfo());
            }
        }
    }

    /**
     * Stores the position as floats, which keep about seven significant digits: 121.4737021 is
     * stored as about 121.47370, close to a meter of precision.
     */
    private void recordMyLocation() {
        SharedPreferences sharedPreferences = cordova.getContext().getSharedPreferences("map_data", Context.MODE_PRIVATE);
        sharedPreferences
                .edit()
                .putFloat("lat", (float) myLocation.latitude)
                .putFloat("lng", (float) myLocation.longitude)
                .apply();
    }

    private void readMyLocation() {
        SharedPreferences sharedPreferences = cordova.getContext().getSharedPreferences("map_data", Context.MODE_PRIVATE);
        // A missing key yields 200, which lies outside every valid latitude and longitude, so the
        // check below treats it as no cached position.
        double lat = sharedPreferences.getFloat("lat", 200);
        double lng = sharedPreferences.getFloat("lng", 200);
        if(lat < 200 && lng < 200) {
            myLocation = new LatLng(lat, lng);
        }
    }

    /** 设置地图中心为当前位置 */
    private void setMapCenterWithMyLocation(){
        // Only the first successful fix after createAMap moves the camera, at zoom 16; later fixes
        // leave the user's view alone.
        if(isFirstLocate){
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 16));
            isFirstLocate = false;
        }
    }

    /** 发送位置信息给JS */
    private void sendLocationChangedJsEvent(Location location) {
        // A plain Location gives only coordinates; an AMapLocation also adds province, city,
        // district, adCode and address.
        AMapLocation aMapLocation;
        if(location instanceof AMapLocation){
            aMapLocation = (AMapLocation) location;
        } else {
            aMapLocation = null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("longitude",location.getLongitude());
            jsonObject.put("latitude",location.getLatitude());
            if(aMapLocation != null){
                jsonObject.put("province", aMapLocation.getProvince());
                jsonObject.put("city", aMapLocation.getCity());
                jsonObject.put("district", aMapLocation.getDistrict());
                jsonObject.put("adCode", aMapLocation.getAdCode());
                jsonObject.put("address", aMapLocation.getAddress());
            }
        } catch (Exception e) {
            Log.e("定位转JSON出错",e.toString());
            return;
        }
        sendJsEvent("locationChanged",jsonObject);
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        // Stores the map's listener and, on first activation, starts a high-accuracy client with
        // address lookup that reports to onLocationChanged; when a client already exists only the
        // listener is replaced. A failure to build the client is rethrown as an unchecked
        // RuntimeException.
        mListener = listener;
        if (mlocationClient == null) {
            try {
                mlocationClient = new AMapLocationClient(cordova.getContext());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            mLocationOption = new AMapLocationClientOption();
            // 需要返回地址信息
            mLocationOption.setNeedAddress(true);
            //set定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位回调监听
            mlocationClient.setLocationListener(this);
            //给定位客户端对象设置定位参数
            mlocationClient.setLocationOption(mLocationOption);

            //启动定位
            mlocationClient.startLocation();
        }
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        // Destroying and nulling the client means the next activate builds a new one with fresh
        // options.
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    /**
     * Marker被点击
     * */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Centers on the marker's position at its own clickZoom, flat and north-up, then sends the
        // attached data to the page as 'markerClick' by serializing it with Gson and parsing the
        // result into a JSONObject. A serialization failure is only logged, and the camera move
        // still happens.
        MarkerData markerData = (MarkerData) marker.getObject();
        // 移动到当前marker位置
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(
                new CameraPosition(
                        new LatLng(markerData.latitude,markerData.longitude,false),
                        markerData.clickZoom,
                        0.0f,
                        0.0f
                )
        );
        aMap.animateCamera(cameraUpdate);
        // 将markerData序列化为json,同时发送js事件给前端
        try {
            String markerDataJsonString = new Gson().toJson(markerData);
            JSONObject markerDataJson = new JSONObject(markerDataJsonString);
            sendJsEvent("markerClick",markerDataJson);
        } catch (Exception e) {
            Log.e("序列标记数据",e.toString());
        }
        return false;
    }

    /**
     * Drives the compass button while the camera moves: hidden at bearing 0, otherwise rotated by
     * the bearing, so at bearing 90 the needle image is turned 90 degrees.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if(this.compassNeedleButton != null){
            if(cameraPosition.bearing == 0) {
                this.compassNeedleButton.setVisibility(View.GONE);
            } else {
                // 指南针按地图方向旋转
                this.compassNeedleButton.setRotation(cameraPosition.bearing);
                this.compassNeedleButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Receives camera stops only in show mode; pick mode installs the nearby listener in its
     * place.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        sendCameraChangeFinishJsEvent(cameraPosition);
    }

    /**
     * Computes the visible box and asks the page for new markers only on a real change: a
     * different item type, a center moved more than 500 m, or a zoom change above 0.01. With the
     * same type, a 300 m pan and zoom 16.0 to 16.005, nothing is sent; a 600 m pan sends a
     * request. When it sends, the box is stored and all markers are removed first.
     */
    void sendCameraChangeFinishJsEvent(CameraPosition cameraPosition){
        getCameraBound(cameraPosition, cameraBound -> {
            Log.d("zoom", String.valueOf(cameraBound.zoom));
            // 类型改变、中心移动超过500米或缩放改变时才重新请求
            if(this.lastCameraBound == null ||
                    this.lastCameraBound.type != this.itemType ||
                    (AMapUtils.calculateLineDistance(
                            new LatLng(this.lastCameraBound.centerLatitude,this.lastCameraBound.centerLongitude,false),
                            new LatLng(cameraBound.centerLatitude,cameraBound.centerLongitude,false)
                    ) > 500.0f || Math.abs(cameraPosition.zoom - this.lastCameraBound.zoom) > 0.01f)){
                this.lastCameraBound = cameraBound;
                // 清除所有标点
                for (Marker myMarker : myMarkers) {
                    myMarker.remove();
                }
                myMarkers.clear();
                // 发送数据给js
                JSONObject json = cameraBound.toJSON();
                if(json != null){
                    sendJsEvent("cameraChangeFinish",json);
                }
            }
        });
    }

    /**
     * Converts the four screen corners of the map view into coordinates through nested async
     * projection calls, so the box is built only once all four are known, then hands it to the
     * callback with type, zoom, center, bearing and tilt. Corners at latitudes 30.1, 30.2, 29.9
     * and 30.0 give north 30.2 and south 29.9.
     */
    private void getCameraBound(CameraPosition cameraPosition, AMapCallback<CameraBound> callback){
        int width = aMapWebView.getWidth();
        int height = aMapWebView.getHeight();
        Projection projection = aMap.getProjection();
        projection.fromScreenLocation(new Point(0,0), topLeft->{
            projection.fromScreenLocation(new Point(width,0),topRight->{
                projection.fromScreenLocation(new Point(0,height),bottomLeft->{
                    projection.fromScreenLocation(new Point(width,height),bottomRight->{
                        CameraBound cameraBound = new CameraBound();
                        cameraBound.type = this.itemType;
                        cameraBound.zoom = cameraPosition.zoom;
                        cameraBound.centerLatitude = cameraPosition.target.latitude;
                        cameraBound.centerLongitude = cameraPosition.target.longitude;
                        // Each edge takes the extreme of all four corners, so the box encloses the
                        // whole view whatever the map's bearing.
                        cameraBound.north = Math.max(Math.max(topLeft.latitude, topRight.latitude), Math.max(bottomLeft.latitude, bottomRight.latitude));
                        cameraBound.south = Math.min(Math.min(topLeft.latitude, topRight.latitude), Math.min(bottomLeft.latitude, bottomRight.latitude));
                        cameraBound.east = Math.max(Math.max(topLeft.longitude, topRight.longitude), Math.max(bottomLeft.longitude, bottomRight.longitude));
                        cameraBound.west = Math.min(Math.min(topLeft.longitude, topRight.longitude), Math.min(bottomLeft.longitude, bottomRight.longitude));
                        cameraBound.bearing = cameraPosition.bearing;
                        cameraBound.tilt = cameraPosition.tilt;
                        callback.onCallback(cameraBound);
                    });
                });
            });
        });
    }

    /**
     * Only the GPS provider is checked; when it is off, the user is offered the system location
     * settings.
     */
    public void checkLocationService(){
        if(!isLocationServiceProviderEnabled(cordova)) {
            showEnableGPSDialog();
        }
    }

    private static boolean isLocationServiceProviderEnabled(CordovaInterface cordova) {
        LocationManager manager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void showEnableGPSDialog(){
        // The flag is cleared when the dialog is dismissed, so a later check can show it again.
        if (waitingForSettings) return; // 已有弹窗，避免重复弹
        waitingForSettings = true;

        // The flag is set before posting, so calls made before the dialog appears still see it and
        // return. The dialog cannot be cancelled by back or an outside touch, so one of its two
        // buttons must close it; the positive button opens the system location settings first.
        cordova.getActivity().runOnUiThread(() -> {
            AlertDialog alertDialog = new AlertDialog.Builder(cordova.getActivity())
                    .setTitle("提示")
                    .setMessage("定位服务未开启，是否前往设置开启？")
                    .setCancelable(false)
                    .setPositiveButton("去设置", (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        cordova.getActivity().startActivity(intent);
                        dialog.dismiss();
                    })
                    .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                    .setOnDismissListener(dialog -> waitingForSettings = false)
                    .create();
            // 设置背景为纯白色（忽略主题）
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            alertDialog.show();
        });
    }


    /**
     * 发送Location数据到JS
     * */
    private void sendLocation(Location location, CallbackContext callbackContext) {
        // Replies with latitude and longitude only; a null callback is skipped on both the success
        // and the error path.
        JSONObject json = new JSONObject();
        try {
            json.put("latitude",location.getLatitude());
            json.put("longitude",location.getLongitude());
            if(callbackContext != null) callbackContext.success(json);
        } catch (JSONException e) {
            if(callbackContext != null) callbackContext.error("JSON 转换错误");
        }
    }



    /** 发送事件,指定eventName和传递参数(可选) */
    private void sendJsEvent(String eventName,JSONObject details){
        // Builds a dispatchEvent call with the name inside single quotes and the details inlined
        // as a JSON literal: sendJsEvent("back", null) yields window.dispatchEvent(new
        // CustomEvent('back', { detail: null }));
        String js = "window.dispatchEvent(new CustomEvent('" + eventName + "', { detail: " + (details == null ? null : details.toString()) + " }));";
        sendJsToWeb(js);
    }

    /** WebView发送JS */
    private void sendJsToWeb(String js) {
        // Runs on the UI thread, where Android requires WebView calls to be made. The system
        // engine path uses evaluateJavascript with a callback that ignores the result; other
        // engines, or any exception, fall back to loading a javascript: URL.
        cordova.getActivity().runOnUiThread(()->{
            try {
                if(webView.getEngine() instanceof SystemWebViewEngine){
                    // 使用原生的 evaluateJavascript()
                    WebView systemWebView = (WebView) ((SystemWebViewEngine) webView.getEngine()).getView();
                    ValueCallback<String> callback = new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {}
                    };
                    systemWebView.evaluateJavascript(js, callback);
                } else {
                    webView.loadUrl("javascript:" + js);
                }
            } catch (Exception e) {
                webView.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * Created at the first pick-mode camera stop and reused afterwards; its query's page number is
     * the paging cursor shared by the scroll listener and onPoiSearched.
     */
    private PoiSearchV2 poiSearchV2;
    private NearbyAdapter nearbyAdapter;
    /**
     * True from a search request until its reply arrives; the scroll listener requests no further
     * page meanwhile.
     */
    private boolean isPoiSearchV2Loading = false;
    /**
     * Set when a page comes back empty and cleared at each camera stop.
     */
    private boolean poiSearchV2LoadAllPages = false;

    /**
     * The pick-mode list in the lower half of the parent; null until pick mode is first used, and
     * again after the map is destroyed or recreated.
     */
    private View nearbyView;
    // 拾取模式的相机监听
    private AMap.OnCameraChangeListener nearbyCameraChangeListener;

    /**
     * Map height in show mode, computed in createAMap and reapplied by setMapMode when returning
     * from pick mode.
     */
    private int containerViewHeight;

    // 逆地编码Helper
    private GeocodeSearchHelper geocodeSearchHelper;

    /**
     * setMapMode matches these names exactly through valueOf.
     */
    enum MapMode{
        SHOW_LOCATION, PICK_LOCATION
    }

    /**
     * Receives the POI of a tapped row in the nearby list.
     */
    interface OnPoiItemClickListener {
        void onItemClick(PoiItemV2 poiItemV2);
    }

    /**
     * Shows the POI rows followed by a single footer row whose state is loading, no more or
     * hidden; the footer sits at position data.size(), so the item count is one more than the data
     * size.
     */
    static class NearbyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private OnPoiItemClickListener clickListener;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_FOOTER = 2;
        private final List<PoiItemV2> data;
        public enum FooterState { LOADING, NO_MORE, HIDE }

        private FooterState footerState = FooterState.HIDE;

        public NearbyAdapter(List<PoiItemV2> data) { this.data = data; }

        /**
         * A state change refreshes only the footer row.
         */
        public void setFooterState(FooterState state) {
            this.footerState = state;
            notifyItemChanged(data.size());
        }

        public void setOnItemClickListener(OnPoiItemClickListener listener) {
            clickListener = listener;
        }

        /**
         * Appends and notifies only the new range: with 20 rows and 20 more, positions 20 to 39
         * are inserted and the footer moves to 40.
         */
        public void addMore(List<PoiItemV2> more) {
            int start = this.data.size();
            this.data.addAll(more);
            notifyItemRangeInserted(start, more.size());
        }

        /**
         * Removes every row and refreshes the whole list, leaving only the footer.
         */
        public void clear() {
            this.data.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            if (position == data.size()) return TYPE_FOOTER;
            return TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            return data.size() + 1; // 多一个 footer
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_FOOTER) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.ds_map_nearby_footer, parent, false);
                return new FooterViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.ds_map_nearby_item, parent, false);
                return new ItemViewHolder(v);
            }
        }

        /**
         * Footer holders bind the current state; item holders show the POI title and snippet and
         * get a fresh click listener on each bind, because holders are reused for other rows.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof FooterViewHolder) {
                FooterViewHolder footerVH = (FooterViewHolder) holder;
                footerVH.bind(footerState);
            } else {
                PoiItemV2 item = data.get(position);
                ItemViewHolder itemVH = (ItemViewHolder) holder;
                itemVH.tvName.setText(item.getTitle());
                itemVH.tvAddress.setText(item.getSnippet());
                // A tap tints the row and passes its POI to the listener, but only when a listener
                // is set.
                holder.itemView.setOnClickListener(view -> {
                    if(clickListener != null) {
                        holder.itemView.setBackgroundColor(0xFFDDDDDD);
                        clickListener.onItemClick(item);
                    }
                });
            }
        }
    }

    /**
     * Caches the name and address views of one nearby row.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvAddress;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.item_name);
            tvAddress = itemView.findViewById(R.id.item_address);
        }
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView text;

        FooterViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.footer_text);
        }

        /**
         * HIDE sets the footer to GONE so it takes no space; the other two states show it with
         * their text.
         */
        void bind(NearbyAdapter.FooterState state) {
            switch (state) {
                case LOADING:
                    text.setText("加载中...");
                    itemView.setVisibility(View.VISIBLE);
                    break;
                case NO_MORE:
                    text.setText("没有更多了");
                    itemView.setVisibility(View.VISIBLE);
                    break;
                case HIDE:
                    itemView.setVisibility(View.GONE);
                    break;
            }
        }
    }

}

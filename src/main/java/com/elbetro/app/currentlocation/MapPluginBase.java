/*
 * Embeds an AMap map in a Cordova app as a native container laid over the Cordova web view, driven
 * by JS actions routed through execute. createAMap inflates the layout and waits for the map to be
 * ready. It then registers this plugin as location source, camera listener and marker listener,
 * builds the buttons, and finally asks for permissions and checks GPS. Location fixes, settled
 * camera bounds and button taps travel back to the page as window CustomEvents through
 * sendJsEvent. Fields such as aMap, containerView and the location client are shared state that
 * destroyAMap clears and createAMap rebuilds; most view work is posted to the UI thread.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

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
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.apis.utils.core.api.AMapUtilCoreApi;
import com.elbetro.app.R;
import com.elbetro.app.map.MAWebViewWrapper;
import com.elbetro.app.map.MyWebView;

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

public class MapPluginBase extends CordovaPlugin implements LocationSource,
        AMapLocationListener,
        AMap.OnCameraChangeListener,
        AMap.OnMarkerClickListener {

    /**
     * Set in the getMapAsyn callback of createAMap; null before the map is ready and after
     * destroyAMap.
     */
    protected AMap aMap;
    /**
     * Both location permissions are requested together and checked one by one in hasPermissions.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    /**
     * Lets onRequestPermissionResult tell this plugin's request apart from others.
     */
    private static final int REQUEST_CODE = 0x3114;
    private LinearLayout itemTypesButtonContainer;
    /**
     * True until the first successful fix has moved the camera; createAMap resets it so each new
     * map centers once.
     */
    private boolean isFirstLocate = true;
    private View locationButton;
    /**
     * Last known position, taken from the map, a live fix or the saved preferences; while null the
     * location button stays hidden and does nothing.
     */
    private LatLng myLocation;
    private MyWebView aMapWebView;
    private AMapWrapper aMapWrapper;
    private View containerView;
    private ImageButton compassNeedleButton;
    /**
     * Bounds last sent to the page; compared against new bounds to suppress small moves, and null
     * forces the next event out.
     */
    private CameraBound lastCameraBound;
    private GeocodeSearchHelper geocodeSearchHelper;
    /**
     * Copied into each CameraBound, so a different value forces a new cameraChangeFinish event.
     */
    private byte itemType = 0;
    private View selectedButton = null;
    private Map<Byte, BitmapDescriptor> markerIcons = new HashMap<>();
    /**
     * Each marker here is removed from the map whenever a new cameraChangeFinish event is sent.
     */
    private List<Marker> myMarkers = new ArrayList<>();

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Results for any other request code are ignored.
        if (requestCode == REQUEST_CODE) {
            boolean allPermissionsGranted = true;
            // An empty grantResults array skips the loop and leaves the flag true.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }

            // Full grant continues to the GPS check; any denial is only logged.
            if (allPermissionsGranted) {
                Log.d("Permissions", "所有权限已授予");
                checkLocationService();
            } else {
                Log.e("Permissions", "有权限被拒绝");
            }
        }
    }

    /**
     * Only asks when at least one permission is missing; when all are already held, it goes
     * straight on to checkLocationService.
     */
    public void checkPermissions() {
        if (!hasPermissions()) {
            cordova.requestPermissions(this, REQUEST_CODE, PERMISSIONS);
        } else {
            checkLocationService();
        }
    }

    /**
     * Returns true only when every entry of PERMISSIONS is already held.
     */
    private boolean hasPermissions() {
        for (String permission : PERMISSIONS) {
            if (!cordova.hasPermission(permission)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The five known actions return true and answer later through callbackContext; false lets
        // Cordova report the action as unknown.
        switch (action) {
            case "createAMap":
                this.createAMap(args.optJSONObject(0), callbackContext);
                return true;
            case "destroyAMap":
                this.destroyAMap(callbackContext);
                return true;
            case "bringToFrontAMap":
                this.bringToFrontAMap(callbackContext);
                return true;
            case "setToBackAMap":
                this.setToBackAMap(callbackContext);
                return true;
            case "setLocationImage":
                this.setLocationImage(args,callbackContext);
                return true;
            default:
                return false;
        }
    }
    /**
     * Kept across maps and applied only in createAMap's ready callback, so setLocationImage must
     * run before createAMap to affect that map.
     */
    private BitmapDescriptor locationIcon;
    private MyLocationStyle myLocationStyle;
    /**
     * Expects the image as base64 in the first argument, with or without a data URL prefix.
     */
    private void setLocationImage(JSONArray args, CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(() -> {
            if (args.length() == 0) {
                callbackContext.error("设置定位图片失败：图片base64不可为空");
                return;
            }
            try {
                String base64Image = args.getString(0);
                // Only strings starting with data:image are cut after the first comma, so
                // "data:image/png;base64,XYZ" becomes "XYZ"; plain base64 is decoded as given.
                if (base64Image.startsWith("data:image")) {
                    // 去掉`data:image/png;base64,`前缀
                    base64Image = base64Image.substring(base64Image.indexOf(",") + 1);
                }

                byte[] data = Base64.decode(base64Image, Base64.DEFAULT);
                // decodeByteArray returns null for data that isn't an image; the scaling call then
                // throws and the catch reports the error.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Scaled to a 48 dp square regardless of aspect ratio; at density 3.0 that is 144
                // by 144 pixels.
                int size = dp(48);
                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
                locationIcon = BitmapDescriptorFactory.fromBitmap(newBitmap);
            } catch (Exception e) {
                callbackContext.error("设置定位图片失败" + e.getMessage());
                return;
            }
            callbackContext.success();
        });
    }

    /**
     * Reads an optional "bottom" inset in dp from the first argument; the callback succeeds once
     * the map is ready, not when this returns.
     */
    private void createAMap(JSONObject args, CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(() -> {
            // Resets per-map state so the first fix recenters and the first camera event is always
            // sent.
            isFirstLocate = true;
            lastCameraBound = null;
            // 合规
            AMapUtilCoreApi.setCollectInfoEnable(true);
            AMapLocationClient.updatePrivacyShow(cordova.getContext(), true, true);
            AMapLocationClient.updatePrivacyAgree(cordova.getContext(), true);
            // The map container becomes a sibling of the Cordova web view inside the same
            // FrameLayout.
            FrameLayout parent = (FrameLayout) webView.getView().getParent();
            // 初始化
            if (aMapWebView != null) {
                aMapWrapper.onDestroy();
                parent.removeView(containerView);
                aMapWebView.destroy();
                aMapWebView = null;
            }
            // 加载视图
            containerView = LayoutInflater.from(cordova.getContext())
                    .inflate(R.layout.ds_map, null);
            parent.addView(containerView);
            aMapWebView = containerView.findViewById(R.id.MyWebView);
            itemTypesButtonContainer = containerView.findViewById(R.id.bar_item_types);
            // 配置布局
            int bottom = args.optInt("bottom");
            int statusBarHeight = getStatusBarHeight();
            // Example: parent 2000 px high, status bar 80 px, bottom 56 dp at density 3.0 gives
            // 2000 - 80 - 168 = 1752 px.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(parent.getWidth(), parent.getHeight() -
                    statusBarHeight -
                    dp(bottom));
            containerView.setLayoutParams(layoutParams);
            // 配置透明背景
            webView.getView().setBackgroundColor(Color.TRANSPARENT);
            MAWebViewWrapper webViewWrapper = new MAWebViewWrapper(aMapWebView);
            aMapWrapper = new AMapWrapper(cordova.getContext(), webViewWrapper);
            aMapWrapper.onCreate();
            // The ready callback is posted back to the UI thread because everything it does
            // touches views.
            aMapWrapper.getMapAsyn(aMap -> {
                cordova.getActivity().runOnUiThread(() -> {
                    // The lambda parameter shadows the field, hence the explicit this.
                    this.aMap = aMap;
                    // 设置地图默认定位源和相机受控监听
                    this.aMap.setLocationSource(this);
                    this.aMap.setOnCameraChangeListener(this);
                    this.aMap.setOnMarkerClickListener(this);
                    if (locationIcon != null) {
                        myLocationStyle = new MyLocationStyle();
                        // The custom style is set only when an icon was supplied earlier.
                        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
                        myLocationStyle.myLocationIcon(locationIcon);
                        this.aMap.setMyLocationStyle(myLocationStyle);
                    }
                    this.aMap.setMyLocationEnabled(true);
                    // getMyLocation can return null before any fix; the saved position is the
                    // fallback.
                    Location location = this.aMap.getMyLocation();
                    if (location != null) {
                        myLocation = new LatLng(location.getLatitude(), location.getLongitude(), false);
                        MapPluginBase.this.sendLocationChangedJsEvent(location);
                    }
                    if (myLocation == null) {
                        readMyLocation();
                    }
                    initLocationButton();
                    initLeftTopBar();
                    initSearchBar();
                    // Success is sent before the permission check, so the page hears of the map
                    // whether or not permissions are granted.
                    callbackContext.success();
                    checkPermissions();
                });
            });
        });
    }

    /**
     * Returns the system status bar height in pixels; when the dimension isn't found, 24 is
     * returned as raw pixels without density scaling.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = cordova.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = cordova.getContext().getResources().getDimensionPixelSize(resourceId);
        } else {
            result = 24;
        }
        return result;
    }

    /**
     * A tap animates to myLocation at zoom 16 with tilt and bearing 0; the button is shown here
     * only if a position is already known.
     */
    private void initLocationButton() {
        // 直接定位
        locationButton = containerView.findViewById(R.id.btn_to_my_location);
        locationButton.setOnClickListener(view -> {
            if (myLocation != null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(myLocation,
                        16,
                        0,
                        0));
                aMap.animateCamera(cameraUpdate);
            }
        });
        if (myLocation != null) {
            locationButton.setVisibility(View.VISIBLE);
        }
    }

    private void initLeftTopBar() {
        LinearLayout topLeftBar = containerView.findViewById(R.id.bar_top_left);
        ((ViewGroup.MarginLayoutParams) topLeftBar.getLayoutParams()).topMargin = getStatusBarHeight();
        containerView.findViewById(R.id.btn_back)
                .setOnClickListener(view -> {
                    sendJsEvent("back", null);
                });
        compassNeedleButton = containerView.findViewById(R.id.btn_compass_needle);
        // Keeps target, zoom and tilt and resets only the bearing to 0, after which onCameraChange
        // hides this button.
        compassNeedleButton.setOnClickListener(view -> {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(aMap.getCameraPosition().target,
                    aMap.getCameraPosition().zoom,
                    aMap.getCameraPosition().tilt,
                    0));
            aMap.animateCamera(cameraUpdate);
        });
    }

    private void initSearchBar() {
        LinearLayout searchBar = containerView.findViewById(R.id.bar_search);
        searchBar.setVisibility(View.VISIBLE);
        // Sends a "startSearch" event with null detail.
        searchBar.setOnClickListener(view ->
                sendJsEvent("startSearch", null)
        );
    }

    /**
     * Converts dp to pixels and truncates; at density 2.5, 15 dp gives 37.5, returned as 37.
     */
    protected int dp(int num) {
        return (int) (num * cordova.getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Stops location first, then pauses and destroys the map wrapper, then detaches and destroys
     * the map web view.
     */
    private void destroyAMap(CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(() -> {
            try {

                // 释放定位
                this.deactivate();
                lastCameraBound = null;
                webView.getView().setBackgroundColor(Color.TRANSPARENT);

                if (aMapWrapper != null) {
                    aMapWrapper.onPause();
                    aMapWrapper.onDestroy();
                }
                // 销毁地图
                if (aMapWebView != null) {
                    FrameLayout parent = (FrameLayout) webView.getView().getParent();
                    aMapWebView.stopLoading();
                    aMapWebView.removeAllViews();
                    parent.removeView(containerView);
                    aMapWebView.destroy();
                }
                // 清空引用
                containerView = null;
                aMapWebView = null;
                aMapWrapper = null;
                myLocationStyle = null;
                aMap = null;

            } catch (Exception e) {
                Log.e("销毁地图出错", e.toString());
                callbackContext.error("销毁地图出错:" + e.getMessage());
                return;
            }
            callbackContext.success();
        });
    }

    private void bringToFrontAMap(CallbackContext callbackContext) {
        // With no container there is nothing to reorder, so success is reported at once.
        if (containerView == null) {
            callbackContext.success();
            return;
        }
        cordova.getActivity().runOnUiThread(() -> {
            try {
                containerView.bringToFront();
                containerView.invalidate();
            } catch (Exception e) {
                Log.e("设置地图到顶层出错", e.toString());
                callbackContext.error("设置地图到顶层出错:" + e.getMessage());
                return;
            }
            callbackContext.success();
        });
    }

    private void setToBackAMap(CallbackContext callbackContext) {
        if (containerView == null) {
            callbackContext.success();
            return;
        }
        cordova.getActivity().runOnUiThread(() -> {
            try {
                // Puts the Cordova web view above the map container, the reverse of
                // bringToFrontAMap.
                webView.getView().bringToFront();
                webView.getView().invalidate();
            } catch (Exception e) {
                Log.e("设置地图到底层出错", e.toString());
                callbackContext.error("设置地图到底层出错:" + e.getMessage());
                return;
            }
            callbackContext.success();
        });
    }


    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        if (aMapWrapper != null) {
            aMapWrapper.onResume();
        }
        if (aMap != null) {
            // Turns the location layer back on after onPause stopped the location client.
            aMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        if (aMapWrapper != null) {
            aMapWrapper.onPause();
        }
        // Stops and destroys the location client while paused.
        this.deactivate();
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle outState = super.onSaveInstanceState();
        if (aMapWrapper != null) {
            aMapWrapper.onSaveInstanceState(outState);
        }
        return outState;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (aMapWrapper != null) {
            aMapWrapper.onDestroy();
        }
        // Also releases a location client that is still running.
        if (null != mlocationClient) {
            mlocationClient.onDestroy();
        }
    }

    //region 定位相关start
    // 定位相关
    private OnLocationChangedListener mListener;
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;

    /**
     * 定位成功后回调函数
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (mListener != null && amapLocation != null) {
            if (amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                sendLocationChangedJsEvent(amapLocation);
                mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
                myLocation = new LatLng(amapLocation.getLatitude(),
                        amapLocation.getLongitude(), false);
                cordova.getActivity().runOnUiThread(() -> locationButton.setVisibility(View.VISIBLE));
                recordMyLocation();
                setMapCenterWithMyLocation();
                Log.d("mapcore", "onLocationChanged " + amapLocation);
            } else {
                // A failed fix hides the button but leaves myLocation at its previous value.
                String errText = "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo();
                // Posted to the UI thread like the one on the success path.
                cordova.getActivity().runOnUiThread(() -> locationButton.setVisibility(View.GONE));
                Log.d("AmapErr", errText);

            }
        }
    }

    private void recordMyLocation() {
        // Saves as floats, so the stored position has less precision than the double in
        // myLocation.
        SharedPreferences prefs = cordova.getContext().getSharedPreferences("map_data", Context.MODE_PRIVATE);
        prefs.edit()
                .putFloat("lat", (float) myLocation.latitude)
                .putFloat("lng", (float) myLocation.longitude)
                .apply();
    }

    private void readMyLocation() {
        SharedPreferences prefs = cordova.getContext().getSharedPreferences("map_data", Context.MODE_PRIVATE);
        double lat = prefs.getFloat("lat", 200);
        double lng = prefs.getFloat("lng", 200);
        // 200 表示尚未保存过位置
        if (lat < 200 && lng < 200) {
            myLocation = new LatLng(lat, lng);
        }
    }

    /**
     * 设置地图中心为定位点
     */
    private void setMapCenterWithMyLocation() {
        // Only the first fix after createAMap moves the camera, to zoom 16; later fixes move just
        // the location dot.
        if (isFirstLocate) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 16));
            isFirstLocate = false;
        }
    }

    /**
     * 发送地图定位改变事件
     */
    private void sendLocationChangedJsEvent(Location location) {
        // Takes a plain Location from getMyLocation or an AMapLocation from a fix; address fields
        // are added only for the latter.
        AMapLocation amapLocation = null;
        if (location instanceof AMapLocation) {
            amapLocation = (AMapLocation) location;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("longitude", location.getLongitude());
            jsonObject.put("latitude", location.getLatitude());
            if (amapLocation != null) {
                jsonObject.put("province", amapLocation.getProvince());
                jsonObject.put("city", amapLocation.getCity());
                jsonObject.put("district", amapLocation.getDistrict());
                jsonObject.put("adCode", amapLocation.getAdCode());
                jsonObject.put("address", amapLocation.getAddress());
            }
        } catch (Exception e) {
            Log.e("定位转JSON出错", e.toString());
            // A JSON error drops the event entirely.
            return;
        }
        sendJsEvent("locationChanged", jsonObject);
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        mListener = listener;
        // The client is built once; later calls only swap the listener until deactivate nulls the
        // client.
        if (mlocationClient == null) {
            try {
                mlocationClient = new AMapLocationClient(cordova.getContext());
            } catch (Exception e) {
                // The checked construction failure is rethrown unchecked.
                throw new RuntimeException(e);
            }
            mLocationOption = new AMapLocationClientOption();
            //获取地址信息，此处为true
            mLocationOption.setNeedAddress(true);
            //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位回调监听
            mlocationClient.setLocationListener(this);
            //设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            //启动定位
            mlocationClient.startLocation();
        }
    }

    /**
     * 取消定位
     */
    @Override
    public void deactivate() {
        // Clearing the listener first makes any fix still in flight be ignored by
        // onLocationChanged.
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }
    //endregion 定位相关end

    //region 所有维度相关start
    // 所有维度相关
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (compassNeedleButton != null) {
            // Hidden only at a bearing of exactly 0; otherwise the needle is rotated by the
            // bearing, e.g. 45 degrees for bearing 45.
            if (cameraPosition.bearing == 0) {
                compassNeedleButton.setVisibility(View.GONE);
            } else {
                compassNeedleButton.setRotation(cameraPosition.bearing);
                compassNeedleButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        sendCameraChangeFinishJsEvent(cameraPosition);
    }

    /**
     * Sends an event when there is no previous bound, the item type changed, the center moved more
     * than 500 m, or zoom changed by more than 0.01; a 300 m pan at the same zoom is suppressed.
     */
    void sendCameraChangeFinishJsEvent(CameraPosition cameraPosition) {
        getCameraBound(cameraPosition, cb -> {
            Log.d("zoom", String.valueOf(cb.zoom));
            if (lastCameraBound == null || lastCameraBound.type != itemType
                    || AMapUtils.calculateLineDistance(new LatLng(lastCameraBound.centerLatitude, lastCameraBound.centerLongitude, false),
                    new LatLng(cb.centerLatitude, cb.centerLongitude, false)) > 500
                    || Math.abs(cameraPosition.zoom - lastCameraBound.zoom) > 0.01f) {
                lastCameraBound = cb;
                for (Marker marker : myMarkers) {
                    marker.remove();
                }
                JSONObject param = cb.toJSON();
                if (param != null) {
                    sendJsEvent("cameraChangeFinish", param);
                }
            }
        });
    }

    /**
     * The four screen corners are converted one after another in nested callbacks so all are
     * available at once. Min and max over them give the bounding box even when rotation or tilt
     * makes the view non-rectangular on the map.
     */
    private void getCameraBound(CameraPosition cameraPosition, AMapCallback<CameraBound> callback) {
        int width = aMapWebView.getWidth();
        int height = aMapWebView.getHeight();
        Projection projection = aMap.getProjection();
        projection.fromScreenLocation(new Point(0, 0), topLeft -> {
            projection.fromScreenLocation(new Point(width, 0), topRight -> {
                projection.fromScreenLocation(new Point(0, height), bottomLeft -> {
                    projection.fromScreenLocation(new Point(width, height), bottomRight -> {
                        CameraBound cameraBound = new CameraBound();
                        cameraBound.type = itemType;
                        cameraBound.zoom = cameraPosition.zoom;
                        cameraBound.centerLatitude = cameraPosition.target.latitude;
                        cameraBound.centerLongitude = cameraPosition.target.longitude;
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
    //endregion 所有维度相关end

    //region 公共start
    // 公共
    @Override
    public boolean onMarkerClick(Marker marker) {

        // Returning true marks every marker click as handled.
        return true;
    }

    public void checkLocationService() {
        // Only the GPS provider is checked, so location via the network alone counts as off.
        boolean isGpsEnabled = isLocationServiceProviderEnabled(cordova);
        if (!isGpsEnabled) {
            // 提示用户开启GPS
            showEnableGPSDialog();
        }
    }

    private static boolean isLocationServiceProviderEnabled(CordovaInterface cordova) {
        LocationManager locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private boolean waitingForSettings;

    /**
     * The flag prevents stacked dialogs and is cleared when the dialog is dismissed, so a later
     * check can show it again.
     */
    private void showEnableGPSDialog() {

        if (waitingForSettings) return;
        waitingForSettings = true;
        cordova.getActivity().runOnUiThread(() -> {
                AlertDialog dialog = new AlertDialog.Builder(cordova.getActivity())
                        .setTitle("提示")
                        .setMessage("定位服务未开启，是否前往设置开启？")
                        .setCancelable(false)
                        .setPositiveButton("去设置", (dialog1, which) -> {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            cordova.getActivity().startActivity(intent);
                            dialog1.dismiss();
                        })
                        .setNegativeButton("取消", (dialog1, which) -> {
                            dialog1.dismiss();

                        })
                        .setOnDismissListener(dialog1 -> waitingForSettings = false)
                        .create();
                // The window background is set before show.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                dialog.show();
        });
    }


    /**
     * Returns latitude and longitude through callbackContext; a null callback means nothing is
     * sent.
     */
    private void sendLocation(Location location, CallbackContext callbackContext) {
        JSONObject locationJson = new JSONObject();
        try {
            locationJson.put("latitude", location.getLatitude());
            locationJson.put("longitude", location.getLongitude());
            if (callbackContext != null) {
                callbackContext.success(locationJson);
            }
        } catch (JSONException e) {
            if (callbackContext != null) {
                callbackContext.error("JSON 转换错误");
            }
        }
    }

    private void sendJsEvent(String eventName, JSONObject event) {
        // A null event yields detail: null, e.g. "back" becomes window.dispatchEvent(new
        // CustomEvent('back', { detail: null })).
        String eventJson = event == null ? null : event.toString();
        sendJsToWeb("window.dispatchEvent(new CustomEvent('" + eventName + "', { detail: " + eventJson + " }));");
    }

    private void sendJsToWeb(final String js) {
        cordova.getActivity().runOnUiThread(() -> {
                try {
                    // evaluateJavascript is used for the system engine; other engines, and any
                    // exception, fall back to a javascript: URL; the returned value is ignored.
                    if (webView.getEngine() instanceof SystemWebViewEngine) {
                        ((WebView) ((SystemWebViewEngine) webView.getEngine()).getView()).evaluateJavascript(js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                            }
                        });
                    } else {
                        webView.loadUrl("javascript:" + js);
                    }
                } catch (Exception e) {
                    webView.loadUrl("javascript:" + js);
                }
        });
    }
    //endregion 公共end
}

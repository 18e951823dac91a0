/*
 * Embeds a native map in a Cordova app and bridges it to JavaScript. Calls from JavaScript arrive
 * through execute and are run on the UI thread. createMap inflates a map container next to the
 * Cordova web view and, once the map is ready, wires up location, camera and marker listeners.
 * Each finished camera move is reduced to a bound that is sent to the page as a cameraChangeFinish
 * event. The page answers with addMarkers or addClusters carrying that same bound, and
 * checkMarkerData drops stale answers. lastCameraBound, itemType, myMarkers, markerIcons and
 * myLocation are the state these paths share, and other events reach the page as window
 * CustomEvents.
 */
package com.elbetro.app.currentlocation;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
 * As a LocationSource, the map calls activate and deactivate to start and stop location; the
 * location client reports fixes through onLocationChanged, and the map reports camera moves and
 * marker taps to the listener methods.
 */
public class ChoosePlace extends CordovaPlugin
  implements LocationSource, AMapLocationListener, AMap.OnCameraChangeListener, AMap.OnMarkerClickListener {
  /**
   * onRequestPermissionResult matches this code, so results of permission requests made with other
   * codes are ignored.
   */
  private static final int REQUEST_CODE = 12564;

  /**
   * hasPermissions requires every entry, so fine and coarse location must both be granted.
   */
  private static final String[] PERMISSIONS = {
  Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
  };

  private AMap aMap;
  private AMapWrapper aMapWrapper;
  /**
   * Set by activate and cleared by deactivate; onLocationChanged drops every fix while it is null,
   * so no fixes are handled after deactivate.
   */
  private LocationSource.OnLocationChangedListener mListener;
  //声明AMapLocationClient类对象
  private AMapLocationClient mlocationClient;
  //声明AMapLocationClientOption对象
  private AMapLocationClientOption mLocationOption;
  /**
   * createMap sets this to true and setMapCenterWithMyLocation clears it, so only the first
   * successful fix for each map moves the camera.
   */
  private boolean isFirstLocate = true;
  private MyLocationStyle myLocationStyle;
  /**
   * Only createMap's map-ready callback reads this, so setLocationImage must finish before
   * createMap for the custom icon to be used.
   */
  private BitmapDescriptor locationIcon;
  /**
   * Stays true while the enable-location dialog is queued or shown, which keeps a second dialog
   * from stacking on the first.
   */
  private boolean waitingForSettings;
  private GeocodeSearchHelper geocodeSearchHelper;

  private View locationButton;
  private ImageButton compassNeedleButton;
  /**
   * Null before createMap and after destroyAMap; bringToFrontAMap and setToBackAMap test it to
   * decide whether there is anything to reorder.
   */
  private View containerView;
  private LinearLayout itemTypesButtonContainer;
  /**
   * The map is rendered into this view, and its pixel size gives the screen corners that
   * getCameraBound projects.
   */
  private MyWebView aMapWebView;

  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    if (requestCode == REQUEST_CODE) {
      // Any single denial returns before the location service check. An empty result array skips
      // the loop, so checkLocationService still runs.
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) {
          Log.e("Permissions", "有权限被拒绝");

          return;
        }
      }

      Log.d("Permissions", "所有权限已授予");
      checkLocationService();
    }
  }

  /**
   * When a permission is missing, the answer comes back asynchronously in
   * onRequestPermissionResult, which calls checkLocationService. Otherwise the check runs at once.
   */
  public void checkPermissions() {
    if (!hasPermissions()) {
      cordova.requestPermissions(this, REQUEST_CODE, PERMISSIONS);
    } else {
      checkLocationService();
    }
  }

  private boolean hasPermissions() {
    for (String permission : PERMISSIONS) {
      if (!cordova.hasPermission(permission)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean execute(String action, JSONArray data, CallbackContext callbackContext)
    throws JSONException {
    // Each handled action returns true, and the actual success or error arrives later through
    // callbackContext. An unknown name returns false, which tells Cordova the action was not
    // handled.
    switch (action) {
      case "getAddress": {
        // Created on the first getAddress call and reused for later ones.
        if (geocodeSearchHelper == null) {
          geocodeSearchHelper = new GeocodeSearchHelper(cordova.getContext());
        }

        // A missing or non-object first argument throws JSONException out of execute before any
        // lookup starts.
        geocodeSearchHelper.getAddress(data.getJSONObject(0), callbackContext);
        return true;
      }

      case "checkPermissions": {
        return true;
      }
      case "createMap": {
        // createAMap calls viewport.optInt, so the first argument must be a JSON object.
        createAMap(data.optJSONObject(0), callbackContext);
        return true;
      }
      case "destroyAMap": {
        destroyAMap(callbackContext);
        return true;
      }
      case "setToBackAMap": {
        setToBackAMap(callbackContext);
        return true;
      }
      case "bringToFrontAMap": {
        bringToFrontAMap(callbackContext);
        return true;
      }
      case "addItemTypeButtons": {
        addItemTypeButtons(data.getJSONArray(0), callbackContext);
        return true;
      }
      case "addClusters": {
        addClusters(data.getJSONObject(0), callbackContext);
        return true;
      }
      case "addMarkers": {
        addMarkers(data.getJSONObject(0), callbackContext);
        return true;
      }
      case "setTips": {
        setTips(data.getJSONObject(0), callbackContext);
        return true;
      }
      case "setLocationImage": {
        setLocationImage(data, callbackContext);
        return true;
      }
    }

    return false;
  }

  /**
   * Accepts either bare base64 or a data URL. For "data:image/png;base64,AAAA", everything up to
   * and including the first comma is cut, leaving "AAAA". A bad base64 string or bytes that cannot
   * be decoded as an image fail inside the try, and the failure is reported through the error
   * callback.
   */
  private void setLocationImage(final JSONArray data, final CallbackContext callbackContext) {
    cordova.getActivity().runOnUiThread(() -> {
      if (data.length() == 0) {
        callbackContext.error("设置定位图片失败：图片base64不可为空");
        return;
      }

      try {
        final String base64 = data.getString(0);
        String encodedImage;

        if (base64.startsWith("data:image")) {
          encodedImage = base64.substring(base64.indexOf(",") + 1);
        } else {
          encodedImage = base64;
        }

        byte[] imageByte = Base64.decode(encodedImage, Base64.DEFAULT);

        Bitmap originalBitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);

        int maxSizeDp = 48;
        // At a density of 3, dp(48) is 144, so the icon becomes 144 by 144 pixels. Both sides are
        // set, so a non-square image is stretched.
        int maxSizePx = dp(maxSizeDp);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, maxSizePx, maxSizePx, true);

        locationIcon = BitmapDescriptorFactory.fromBitmap(scaledBitmap);
      } catch (Exception e) {
        callbackContext.error("设置定位图片失败" + e.getMessage());
        return;
      }

      callbackContext.success();
    });
  }

  private void createAMap(final JSONObject viewport, final CallbackContext callbackContext) {
    cordova.getActivity().runOnUiThread(() -> {
      // Resetting both values makes the new map centre on its first fix, and makes its first
      // camera finish always emit an event.
      isFirstLocate = true;
      this.lastCameraBound = null;
      AMapUtilCoreApi.setCollectInfoEnable(true);
      AMapLocationClient.updatePrivacyShow(cordova.getContext(), true, true);
      AMapLocationClient.updatePrivacyAgree(cordova.getContext(), true);

      // The map container is added as a sibling of the Cordova web view in this FrameLayout, so
      // calling bringToFront on either view decides which one is on top.
      FrameLayout containerParent = (FrameLayout) webView.getView().getParent();

      // The map, container and web view left over from an earlier createMap are destroyed and
      // removed before a new container is inflated.
      if (aMapWebView != null) {
        aMapWrapper.onDestroy();
        containerParent.removeView(containerView);
        aMapWebView.destroy();
        aMapWebView = null;
      }

      // Inflating with a null root ignores the layout params of the XML root, so the params are
      // set explicitly below.
      containerView = LayoutInflater.from(cordova.getContext()).inflate(R.layout.ds_map, null);
      containerParent.addView(containerView);

      aMapWebView = containerView.findViewById(R.id.MyWebView);
      itemTypesButtonContainer = containerView.findViewById(R.id.bar_item_types);

      // The bottom inset is in dp and is 0 when absent.
      int bottom = viewport.optInt("bottom");

      int statusBarHeight = getStatusBarHeight();
      // The height is the parent height minus the status bar and the bottom inset. Example: a 2000
      // px parent, a 72 px status bar and bottom 56 at density 3 give 2000 − 72 − 168 = 1760 px.
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
        containerParent.getWidth(), containerParent.getHeight() - statusBarHeight - dp(bottom)
      );
      containerView.setLayoutParams(layoutParams);

      webView.getView().setBackgroundColor(Color.TRANSPARENT);
      MAWebViewWrapper aMapWebViewWrapper = new MAWebViewWrapper(aMapWebView);
      aMapWrapper = new AMapWrapper(cordova.getContext(), aMapWebViewWrapper);

      // onCreate runs before getMapAsyn, and the ready callback is posted back to the UI thread
      // before it touches views or fields.
      aMapWrapper.onCreate();
      aMapWrapper.getMapAsyn(aMap -> {
        cordova.getActivity().runOnUiThread(() -> {
          this.aMap = aMap;
          this.aMap.setLocationSource(this);// 设置定位监听
          this.aMap.setOnCameraChangeListener(this);
          this.aMap.setOnMarkerClickListener(this);
          // Without a custom icon no MyLocationStyle is set, so the map keeps its default location
          // marker.
          if (locationIcon != null) {
            myLocationStyle = new MyLocationStyle();
            // ROTATE_NO_CENTER keeps the camera where it is when fixes arrive. The first centring
            // is done by setMapCenterWithMyLocation.
            myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
            myLocationStyle.myLocationIcon(locationIcon);
            this.aMap.setMyLocationStyle(myLocationStyle);
          }
          this.aMap.setMyLocationEnabled(true);

          // If the map already has a location, it is sent to the page. If neither that nor an
          // earlier value exists, the last persisted fix from readMyLocation is used so the
          // location button can work before the first fix.
          Location myLocation = this.aMap.getMyLocation();
          if (myLocation != null) {
            this.myLocation = new LatLng(myLocation.getLatitude(), myLocation.getLongitude(), false);
            sendLocationChangedJsEvent(myLocation);
          }
          if (this.myLocation == null) {
            readMyLocation();
          }

          // 设置定位按钮
          initLocationButton();
          initLeftTopBar();
          initSearchBar();
          // Success is reported before the permission check, so the page learns that the map
          // exists whatever the permission outcome.
          callbackContext.success();
          checkPermissions();
        });
      });
    });
  }

  /**
   * Reads the platform's status_bar_height dimension in pixels. The fallback of 24 is used as raw
   * pixels and is not scaled by density.
   */
  private int getStatusBarHeight() {
    Context context = cordova.getContext();
    Resources resources = context.getResources();
    int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      return resources.getDimensionPixelSize(resourceId);
    } else {
      return 24;
    }
  }

  /**
   * A tap flies to myLocation at zoom 16 with no tilt or bearing, and does nothing until a
   * location is known. onLocationChanged later shows or hides the button for each fix.
   */
  private void initLocationButton() {
    locationButton = containerView.findViewById(R.id.btn_to_my_location);
    locationButton.setOnClickListener(v -> {
      if (this.myLocation != null) {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(
          new CameraPosition(this.myLocation, 16f, 0f, 0f));
        this.aMap.animateCamera(cameraUpdate);
      }
    });
    if (this.myLocation != null) {
      locationButton.setVisibility(View.VISIBLE);
    }
  }

  private void initLeftTopBar() {
    LinearLayout topLeftBarContainer = containerView.findViewById(R.id.bar_top_left);
    // Mutates the bar's existing layout params so that it sits below the status bar.
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) topLeftBarContainer.getLayoutParams();
    params.topMargin = getStatusBarHeight();

    ImageButton backButton = containerView.findViewById(R.id.btn_back);
    backButton.setOnClickListener(v -> {
      sendJsEvent("back", null);
    });

    compassNeedleButton = containerView.findViewById(R.id.btn_compass_needle);
    // Keeps target, zoom and tilt and only returns the bearing to north. onCameraChange then hides
    // the button once the bearing reaches 0.
    compassNeedleButton.setOnClickListener(v -> {
      CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(
        new CameraPosition(aMap.getCameraPosition().target, aMap.getCameraPosition().zoom, aMap.getCameraPosition().tilt, 0));
      aMap.animateCamera(cameraUpdate);
    });
  }

  private void initSearchBar() {
    LinearLayout searchBar = containerView.findViewById(R.id.bar_search);
    searchBar.setVisibility(View.VISIBLE);
    searchBar.setOnClickListener(v -> {
      sendJsEvent("startSearch", null);
    });
  }

  /**
   * The result is truncated toward zero. For example, 48 dp at density 2.75 gives 132 px.
   */
  private int dp(int num) {
    return (int) (num * cordova.getContext().getResources().getDisplayMetrics().density);
  }

  /**
   * Stops location first, then pauses and destroys the map, then detaches and destroys its web
   * view. lastCameraBound is cleared so the next map starts with a fresh bound.
   */
  private void destroyAMap(final CallbackContext callbackContext) {

    cordova.getActivity().runOnUiThread(() -> {
      try {
        this.deactivate();
        this.lastCameraBound = null;
        webView.getView().setBackgroundColor(Color.TRANSPARENT);

        if (aMapWrapper != null) {
          aMapWrapper.onPause();
          aMapWrapper.onDestroy();
        }

        if (aMapWebView != null) {
          FrameLayout containerParent = (FrameLayout) webView.getView().getParent();

          // Loading is stopped and child views are removed before the view is detached and
          // destroyed.
          aMapWebView.stopLoading();
          aMapWebView.removeAllViews();
          containerParent.removeView(containerView);
          aMapWebView.destroy();
        }

        // Clearing these fields makes later bringToFrontAMap and setToBackAMap calls report
        // success without doing anything, and lets the next createMap skip its teardown step.
        containerView = null;
        aMapWebView = null;
        aMapWrapper = null;
        myLocationStyle = null;
        aMap = null;
      }
      catch (Exception err) {
        Log.e("销毁地图出错", err.toString());
        callbackContext.error("销毁地图出错:" + err.getMessage());
        return;
      }

      callbackContext.success();
    });
  }

  /**
   * containerView is checked on the calling thread, and success is reported at once when no map
   * exists.
   */
  private void bringToFrontAMap(final CallbackContext callbackContext) {
    if (containerView == null) {
      callbackContext.success();
      return;
    }

    cordova.getActivity().runOnUiThread(() -> {
      try {
        containerView.bringToFront();
        containerView.invalidate();
      }
      catch (Exception err) {
        Log.e("设置地图到顶层出错", err.toString());
        callbackContext.error("设置地图到顶层出错:" + err.getMessage());
        return;
      }

      callbackContext.success();
    });
  }

  private void setToBackAMap(final CallbackContext callbackContext) {
    if (containerView == null) {
      callbackContext.success();
      return;
    }

    cordova.getActivity().runOnUiThread(() -> {
      try {
        // Raising the Cordova web view above its sibling puts the map behind the page.
        webView.getView().bringToFront();
        webView.getView().invalidate();
      }
      catch (Exception err) {
        Log.e("设置地图到底层出错", err.toString());
        callbackContext.error("设置地图到底层出错:" + err.getMessage());
        return;
      }

      callbackContext.success();
    });
  }

  /**
   * Requires content, fontColor, backColor and fontSize. The colours go through Color.parseColor,
   * so "#FF0000" works but an unrecognised string throws and is reported as an error. Without a
   * map container the view lookup fails and is reported the same way.
   */
  private void setTips(final JSONObject data, final CallbackContext callbackContext) {
    cordova.getActivity().runOnUiThread(() -> {
      try {
        String title = data.getString("content");
        String fontColor = data.getString("fontColor");
        String backgroundColor = data.getString("backColor");
        float fontSize = (float) data.getDouble("fontSize");

        TextView tipsText = containerView.findViewById(R.id.txt_tips);

        tipsText.setBackgroundColor(Color.parseColor(backgroundColor));
        tipsText.setText(title);
        tipsText.setTextColor(Color.parseColor(fontColor));
        // fontSize is taken in scaled pixels.
        tipsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
      } catch (Exception err) {
        Log.e("添加提示出错", err.toString());
        callbackContext.error("添加提示出错：" + err.getMessage());
        return;
      }

      callbackContext.success();
    });
  }

  /**
   * The selected filter id, initially 0. It is stamped on every camera bound and compared in
   * checkMarkerData. Ids are cast to byte, so 300 becomes 44.
   */
  private byte itemType = 0;
  private View selectedButton = null;
  /**
   * Buttons are appended, and earlier ones are not removed. This call also fills markerIcons, so
   * it must run before addMarkers for markers to get their type colours. It needs the container
   * that createMap inflates.
   */
  private void addItemTypeButtons(final JSONArray itemTypes, final CallbackContext callbackContext) {
    cordova.getActivity().runOnUiThread(() -> {
      try {
        LayoutInflater buttonLayoutInflater = LayoutInflater.from(cordova.getContext());

        for (int i = 0; i < itemTypes.length(); i++) {
          JSONObject itemObj = itemTypes.getJSONObject(i);
          byte id = (byte) itemObj.getInt("id");
          String text = itemObj.getString("text");
          String backgroundColor = itemObj.optString("color");

          Bitmap backgroundBitmap = null;
          // optString gives "" when color is absent, and such a type gets no icon and no swatch.
          if (!backgroundColor.isEmpty()) {
            backgroundBitmap = Utils.createMarkerBitmap(cordova.getContext(), backgroundColor);

            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(backgroundBitmap);
            // Keyed by the same byte id that markers carry. A later entry with the same id
            // replaces an earlier one.
            markerIcons.put(id, descriptor);
          }

          // Passing the container with attachToRoot false gives the button params suited to the
          // container, and addView below attaches it.
          LinearLayout itemButton = (LinearLayout) buttonLayoutInflater.inflate(
            R.layout.ds_map_item_type_button_layout, itemTypesButtonContainer, false);
          ImageView bitmapImage = itemButton.findViewById(R.id.imageView);
          TextView textView = itemButton.findViewById(R.id.textView);
          textView.setText(text);

          if (backgroundBitmap == null) {
            itemButton.removeView(bitmapImage);
          } else {
            bitmapImage.setImageBitmap(backgroundBitmap);
          }

          // The button whose id equals the current itemType starts highlighted. If no id matches,
          // none is highlighted until the first tap.
          if (id == itemType) {
            selectedButton = itemButton;
            itemButton.setBackgroundResource(R.drawable.ds_map_border_button_active);
          }

          // Moves the highlight to the tapped button and switches itemType. Because the stored
          // bound now carries a different type, the forced camera event always clears the markers
          // and asks the page for new data.
          itemButton.setOnClickListener(bt -> {
            if (selectedButton != null) {
              selectedButton.setBackgroundResource(R.drawable.ds_map_border_button);
            }

            bt.setBackgroundResource(R.drawable.ds_map_border_button_active);
            selectedButton = bt;
            this.itemType = id;
            sendCameraChangeFinishJsEvent(this.aMap.getCameraPosition());
          });

          itemTypesButtonContainer.addView(itemButton);
        }
      } catch (Exception err) {
        Log.e("添加按钮出错", err.toString());
        callbackContext.error("添加按钮出错：" + err.getMessage());
        return;
      }

      callbackContext.success();
    });
  }

  /**
   * Stale replies are dropped by checkMarkerData. Accepted clusters join myMarkers and stay on the
   * map until the next emitted camera change removes them.
   */
  private void addClusters(final JSONObject data, final CallbackContext callbackContext) {
    cordova.getActivity().runOnUiThread(() -> {
      if (!checkMarkerData(data, callbackContext)) {
        return;
      }

      try {
        JSONArray clustersJson = data.getJSONArray("clusters");
        List<ClusterItem> clusters = ClusterItem.fromJson(clustersJson);

        for (ClusterItem item : clusters) {
          Bitmap bitmap = Utils.createClusterBitmap(cordova.getContext(), item);

          BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);

          // An anchor of (1,1) puts the icon's bottom-right corner on the coordinate.
          Marker marker = aMap.addMarker(
            new MarkerOptions().position(new LatLng(item.latitude, item.longitude, false))
              .icon(descriptor).anchor(1,1));
          // onMarkerClick reads this object back and casts it to MarkerData.
          marker.setObject(item);
          myMarkers.add(marker);
        }
      } catch (Exception err) {
        Log.e("转换json失败", err.toString());
        callbackContext.error("json格式有误");
        return;
      }

      callbackContext.success();
    });
  }

  /**
   * Icons per item type, filled by addItemTypeButtons and read by addMarkers.
   */
  private Map<Byte, BitmapDescriptor> markerIcons = new HashMap<Byte, BitmapDescriptor>();

  private void addMarkers(final JSONObject data, final CallbackContext callbackContext) {
    cordova.getActivity().runOnUiThread(() -> {
      if (!checkMarkerData(data, callbackContext)) {
        return;
      }

      try {
        JSONArray markersJson = data.getJSONArray("markers");
        List<MarkerItem> markers = MarkerItem.fromJson(markersJson);

        for (MarkerItem item : markers) {
          // This is null for any type whose button had no colour or that has no button.
          BitmapDescriptor descriptor = markerIcons.getOrDefault(item.type, null);

          // An anchor of (0.5, 0.5) centres the icon on the coordinate.
          Marker marker = aMap.addMarker(
            new MarkerOptions().position(new LatLng(item.latitude, item.longitude, false))
                               .icon(descriptor)
                               .anchor(0.5f, 0.5f));
          marker.setObject(item);

          myMarkers.add(marker);
        }

      } catch (Exception err) {
        Log.e("转换json失败", err.toString());
        callbackContext.error("json格式有误");
        return;
      }

      callbackContext.success();
    });
  }

  /**
   * Accepts anything while no bound has been sent. Otherwise the reply's query must match the last
   * emitted bound exactly, using double equality, so the page must echo the cameraChangeFinish
   * values unchanged. Example: last north 39.95 and reply north 39.94 gives false. For a stale
   * reply no callback is fired.
   */
  private boolean checkMarkerData(final JSONObject data, final CallbackContext callbackContext) {
    if (lastCameraBound == null) {
      return true;
    }

    double north, east, south, west;
    byte type;

    try {
      JSONObject queryObject = data.getJSONObject("query");
      type = (byte)queryObject.getInt("type");
      north = queryObject.getDouble("north");
      south = queryObject.getDouble("south");
      east = queryObject.getDouble("east");
      west = queryObject.getDouble("west");
    } catch (Exception err) {
      Log.e("转换json失败", err.toString());
      callbackContext.error("json格式有误");
      // The error callback has already fired, so false is returned and the caller adds nothing.
      return false;
    }

    return !(itemType != type ||lastCameraBound.north != north || lastCameraBound.south != south ||
      lastCameraBound.east != east || lastCameraBound.west != west);
  }

  /**
   * onPause's deactivate leaves mlocationClient null, so location resumes only when activate runs
   * again and builds a new client.
   */
  @Override
  public void onResume(boolean multitasking) {
    super.onResume(multitasking);
    if (this.aMapWrapper != null) {
      aMapWrapper.onResume();
    }
    if (this.aMap != null) {
      aMap.setMyLocationEnabled(true);
    }
  }

  @Override
  public void onPause(boolean multitasking) {
    super.onPause(multitasking);
    if (this.aMapWrapper != null) {
      this.aMapWrapper.onPause();
    }
    this.deactivate();
  }

  @Override
  public Bundle onSaveInstanceState() {
    Bundle bundle = super.onSaveInstanceState();
    if (this.aMapWrapper != null) {
      this.aMapWrapper.onSaveInstanceState(bundle);
    }
    return bundle;
  }

  /**
   * Destroys the map and any live location client when the Cordova host is torn down.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (this.aMapWrapper != null) {
      this.aMapWrapper.onDestroy();
    }
    if (this.mlocationClient != null) {
      this.mlocationClient.onDestroy();
    }
  }

  /**
   * The last known position. It is set by fixes, by the map at creation or from preferences, and
   * it is not cleared by destroyAMap.
   */
  private LatLng myLocation;

  /**
   * On success, the fix is sent to the page, drawn on the map, stored and persisted, and centres
   * the map if it is the first fix. On failure, the location button is hidden and the error is
   * only logged.
   */
  @Override
  public void onLocationChanged(AMapLocation aMapLocation) {
    if (mListener != null && aMapLocation != null) {
      if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
        sendLocationChangedJsEvent(aMapLocation);
        //显示系统小蓝点
        mListener.onLocationChanged(aMapLocation);

        this.myLocation = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude(), false);

        // View changes are posted to the UI thread because Android allows views to be changed only
        // there.
        cordova.getActivity().runOnUiThread(() -> locationButton.setVisibility(View.VISIBLE));

        recordMyLocation();
        setMapCenterWithMyLocation();

        Log.d("mapcore", "onLocationChanged " + aMapLocation);

      } else {
        cordova.getActivity().runOnUiThread(() -> locationButton.setVisibility(View.GONE));
        String errText = "定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo();
        Log.d("AmapErr", errText);
      }
    }
  }

  /**
   * Stored as floats, which keep about seven significant digits, so 116.397128 is kept to within
   * roughly 0.00001 degrees.
   */
  private void recordMyLocation() {
    float lat = (float) myLocation.latitude;
    float lng = (float) myLocation.longitude;

    cordova.getContext().getSharedPreferences("map_data", Context.MODE_PRIVATE)
      .edit()
      .putFloat("lat", lat)
      .putFloat("lng", lng)
      .apply();
  }

  /**
   * 200 is outside every valid latitude and longitude, so a default value means no fix was ever
   * saved and myLocation is left unchanged.
   */
  private void readMyLocation() {
    SharedPreferences saveData = cordova.getContext().getSharedPreferences("map_data", Context.MODE_PRIVATE);

    double lat = saveData.getFloat("lat", 200);
    double lng = saveData.getFloat("lng", 200);

    if (lat < 200 && lng < 200) {
      myLocation = new LatLng(lat, lng);
    }
  }

  /**
   * Jumps without animation to zoom 16, and only on the first fix after createMap.
   */
  private void setMapCenterWithMyLocation()
  {
    if(isFirstLocate) {
      aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 16));
      isFirstLocate = false;
    }
  }

  /**
   * A plain Location, such as one from getMyLocation, yields only coordinates. An AMapLocation
   * also adds its address fields, which are filled because activate enables setNeedAddress.
   */
  private void sendLocationChangedJsEvent(Location location) {
    AMapLocation aMapLocation = location instanceof AMapLocation ? (AMapLocation)location : null;

    JSONObject json = new JSONObject();
    try {
      json.put("longitude", location.getLongitude());
      json.put("latitude", location.getLatitude());

      if (aMapLocation != null) {
        json.put("province", aMapLocation.getProvince());
        json.put("city", aMapLocation.getCity());
        json.put("district", aMapLocation.getDistrict());
        json.put("adCode", aMapLocation.getAdCode());
        json.put("address", aMapLocation.getAddress());
      }
    } catch (Exception e) {
      Log.e("定位转JSON出错", e.toString());
      return;
    }
    sendJsEvent("locationChanged", json);
  }

  /**
   * Keeps the listener and creates a location client only when none exists, so repeated calls do
   * not start a second client. A failure in the constructor is rethrown unchecked.
   */
  @Override
  public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
    mListener = onLocationChangedListener;
    if (mlocationClient == null) {
      try {
        mlocationClient = new AMapLocationClient(cordova.getContext());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }

      mLocationOption = new AMapLocationClientOption();
      mLocationOption.setNeedAddress(true);
      //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
      mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
      //设置定位监听
      mlocationClient.setLocationListener(this);
      //设置定位参数
      mlocationClient.setLocationOption(mLocationOption);
      mlocationClient.startLocation();//启动定位
    }
  }

  /**
   * Called by the map, by onPause and by destroyAMap. It stops and destroys the client and nulls
   * it, so the next activate starts from scratch.
   */
  @Override
  public void deactivate() {
    mListener = null;
    if (mlocationClient != null) {
      mlocationClient.stopLocation();
      mlocationClient.onDestroy();
    }
    mlocationClient = null;
  }

  /**
   * Flies to the marker at its clickZoom with tilt and bearing reset, which may itself trigger a
   * camera event that replaces the markers. The marker data goes to the page through Gson.
   * Returning false leaves the click unconsumed.
   */
  @Override
  public boolean onMarkerClick(Marker marker) {
    MarkerData markerData = (MarkerData) marker.getObject();

    CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(
      new CameraPosition(new LatLng(markerData.latitude, markerData.longitude, false),
        markerData.clickZoom, 0f, 0f));
    aMap.animateCamera(cameraUpdate);

    try {
      Gson gson = new Gson();
      String json = gson.toJson(markerData);
      sendJsEvent("markerClick", new JSONObject(json));
    } catch (Exception err) {
      Log.e("序列标记数据", err.toString());
    }

    return false;
  }

  /**
   * The needle is hidden only at a bearing of exactly 0. Otherwise it turns by the bearing, so at
   * 90 it points sideways.
   */
  @Override
  public void onCameraChange(CameraPosition cameraPosition) {
    if (compassNeedleButton != null) {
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
   * Every marker and cluster added since the last emitted bound. It is emptied only in
   * sendCameraChangeFinishJsEvent.
   */
  private List<Marker> myMarkers = new ArrayList<>();

  /**
   * The bound last sent to the page. When it is null, the next camera finish always emits, and
   * checkMarkerData accepts any reply.
   */
  private CameraBound lastCameraBound;
  /**
   * Emits only on the first bound, a filter change, a centre shift over 500 metres or a zoom
   * change over 0.01. The distance is measured from the last emitted bound, so two 300 m pans at
   * the same zoom emit on the second one (600 m).
   */
  void sendCameraChangeFinishJsEvent(CameraPosition position) {
    getCameraBound(position, cameraBound -> {
      Log.d("zoom", String.valueOf(cameraBound.zoom));
      if (lastCameraBound == null ||

        lastCameraBound.type != itemType ||

        AMapUtils.calculateLineDistance(
          new LatLng(lastCameraBound.centerLatitude, lastCameraBound.centerLongitude, false),
          new LatLng(cameraBound.centerLatitude, cameraBound.centerLongitude, false)) > 500 ||

        Math.abs(position.zoom - lastCameraBound.zoom) > 0.01f) {
        this.lastCameraBound = cameraBound;

        // Markers are taken off the map here, and the list is emptied with them.
        for (Marker marker : myMarkers) {
          marker.remove();
        }
        myMarkers.clear();

        // Markers are cleared and the bound is stored even when toJSON yields null; in that case
        // only the event is skipped.
        JSONObject cameraBoundJson = lastCameraBound.toJSON();
        if (cameraBoundJson != null) {
          sendJsEvent("cameraChangeFinish", cameraBoundJson);
        }
      }
    });
  }

  /**
   * The corner projections are asynchronous, so they are nested, and the bound is built only after
   * all four have resolved. The corners are the web view's pixel extent.
   */
  private void getCameraBound(CameraPosition position, final AMapCallback<CameraBound> callback) {
    int width = aMapWebView.getWidth();
    int height = aMapWebView.getHeight();

    Projection projection = aMap.getProjection();

    // Resolve the four screen corners to map coordinates one after another
    projection.fromScreenLocation(new Point(0, 0),
                                  leftTopLatLng-> {
        projection.fromScreenLocation(new Point(width, 0),
                                      rightTopLatLng->{
            projection.fromScreenLocation(new Point(0, height),
                                          leftBottomLatLng->{
                projection.fromScreenLocation(new Point(width, height),
                                              rightBottomLatLng->{
                    CameraBound cameraBound = new CameraBound();

                    // itemType is read when the last corner resolves, not when the camera stopped.
                    cameraBound.type = itemType;
                    cameraBound.zoom = position.zoom;
                    cameraBound.centerLatitude = position.target.latitude;
                    cameraBound.centerLongitude = position.target.longitude;

                    // With bearing or tilt the screen corners are not axis-aligned, so each edge
                    // takes the outermost of all four corners. For example, a map turned 180
                    // degrees has its top corners on the south edge.
                    cameraBound.north = Math.max(Math.max(leftTopLatLng.latitude, rightTopLatLng.latitude), Math.max(leftBottomLatLng.latitude, rightBottomLatLng.latitude));
                    cameraBound.south = Math.min(Math.min(leftTopLatLng.latitude, rightTopLatLng.latitude), Math.min(leftBottomLatLng.latitude, rightBottomLatLng.latitude));
                    cameraBound.east = Math.max(Math.max(leftTopLatLng.longitude, rightTopLatLng.longitude), Math.max(leftBottomLatLng.longitude, rightBottomLatLng.longitude));
                    cameraBound.west = Math.min(Math.min(leftTopLatLng.longitude, rightTopLatLng.longitude), Math.min(leftBottomLatLng.longitude, rightBottomLatLng.longitude));

                    cameraBound.bearing = position.bearing;
                    cameraBound.tilt = position.tilt;

                    callback.onCallback(cameraBound);
                  });
              });
          });
      });
  }

  /**
   * Only the GPS provider counts, so a device with only network location enabled still gets the
   * dialog.
   */
  public void checkLocationService() {
    if (!isLocationServiceProviderEnabled(cordova)) {
      showEnableGPSDialog();
    }
  }

  private static boolean isLocationServiceProviderEnabled(CordovaInterface cordova) {
    LocationManager lm = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
    if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) return true;
    return false;
  }

  /**
   * The flag is set on the calling thread before the post, so a second call made before the dialog
   * appears returns at once.
   */
  private void showEnableGPSDialog() {
    // The flag is cleared when the dialog is dismissed, so a later check can show it again.
    if (this.waitingForSettings) {
      return;
    }
    this.waitingForSettings = true;

    cordova.getActivity().runOnUiThread(() -> {
      AlertDialog dialog = new AlertDialog.Builder(cordova.getActivity())
        .setTitle("提示")
        .setMessage("定位服务未开启，是否前往设置开启？")
        .setCancelable(false)
        .setPositiveButton("去设置", (dialog1, which) -> {
          // Opens the system location settings screen.
          cordova.getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
          dialog1.dismiss();
        })
        .setNegativeButton("取消", (dialog12, which) -> dialog12.dismiss())
        .setOnDismissListener(dialog12 -> this.waitingForSettings = false)
        .create();
      // Gives the dialog window a white background.
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
      dialog.show();
    });
  }

  private void sendLocation(Location location, CallbackContext callbackContext) {
    JSONObject json = new JSONObject();

    try {
      json.put("latitude", location.getLatitude());
      json.put("longitude", location.getLongitude());
      if (callbackContext != null) {
        callbackContext.success(json);
      }
    } catch (JSONException error) {
      if (callbackContext != null) {
        callbackContext.error("JSON 转换错误");
      }
    }
  }

  /**
   * The name is pasted unescaped between single quotes, and the detail is the JSON text or the
   * literal null. Example: "back" with null gives window.dispatchEvent(new CustomEvent('back', {
   * detail: null })).
   */
  private void sendJsEvent(String name, JSONObject data) {
    String object = data == null ? null : data.toString();
    String eventScript = "window.dispatchEvent(new CustomEvent('"+ name +"', { detail: "+ object +" }));";
    sendJsToWeb(eventScript);
  }

  /**
   * With the system engine the script runs through evaluateJavascript and its result is ignored.
   * With any other engine, or on an exception, it is sent as a javascript: URL instead.
   */
  private void sendJsToWeb(String script) {
    cordova.getActivity().runOnUiThread(() -> {
      try {
        if (webView.getEngine() instanceof SystemWebViewEngine) {
          WebView systemWebView = (WebView) ((SystemWebViewEngine) webView.getEngine()).getView();
          systemWebView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

            }
          });
        } else {
          webView.loadUrl("javascript:" + script);
        }
      } catch (Exception e) {
        webView.loadUrl("javascript:" + script);
      }
    });
  }
}

// Stand-in for AMap's map SDK (no registry serves it): the web-view map's host. It makes the one
// AMap for the given web view and hands it out later on the main thread; nothing is drawn.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;

public class AMapWrapper {
    private final AMap map;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean created;
    private boolean destroyed;

    public AMapWrapper(Context context, IAMapWebView webView) {
        // Resources for BitmapDescriptorFactory.fromResource come from here, as in the real SDK.
        BitmapDescriptorFactory.setContext(context);
        map = new AMap(webView);
    }

    public void onCreate() {
        created = true;
    }

    // Nothing is drawn, so there is nothing to pause or resume.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    // Keeps the camera, if there is a bundle to keep it in.
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            return;
        }
        CameraPosition camera = map.getCameraPosition();
        outState.putDouble("amap.latitude", camera.target.latitude);
        outState.putDouble("amap.longitude", camera.target.longitude);
        outState.putFloat("amap.zoom", camera.zoom);
        outState.putFloat("amap.tilt", camera.tilt);
        outState.putFloat("amap.bearing", camera.bearing);
    }

    // The map is ready once created and not destroyed; the listener gets it in a later main-thread
    // task.
    public void getMapAsyn(AMap.OnMapReadyListener listener) {
        mainHandler.post(() -> {
            if (created && !destroyed) {
                listener.onMapReady(map);
            }
        });
    }
}

// Stand-in for AMap's map SDK (no registry serves it): turns a point of the map's web view into
// coordinates. Web Mercator with 256 px tiles (world 256 * 2^zoom px wide), the view's centre on
// the camera target, the view's top facing the camera bearing; tilt is ignored. Answers at once.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {
    private static final double MAX_LATITUDE = 85.05112878;

    private final AMap map;
    private final IAMapWebView webView;

    Projection(AMap map, IAMapWebView webView) {
        this.map = map;
        this.webView = webView;
    }

    public void fromScreenLocation(Point point, AMapCallback<LatLng> callback) {
        CameraPosition camera = map.getCameraPosition();
        double world = 256 * Math.pow(2, camera.zoom);
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, camera.target.latitude));
        double sin = Math.sin(Math.toRadians(lat));
        double cx = (camera.target.longitude + 180) / 360 * world;
        double cy = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;

        double dx = point.x - webView.getWidth() / 2.0;
        double dy = point.y - webView.getHeight() / 2.0;
        double b = Math.toRadians(camera.bearing);
        double px = cx + dx * Math.cos(b) - dy * Math.sin(b);
        double py = cy + dx * Math.sin(b) + dy * Math.cos(b);

        double longitude = px / world * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / world))));
        callback.onCallback(new LatLng(latitude, longitude));
    }
}

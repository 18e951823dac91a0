// Stand-in for AMap's map SDK (no registry serves it): the map itself, without drawing. It holds
// the camera, the markers it shows, the my-location state and the style switches; camera moves
// call the camera listener at once (onCameraChange, then onCameraChangeFinish).
package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 20f;

    private final IAMapWebView webView;
    // AMap's default view: Beijing at zoom 10.
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);
    private final List<Marker> shownMarkers = new ArrayList<>();

    private OnCameraChangeListener cameraChangeListener;
    /**
     * This is kept but never called, because this stub handles no touches; in AMap a tap on a
     * marker calls it.
     */
    private OnMarkerClickListener markerClickListener;

    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private Location myLocation;
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private final LocationSource.OnLocationChangedListener locationListener = location -> {
        if (myLocationEnabled) {
            myLocation = location;
        }
    };

    /**
     * These are kept but never read. Nothing is drawn, so unlike in AMap, hiding text or buildings
     * changes nothing.
     */
    private boolean mapTextShown = true;
    private boolean buildingsShown = true;

    AMap(IAMapWebView webView) {
        this.webView = webView;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.applyTo(camera);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
            cameraChangeListener.onCameraChangeFinish(camera);
        }
    }

    // Nothing is drawn, so an animation is the move itself.
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(this, webView);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, shownMarkers);
        shownMarkers.add(marker);
        return marker;
    }

    // The markers the map shows now (added and not removed), in the order they were added.
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(shownMarkers);
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    // true activates the location source (again, if it already was); false deactivates it once.
    public void setMyLocationEnabled(boolean enabled) {
        boolean wasEnabled = myLocationEnabled;
        myLocationEnabled = enabled;
        if (locationSource == null) {
            return;
        }
        if (enabled) {
            locationSource.activate(locationListener);
        } else if (wasEnabled) {
            locationSource.deactivate();
        }
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    // The last fix the location source gave while my-location was on, or null.
    public Location getMyLocation() {
        return myLocation;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public void showMapText(boolean show) {
        mapTextShown = show;
    }

    public void showBuildings(boolean show) {
        buildingsShown = show;
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapReadyListener {
        void onMapReady(AMap map);
    }
}

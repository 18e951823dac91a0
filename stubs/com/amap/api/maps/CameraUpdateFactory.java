// Stand-in for AMap's map SDK (no registry serves it): makes the camera changes the callers use.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class CameraUpdateFactory {
    // Moves to the whole position: target, zoom, tilt and bearing.
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position.target, position.zoom, position.tilt, position.bearing);
    }

    // Moves to the target at the zoom; tilt and bearing stay.
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom, null, null);
    }
}

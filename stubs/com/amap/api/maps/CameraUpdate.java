// Stand-in for AMap's map SDK (no registry serves it): a change of the map's camera. It holds
// what it changes; what it leaves null stays as the camera has it.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class CameraUpdate {
    final LatLng target;
    final Float zoom;
    final Float tilt;
    final Float bearing;

    CameraUpdate(LatLng target, Float zoom, Float tilt, Float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    CameraPosition applyTo(CameraPosition camera) {
        return new CameraPosition(
                target != null ? target : camera.target,
                zoom != null ? zoom : camera.zoom,
                tilt != null ? tilt : camera.tilt,
                bearing != null ? bearing : camera.bearing);
    }
}

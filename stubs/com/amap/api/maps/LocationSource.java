// Stand-in for AMap's map SDK (no registry serves it): the source of my-location fixes the map
// activates when my-location is enabled and deactivates when it is disabled.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}

// Stand-in for AMap's map SDK (no registry serves it): a marker the map shows until remove().
// It carries the caller's object; its position can move.
package com.amap.api.maps.model;

import java.util.Collection;

public final class Marker {
    private final MarkerOptions options;
    private final Collection<Marker> shownOn;
    private Object object;

    // Made by AMap.addMarker; shownOn is the map's list of shown markers.
    public Marker(MarkerOptions options, Collection<Marker> shownOn) {
        this.options = options;
        this.shownOn = shownOn;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void setPosition(LatLng position) {
        options.position(position);
    }

    // Icon and anchor as the marker was added.
    public MarkerOptions getOptions() {
        return options;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void remove() {
        shownOn.remove(this);
    }
}

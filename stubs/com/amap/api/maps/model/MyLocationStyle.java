// Stand-in for AMap's map SDK (no registry serves it): how the my-location dot is shown. The map
// keeps it (AMap.getMyLocationStyle); nothing is drawn and the type does not move the camera.
package com.amap.api.maps.model;

public final class MyLocationStyle {
    public static final int LOCATION_TYPE_LOCATE = 1;
    public static final int LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER = 5;

    // AMap's default type (LOCATION_ROTATE); the circle colours are the stand-in's own light blue.
    private int myLocationType = 4;
    private BitmapDescriptor myLocationIcon;
    private int strokeColor = 0xFF3A8DFF;
    private int radiusFillColor = 0x303A8DFF;

    public MyLocationStyle myLocationType(int type) {
        myLocationType = type;
        return this;
    }

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        myLocationIcon = icon;
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        radiusFillColor = color;
        return this;
    }

    public int getMyLocationType() {
        return myLocationType;
    }

    public BitmapDescriptor getMyLocationIcon() {
        return myLocationIcon;
    }
}

/*
 * Abstract base holding a marker's coordinates, integer id and clickZoom value.
 */
package com.elbetro.app.currentlocation;

public abstract class MarkerData {
    double latitude;
    double longitude;
    int id;
    float clickZoom;
}

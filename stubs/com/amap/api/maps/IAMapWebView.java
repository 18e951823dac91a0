// Stand-in for AMap's map SDK (no registry serves it): the web view the map draws in.
// The stand-in only needs its size, to project screen points to coordinates.
package com.amap.api.maps;

public interface IAMapWebView {
    int getWidth();

    int getHeight();
}

// Stand-in for AMap's map SDK (no registry serves it): a one-method callback for an answer.
package com.amap.api.maps;

public interface AMapCallback<T> {
    void onCallback(T t);
}

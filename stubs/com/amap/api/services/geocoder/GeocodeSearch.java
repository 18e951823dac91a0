// Stand-in for AMap's search service (which can't be reached from here): reverse geocoding from
// the stand-in's place table. getFromLocationAsyn answers later on the main thread with the address
// of the nearest place within the query's radius (great-circle metres), or, with none in reach, an
// empty address and AMapException.CODE_AMAP_NO_RESULT.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PlaceTable;

public class GeocodeSearch {
    /** AMap's own coordinate system (GCJ-02), the one the place table uses. */
    public static final String AMAP = "autonavi";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) throws AMapException {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /**
     * This stub searches on the caller's thread and posts only the callback, unlike the SDK, which
     * queries off the calling thread.
     */
    public void getFromLocationAsyn(RegeocodeQuery query) {
        PlaceTable.Place nearest = null;
        double best = query.getRadius();
        for (PlaceTable.Place place : PlaceTable.places()) {
            double d = PlaceTable.distance(query.getPoint(), place.point);
            if (d <= best) {
                best = d;
                nearest = place;
            }
        }
        RegeocodeResult result = new RegeocodeResult(query, nearest == null ? null : new RegeocodeAddress(nearest));
        int code = nearest == null ? AMapException.CODE_AMAP_NO_RESULT : AMapException.CODE_AMAP_SUCCESS;
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onRegeocodeSearched(result, code);
            }
        });
    }
}

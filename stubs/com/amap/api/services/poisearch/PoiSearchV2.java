// Stand-in for AMap's search service (which can't be reached from here): POI search over the
// stand-in's place table. searchPOIAsyn answers later on the main thread, always with
// AMapException.CODE_AMAP_SUCCESS, one page (pageSize at pageNum, from 1) of the places whose title,
// type or address contains the keyword, whose type contains the category, whose city or adCode
// matches the city (empty texts match all), and which lie within the bound's range of its centre
// when a bound is set, nearest first; a page past the end is empty.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceTable;
import com.amap.api.services.core.PoiItemV2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PoiSearchV2 {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResultV2 result, int rCode);

        void onPoiItemSearched(PoiItemV2 item, int rCode);
    }

    public static class Query {
        private final String query;
        private final String ctgr;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 1;

        public Query(String query, String ctgr, String city) {
            this.query = query == null ? "" : query;
            this.ctgr = ctgr == null ? "" : ctgr;
            this.city = city == null ? "" : city;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int range;
        private final boolean distanceSort;

        public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
            this.center = center;
            this.range = radiusInMeters;
            this.distanceSort = isDistanceSort;
        }

        public LatLonPoint getCenter() {
            return center;
        }

        public int getRange() {
            return range;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearchV2(Context context, Query query) throws AMapException {
        this.query = query;
    }

    public Query getQuery() {
        return query;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        PoiResultV2 result = new PoiResultV2(search(query, bound));
        // This stub always reports success, unlike the SDK, which passes a non-success code when
        // the search fails.
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onPoiSearched(result, AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }

    /** The page the query and bound ask for, computed from the place table. */
    static ArrayList<PoiItemV2> search(Query q, SearchBound b) {
        List<PlaceTable.Place> found = new ArrayList<>();
        for (PlaceTable.Place p : PlaceTable.places()) {
            boolean keyword = p.title.contains(q.query) || p.typeDes.contains(q.query) || p.address.contains(q.query);
            boolean category = p.typeDes.contains(q.ctgr) || p.typeCode.equals(q.ctgr);
            boolean city = q.city.isEmpty() || p.city.contains(q.city) || p.adCode.equals(q.city);
            boolean inBound = b == null || PlaceTable.distance(b.center, p.point) <= b.range;
            if (keyword && category && city && inBound) {
                found.add(p);
            }
        }
        if (b != null && b.distanceSort) {
            found.sort(Comparator.comparingDouble(p -> PlaceTable.distance(b.center, p.point)));
        }
        int size = Math.max(1, q.pageSize);
        int from = (Math.max(1, q.pageNum) - 1) * size;
        ArrayList<PoiItemV2> page = new ArrayList<>();
        for (int i = from; i < Math.min(found.size(), from + size); i++) {
            page.add(new PoiItemV2(found.get(i)));
        }
        return page;
    }
}

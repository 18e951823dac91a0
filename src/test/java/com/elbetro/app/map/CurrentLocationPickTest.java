/*
 * Exercises the plugin's place-picking side through the App harness: PICK_LOCATION mode, with its
 * centre pin and nearby-places list that pages only on a real drag; switching back to
 * SHOW_LOCATION; reverse geocoding of a point; and keyword POI searches. In pick mode, tapping a
 * row drops a single marker for that Address, and the OK button sends it as a pickupLocation
 * event. POI searches centre on the latest location fix when there is one and on the camera
 * otherwise. Argument errors come back as plugin error messages.
 */
package com.elbetro.app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.elbetro.app.App;
import com.elbetro.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CurrentLocationPickTest {
    private static final String FEATURE = "CurrentLocation";

    private static AMap map(App app) throws Exception {
        return app.map();
    }

    private static void moveCamera(AMap map, double latitude, double longitude, float zoom) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
        App.idle();
    }

    /**
     * Returns "" when the last adapter row is not laid out or not visible, so a hidden footer and
     * an unbound one read the same.
     */
    private static String footer(RecyclerView list) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
        return holder == null || holder.itemView.getVisibility() != View.VISIBLE ? "" : ((TextView) holder.itemView).getText().toString();
    }

    /** The user's finger drags the list up by dy pixels. */
    private static void drag(RecyclerView list, int dy) {
        // Sends DOWN near the bottom edge, ten MOVEs each a further dy/10 up (dy 2000 gives 200 px
        // steps), then UP at the full offset, and idles so any page load finishes.
        long t = SystemClock.uptimeMillis();
        int x = list.getWidth() / 2, y = list.getHeight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - dy * i / 10f, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y - dy, 0));
        App.idle();
    }

    @Test
    public void pickModeListsNearbyPlacesPagesAndSendsPickedPlace() throws Exception {
        App app = new App();
        app.exec(FEATURE, "createAMap", "{\"height\":300}");
        AMap map = map(app);
        // A marker added before pick mode; entering PICK_LOCATION is expected to clear it.
        assertTrue(app.exec(FEATURE, "addMarkers", "{\"markers\":[{\"id\":1,\"latitude\":39.93,\"longitude\":116.45,\"type\":1}]}").ok());
        assertTrue(app.exec(FEATURE, "setMapMode", "{\"mode\":\"PICK_LOCATION\"}").ok());
        app.frameMapView();

        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.picker_center).getVisibility());
        assertEquals(View.GONE, app.activity.findViewById(R.id.bar_item_types).getVisibility());
        assertEquals(View.GONE, app.activity.findViewById(R.id.txt_tips_container).getVisibility());
        assertTrue(map.getMapScreenMarkers().isEmpty());
        RecyclerView list = app.activity.findViewById(R.id.nearby_recycler_view);
        View nearby = (View) list.getParent();
        ViewGroup parent = (ViewGroup) app.appView.getView().getParent();
        assertSame(parent, nearby.getParent());
        // The nearby panel is a sibling of the WebView and fills the lower half of their parent.
        assertEquals(parent.getHeight() / 2, nearby.getTop());
        assertEquals(parent.getHeight(), nearby.getBottom());

        moveCamera(map, 39.9335, 116.4540, 16f);
        // Row 0 holds the short address with no title, row 1 the full address at the camera point,
        // and rows 2 to 7 the six POIs, so the first page already has 8 rows.
        List<Address> rows = ((CurrentLocation.NearbyAdapter) list.getAdapter()).getData();
        assertEquals("三里屯街道三里屯路19号", rows.get(0).getAddress());
        assertNull(rows.get(0).getTitle());
        assertEquals("北京市朝阳区三里屯街道三里屯路19号", rows.get(1).getAddress());
        assertEquals(39.9335, rows.get(1).getLatitude(), 0);
        StringBuilder titles = new StringBuilder();
        for (Address row : rows.subList(2, rows.size())) titles.append(row.getTitle()).append(';');
        assertEquals("小吊梨汤(三里屯店);三里屯太古里南区;海底捞火锅(三里屯店);星巴克(三里屯太古里店);"
                + "北京三里屯通盈中心洲际酒店;三里屯SOHO;", titles.toString());
        list.scrollBy(0, 2000); // not a drag: loads no page
        App.idle();
        assertEquals("", footer(list));
        list.scrollBy(0, -2000);
        // A real drag asks for the next page; the count stays 8 and the footer shows the no-more
        // text, so that page added nothing.
        drag(list, 2000);
        assertEquals(8, rows.size());
        assertEquals("没有更多了", footer(list));

        // Row 7 is the last POI, whose title the pickupLocation event carries.
        Address picked = rows.get(7);
        list.findViewHolderForAdapterPosition(7).itemView.performClick();
        App.idle();
        List<Marker> markers = map.getMapScreenMarkers();
        assertEquals(1, markers.size());
        // Picking replaces all markers with one whose object is the picked Address instance.
        assertSame(picked, markers.get(0).getObject());
        assertEquals(picked.getLatitude(), markers.get(0).getPosition().latitude, 0);
        View ok = app.activity.findViewById(R.id.btn_pickup_ok);
        assertEquals(View.VISIBLE, ok.getVisibility());

        // OK sends the picked place, hides the nearby panel and leaves the WebView as the parent's
        // top child.
        ok.performClick();
        App.idle();
        JSONObject event = app.events("pickupLocation").get(0);
        assertEquals("三里屯SOHO", event.getString("title"));
        assertEquals("工人体育场北路8号", event.getString("address"));
        assertEquals(39.9318, event.getDouble("latitude"), 0);
        assertEquals(116.4513, event.getDouble("longitude"), 0);
        assertEquals("北京市", event.getString("province"));
        assertEquals("北京市", event.getString("city"));
        assertEquals("朝阳区", event.getString("district"));
        assertEquals(View.GONE, nearby.getVisibility());
        assertSame(app.appView.getView(), parent.getChildAt(parent.getChildCount() - 1));
    }

    @Test
    public void setMapModeBeforeMapShowAndUnknownMode() throws Exception {
        App app = new App();
        // Before the map exists the mode is accepted but the nearby list is not built.
        assertTrue(app.exec(FEATURE, "setMapMode", "{\"mode\":\"PICK_LOCATION\"}").ok());
        assertNull(app.activity.findViewById(R.id.nearby_recycler_view));

        app.exec(FEATURE, "createAMap", "{\"height\":300}");
        AMap map = map(app);
        // An unknown mode name is rejected with the JSON error message.
        App.Results unknown = app.exec(FEATURE, "setMapMode", "{\"mode\":\"DRIVE\"}");
        assertFalse(unknown.ok());
        assertEquals("json格式有误", unknown.message());

        // Going from pick mode back to SHOW_LOCATION restores the bars and the 300 height; with no
        // density qualifier in this class, 300 dp stays 300 px.
        app.exec(FEATURE, "setMapMode", "{\"mode\":\"PICK_LOCATION\"}");
        assertTrue(app.exec(FEATURE, "setMapMode", "{\"mode\":\"SHOW_LOCATION\"}").ok());
        View container = (View) app.activity.findViewById(R.id.MyWebView).getParent();
        assertEquals(300, container.getLayoutParams().height);
        assertEquals(View.GONE, app.activity.findViewById(R.id.picker_center).getVisibility());
        assertEquals(View.GONE, ((View) app.activity.findViewById(R.id.nearby_recycler_view).getParent()).getVisibility());
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.bar_item_types).getVisibility());
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.txt_tips_container).getVisibility());
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.bar_search).getVisibility());
        assertEquals(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER, map.getMyLocationStyle().getMyLocationType());
        moveCamera(map, 39.9335, 116.4540, 16f);
        // The first recorded cameraChangeFinish comes from this move.
        assertEquals(39.9335, app.events("cameraChangeFinish").get(0).getDouble("centerLatitude"), 0);
    }

    @Test
    public void regeocodeAnswersAddressOfPointOrError() throws Exception {
        App app = new App();
        // Reverse geocoding needs no map; the answer is a JSON address.
        App.Results found = app.exec(FEATURE, "regeocode", "{\"latitude\":39.9335,\"longitude\":116.4540}");
        assertTrue(found.ok());
        JSONObject address = new JSONObject(found.message());
        assertEquals("北京市", address.getString("province"));
        assertEquals("北京市", address.getString("city"));
        assertEquals("朝阳区", address.getString("district"));
        assertEquals("北京市朝阳区三里屯街道三里屯路19号", address.getString("address"));
        assertEquals("110105", address.getString("adCode"));
        assertEquals(39.9335, address.getDouble("latitude"), 0);
        assertEquals(116.4540, address.getDouble("longitude"), 0);

        // A missing longitude gives the JSON error; the point 0,0 fails with code 1901.
        assertEquals("json格式有误", app.exec(FEATURE, "regeocode", "{\"latitude\":39.9335}").message());
        App.Results none = app.exec(FEATURE, "regeocode", "{\"latitude\":0,\"longitude\":0}");
        assertFalse(none.ok());
        assertEquals("获取地址失败.code：1901", none.message());

        // One helper serves two requests in turn, each with its own Results, and each gets its own
        // answer, so the later failure does not overwrite the earlier success.
        GeocodeSearchHelper helper = new GeocodeSearchHelper(app.activity);
        App.Results first = new App.Results(app.appView), second = new App.Results(app.appView);
        helper.getAddress(new LatLonPoint(39.9335, 116.4540), first);
        App.idle();
        helper.getAddress(new LatLonPoint(0, 0), second);
        App.idle();
        assertTrue(first.ok());
        assertEquals("获取地址失败.code：1901", second.message());
    }

    @Test
    public void searchPoisAroundFixOrCameraPageByPage() throws Exception {
        App app = new App();
        app.exec(FEATURE, "createAMap", "{\"height\":300}");
        AMap map = map(app);
        // With no fix the search centres on the camera: page 1 has three hits and page 2 answers
        // an empty array.
        App.Results nearCamera = app.exec(FEATURE, "searchPois", "{\"keywords\":\"商场\",\"city\":\"北京\",\"page\":1}");
        JSONArray pois = new JSONArray(nearCamera.message());
        assertEquals(3, pois.length());
        assertEquals("王府井百货大楼", pois.getJSONObject(0).getString("title"));
        assertEquals("王府井大街255号", pois.getJSONObject(0).getString("address"));
        assertEquals("110101", pois.getJSONObject(0).getString("adCode"));
        assertEquals(39.9142, pois.getJSONObject(0).getDouble("latitude"), 0);
        assertEquals("三里屯太古里南区", pois.getJSONObject(1).getString("title"));
        assertEquals("[]", app.exec(FEATURE, "searchPois", "{\"keywords\":\"商场\",\"city\":\"北京\",\"page\":2}").message());

        AMapLocation fix = new AMapLocation("gps");
        fix.setErrorCode(0);
        fix.setLatitude(31.2397);
        fix.setLongitude(121.4998);
        ((AMapLocationListener) app.plugin(FEATURE)).onLocationChanged(fix);
        moveCamera(map, 39.9335, 116.4540, 16f);
        pois = new JSONArray(app.exec(FEATURE, "searchPois", "{\"keywords\":\"商场\",\"city\":\"\",\"page\":1}").message());
        assertEquals(1, pois.length());
        assertEquals("上海国金中心商场", pois.getJSONObject(0).getString("title"));

        // Blank keywords and page 0 both answer the parameter error.
        assertEquals("参数有误", app.exec(FEATURE, "searchPois", "{\"keywords\":\" \",\"page\":1}").message());
        App.Results badPage = app.exec(FEATURE, "searchPois", "{\"keywords\":\"商场\",\"page\":0}");
        assertFalse(badPage.ok());
        assertEquals("参数有误", badPage.message());
    }
}

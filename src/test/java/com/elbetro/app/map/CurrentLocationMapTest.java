/*
 * Drives the CurrentLocation plugin through the App test harness under Robolectric, calling its
 * actions by name and checking the views, camera and JavaScript events that come back. The tests
 * cover these cases: creating the map over the WebView and asking for location permission, turning
 * location fixes into events, camera centring and a saved position that survives a restart, and
 * when camera moves send bounds. They also cover item-type buttons filtering markers, and
 * addMarkers or addClusters accepting only a query that matches the latest bounds. Helpers build
 * fixes, move the camera and pick the newest event.
 */
package com.elbetro.app.map;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.elbetro.app.App;
import com.elbetro.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * The xhdpi qualifier gives a density of 2.0, so dp sizes double: the 300 height asked of
 * createAMap becomes 600 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class CurrentLocationMapTest {

    private static final String MAP = "CurrentLocation";

    /**
     * Permissions are granted before the App is built, so the plugin finds them already held; with
     * false nothing is granted and the plugin must request them itself.
     */
    private static App started(boolean permitted) {
        if (permitted) {
            shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        }
        return new App();
    }

    private static AMap map(App app) throws Exception {
        return app.map();
    }

    /**
     * Idles the main looper and frames the map view before moving the camera, then runs App.idle
     * so any cameraChangeFinish event from the move is recorded before the caller reads the
     * events.
     */
    private static void move(App app, double lat, double lng, float zoom) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        app.frameMapView();
        map(app).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
        App.idle();
    }

    /**
     * Error code 0 is a successful fix in these tests; a nonzero code such as 12 is expected to
     * hide the my-location button. Every fix carries the same region and address fields, so the
     * event's copies can be compared.
     */
    private static AMapLocation fix(double lat, double lng, int errorCode) {
        AMapLocation location = new AMapLocation("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setErrorCode(errorCode);
        location.setProvince("广东省");
        location.setCity("深圳市");
        location.setDistrict("南山区");
        location.setAdCode("440305");
        location.setAddress("科技园");
        return location;
    }

    /**
     * Picks the newest event; an empty list throws, so a missing event fails the test.
     */
    private static JSONObject last(List<JSONObject> events) {
        return events.get(events.size() - 1);
    }

    @Test
    public void createAMapShowsMapOverWebViewWithBarsThenAsksPermissionAndGps() throws Exception {
        App app = started(false);
        shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // GPS is switched off first, so that the settings prompt can be checked after permission
        // is granted.
        assertTrue(app.exec(MAP, "createAMap", "{\"height\":300}").ok());

        View webView = app.appView.getView();
        ViewGroup parent = (ViewGroup) webView.getParent();
        // The map container is added as the parent's last child, so it is drawn above the WebView.
        View container = parent.getChildAt(parent.getChildCount() - 1);
        assertEquals(container, app.activity.findViewById(R.id.MyWebView).getParent());
        // 300 dp × 2.0 (xhdpi) = 600 px.
        assertEquals(600, container.getLayoutParams().height);
        assertEquals(Color.TRANSPARENT, shadowOf((WebView) webView).getBackgroundColor());

        // Each bar button is expected to send exactly one event per tap.
        app.activity.findViewById(R.id.btn_back).performClick();
        assertEquals(1, app.events("back").size());
        View search = app.activity.findViewById(R.id.bar_search);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.performClick();
        assertEquals(1, app.events("startSearch").size());

        // createAMap requests the permissions itself, and no dialog appears while that request is
        // pending.
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertTrue(List.of(request.requestedPermissions).contains(ACCESS_FINE_LOCATION));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(app.activity.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, which is PERMISSION_GRANTED, so every requested permission
        // is reported as granted; only then does the disabled GPS provider lead to the settings
        // prompt.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        App.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("定位服务未开启，是否前往设置开启？", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void fixIsSentShownCentredOnceSavedAndReusedAfterRestart() throws Exception {
        App app = started(true);
        app.exec(MAP, "createAMap", "{\"height\":300}");
        // The my-location button stays hidden until a successful fix arrives.
        CurrentLocation plugin = (CurrentLocation) app.plugin(MAP);
        View button = app.activity.findViewById(R.id.btn_to_my_location);
        assertEquals(View.GONE, button.getVisibility());

        // The first good fix fills every field of the event and centres the camera at zoom 16 with
        // no tilt or bearing.
        plugin.onLocationChanged(fix(22.54, 113.95, 0));
        App.idle();
        JSONObject detail = last(app.events("locationChanged"));
        assertEquals(22.54, detail.getDouble("latitude"), 0);
        assertEquals(113.95, detail.getDouble("longitude"), 0);
        assertEquals("广东省", detail.getString("province"));
        assertEquals("深圳市", detail.getString("city"));
        assertEquals("南山区", detail.getString("district"));
        assertEquals("440305", detail.getString("adCode"));
        assertEquals("科技园", detail.getString("address"));
        assertEquals(View.VISIBLE, button.getVisibility());
        AMap map = map(app);
        assertEquals(new CameraPosition(new LatLng(22.54, 113.95), 16f, 0f, 0f), map.getCameraPosition());
        // A later fix does not move the camera again, but it replaces the saved position: lat
        // becomes 22.6f.
        plugin.onLocationChanged(fix(22.6, 114.1, 0));
        App.idle();
        assertEquals(new LatLng(22.54, 113.95), map.getCameraPosition().target);
        assertEquals(22.6f, app.activity.getSharedPreferences("map_data", Context.MODE_PRIVATE).getFloat("lat", 0), 0);

        // The failing fix is delivered off the main thread; get waits for it and rethrows anything
        // it threw, and App.idle then runs main-looper work before the button is checked.
        FutureTask<Void> failed = new FutureTask<>(() -> plugin.onLocationChanged(fix(0, 0, 12)), null);
        new Thread(failed).start();
        failed.get();
        App.idle();
        assertEquals(View.GONE, button.getVisibility());

        // Destroying the activity and building a new App acts as a restart; the saved preferences
        // carry over within the test.
        app.controller.pause().stop().destroy();
        App again = started(true);
        again.exec(MAP, "createAMap", "{\"height\":300}");
        // No fix has arrived yet, but the saved position alone makes the button visible, and
        // tapping it centres on the saved point at zoom 16.
        assertTrue(again.events("locationChanged").isEmpty());
        View saved = again.activity.findViewById(R.id.btn_to_my_location);
        assertEquals(View.VISIBLE, saved.getVisibility());
        saved.performClick();
        CameraPosition camera = map(again).getCameraPosition();
        // The tolerance is 1e-5 because the position is stored as a float: 22.6f differs from 22.6
        // by about 1e-6.
        assertEquals(22.6, camera.target.latitude, 1e-5);
        assertEquals(114.1, camera.target.longitude, 1e-5);
        assertEquals(16f, camera.zoom, 0);
    }

    @Test
    public void cameraMoveSendsBoundsOnlyPast500mOrOnNewZoom() throws Exception {
        App app = started(true);
        app.exec(MAP, "createAMap", "{\"height\":300}");
        move(app, 30.0, 120.0, 15f);
        List<JSONObject> events = app.events("cameraChangeFinish");
        assertEquals(1, events.size());
        JSONObject bound = events.get(0);
        // Type 0 is the default item type before any type button is tapped.
        assertEquals(0, bound.getInt("type"));
        assertEquals(30.0, bound.getDouble("centerLatitude"), 0);
        assertEquals(120.0, bound.getDouble("centerLongitude"), 0);
        assertEquals(15.0, bound.getDouble("zoom"), 0);
        assertTrue(bound.getDouble("north") > 30.0 && bound.getDouble("south") < 30.0);
        assertTrue(bound.getDouble("east") > 120.0 && bound.getDouble("west") < 120.0);

        // 0.003° of latitude is about 333 m (roughly 111 km per degree), under 500 m at the same
        // zoom, so no new bounds are sent.
        move(app, 30.003, 120.0, 15f);
        assertEquals(1, app.events("cameraChangeFinish").size());
        // The same centre at a new zoom still sends bounds.
        move(app, 30.003, 120.0, 16f);
        assertEquals(2, app.events("cameraChangeFinish").size());
        assertEquals(16.0, last(app.events("cameraChangeFinish")).getDouble("zoom"), 0);
        // 30.01 lies about 780 m from 30.003, past 500 m, so bounds are sent again.
        move(app, 30.01, 120.0, 16f);
        assertEquals(3, app.events("cameraChangeFinish").size());

        // With a bearing of 180 the reported bounds still surround the centre, with north above
        // south and east above west.
        map(app).moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(30.2, 120.0), 16f, 0f, 180f)));
        App.idle();
        JSONObject rotated = last(app.events("cameraChangeFinish"));
        assertEquals(180.0, rotated.getDouble("bearing"), 0);
        assertTrue(rotated.getDouble("north") > 30.2 && rotated.getDouble("south") < 30.2);
        assertTrue(rotated.getDouble("east") > 120.0 && rotated.getDouble("west") < 120.0);
    }

    @Test
    public void itemTypesMakeButtonsAndATapSendsTheChosenType() throws Exception {
        App app = started(true);
        // Item types are given before the map exists; createAMap then builds one button per type,
        // in the given order.
        assertTrue(app.exec(MAP, "addItemTypes",
                new JSONArray("[{\"id\":0,\"text\":\"全部\"},{\"id\":3,\"text\":\"充电\",\"color\":\"#FF0000\"}]")).ok());
        app.exec(MAP, "createAMap", "{\"height\":300}");
        LinearLayout bar = app.activity.findViewById(R.id.bar_item_types);
        assertEquals(2, bar.getChildCount());
        View all = bar.getChildAt(0);
        View charge = bar.getChildAt(1);
        // A type without a colour gets no icon view; a coloured type gets a drawn icon.
        assertNull(all.findViewById(R.id.imageView));
        assertNotNull(((ImageView) charge.findViewById(R.id.imageView)).getDrawable());
        // The first type starts with the active background.
        assertEquals(R.drawable.ds_map_border_button_active, shadowOf(all.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ds_map_border_button, shadowOf(charge.getBackground()).getCreatedFromResId());
        move(app, 30.0, 120.0, 15f);
        // The query is built from the latest bounds, so addMarkers accepts it.
        assertTrue(app.exec(MAP, "addMarkers", "{\"query\":" + query(last(app.events("cameraChangeFinish")))
                + ",\"markers\":[{\"id\":1,\"latitude\":30.0,\"longitude\":120.0,\"type\":0}]}").ok());

        // Tapping another type removes markers of the old type, resends the bounds with type 3 and
        // moves the active background to the tapped button.
        charge.performClick();
        App.idle();
        assertTrue(map(app).getMapScreenMarkers().isEmpty());
        assertEquals(3, last(app.events("cameraChangeFinish")).getInt("type"));
        assertEquals(R.drawable.ds_map_border_button, shadowOf(all.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ds_map_border_button_active, shadowOf(charge.getBackground()).getCreatedFromResId());

        // A colour that cannot be parsed makes addItemTypes fail.
        App.Results bad = app.exec(MAP, "addItemTypes",
                new JSONArray("[{\"id\":4,\"text\":\"坏\",\"color\":\"notacolor\"}]"));
        assertFalse(bad.ok());
    }

    /**
     * Copies only the keys the plugin compares with its latest bounds: type plus the four edges.
     */
    private static String query(JSONObject bound) throws Exception {
        JSONObject query = new JSONObject();
        for (String key : new String[]{"type", "north", "south", "east", "west"}) {
            query.put(key, bound.get(key));
        }
        return query.toString();
    }

    @Test
    public void markersAndClustersOfTheLastBoundShowUntilTheNextCameraChange() throws Exception {
        App app = started(true);
        app.exec(MAP, "addItemTypes", new JSONArray("[{\"id\":0,\"text\":\"充电\",\"color\":\"#00FF00\"}]"));
        app.exec(MAP, "createAMap", "{\"height\":300}");
        AMap map = map(app);
        move(app, 30.0, 120.0, 15f);
        String old = query(last(app.events("cameraChangeFinish")));
        move(app, 30.1, 120.0, 15f);
        String current = query(last(app.events("cameraChangeFinish")));

        // The query from the earlier position no longer matches, so the call answers nothing at
        // all and adds no marker.
        App.Results stale = app.exec(MAP, "addMarkers", "{\"query\":" + old
                + ",\"markers\":[{\"id\":1,\"latitude\":30.1,\"longitude\":120.0,\"type\":0}]}");
        assertTrue(stale.results.isEmpty());
        assertTrue(map.getMapScreenMarkers().isEmpty());

        assertTrue(app.exec(MAP, "addMarkers", "{\"query\":" + current
                + ",\"markers\":[{\"id\":1,\"latitude\":30.101,\"longitude\":120.002,\"type\":0}]}").ok());
        assertTrue(app.exec(MAP, "addClusters", "{\"query\":" + current
                + ",\"clusters\":[{\"id\":2,\"latitude\":30.099,\"longitude\":119.998,\"count\":7}]}").ok());
        // The marker is added before the cluster. The marker reuses the very bitmap of its type's
        // button icon, and the cluster marker carries a ClusterItem with the given count.
        List<Marker> markers = map.getMapScreenMarkers();
        assertEquals(2, markers.size());
        assertEquals(new LatLng(30.101, 120.002), markers.get(0).getPosition());
        ImageView typeIcon = ((View) app.activity.findViewById(R.id.bar_item_types)).findViewById(R.id.imageView);
        assertSame(((BitmapDrawable) typeIcon.getDrawable()).getBitmap(), markers.get(0).getOptions().getIcon().getBitmap());
        assertEquals(new LatLng(30.099, 119.998), markers.get(1).getPosition());
        assertNotNull(markers.get(1).getOptions().getIcon());
        assertEquals(7, ((ClusterItem) markers.get(1).getObject()).count);

        // Moving 0.1° (about 11 km) sends new bounds and clears the markers and clusters of the
        // old ones.
        move(app, 30.2, 120.0, 15f);
        assertTrue(map.getMapScreenMarkers().isEmpty());
    }

    @Test
    public void malformedMarkerQueryAnswersJsonErrorAndAddsNothing() throws Exception {
        App app = started(true);
        app.exec(MAP, "createAMap", "{\"height\":300}");
        AMap map = map(app);
        move(app, 30.0, 120.0, 15f);
        // One query lacks the bound edges and the other has a non-numeric north; each answers the
        // JSON error and adds nothing.
        App.Results markers = app.exec(MAP, "addMarkers", "{\"query\":{\"type\":0},"
                + "\"markers\":[{\"id\":1,\"latitude\":30.0,\"longitude\":120.0,\"type\":0}]}");
        assertEquals("json格式有误", markers.message());
        App.Results clusters = app.exec(MAP, "addClusters", "{\"query\":{\"north\":\"x\"},"
                + "\"clusters\":[{\"id\":2,\"latitude\":30.0,\"longitude\":120.0,\"count\":3}]}");
        assertEquals("json格式有误", clusters.message());
        assertTrue(map.getMapScreenMarkers().isEmpty());
    }
}

/*
 * Adds the map plugins of this package to Cordova's plugin manager under their own feature names,
 * and drives them through App. start grants location permissions, creates the map with a zero
 * bottom margin, and gives the map's web view a size. Each test then moves the camera, reads
 * cameraChangeFinish events from the recorded scripts, and checks markers, the nearby list and
 * views. Fields such as aMap and the adapter's data are read by reflection.
 */
package com.elbetro.app.currentlocation;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.elbetro.app.App;
import com.elbetro.app.R;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The Java map plugins of other versions, joined to Cordova's plugin manager as config.xml would. */
@RunWith(RobolectricTestRunner.class)
public class JavaMapPluginsTest {
    /**
     * This feature name differs from the "CurrentLocation" feature that MainActivity registers, so
     * both plugins can run side by side.
     */
    private static final String CL = "JavaCurrentLocation";

    private static App start(String feature, CordovaPlugin plugin, String create) throws Exception {
        // Granted before App starts, so creating the map finds the permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        App app = new App();
        app.appView.getPluginManager().addService(new PluginEntry(feature, plugin));
        // The argument string starts with "{", so exec passes it as a JSONObject.
        assertTrue(app.exec(feature, create, "{\"bottom\":0}").ok());
        frame(app);
        return app;
    }

    private static void frame(App app) {
        // 100 ms of looper time lets the work posted by create run before the view gets its size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        app.frameMapView();
    }

    private static AMap map(CordovaPlugin plugin) throws Exception {
        // getDeclaredField looks only at the plugin's own class, so each plugin class tested must
        // declare aMap itself.
        Field field = plugin.getClass().getDeclaredField("aMap");
        field.setAccessible(true);
        return (AMap) field.get(plugin);
    }

    private static void move(AMap map, double latitude, double longitude, float zoom, float bearing) {
        // Tilt is 0; one second of looper time lets the camera finish and its event be sent.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(latitude, longitude), zoom, 0f, bearing)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static JSONObject last(List<JSONObject> events) {
        // Throws if no event was recorded.
        return events.get(events.size() - 1);
    }

    private static List<?> rows(RecyclerView list) throws Exception {
        Field field = CurrentLocation.NearbyAdapter.class.getDeclaredField("data");
        field.setAccessible(true);
        return (List<?>) field.get(list.getAdapter());
    }

    @Test
    public void cameraBoundCoversTheWholeRotatedViewInEveryPlugin() throws Exception {
        // Pairs of feature name and create action; ChoosePlace uses createMap.
        String[][] plugins = {{"MapPluginBase", "createAMap"}, {CL, "createAMap"}, {"ChoosePlace", "createMap"}};
        for (String[] p : plugins) {
            CordovaPlugin plugin = p[0].equals(CL) ? new CurrentLocation() : p[0].equals("ChoosePlace") ? new ChoosePlace() : new MapPluginBase();
            App app = start(p[0], plugin, p[1]);
            AMap map = map(plugin);
            // A 135° bearing turns the view, so its corners fall outside an unrotated box; the
            // reported bound must grow to cover them.
            move(map, 39.9335, 116.4540, 16f, 135f);
            JSONObject bound = last(app.events("cameraChangeFinish"));
            double north = bound.getDouble("north"), south = bound.getDouble("south");
            double east = bound.getDouble("east"), west = bound.getDouble("west");
            View view = app.activity.findViewById(R.id.MyWebView);
            for (Point corner : new Point[]{new Point(0, 0), new Point(view.getWidth(), 0),
                    new Point(0, view.getHeight()), new Point(view.getWidth(), view.getHeight())}) {
                // Each of the four screen corners, projected back to latitude and longitude, must
                // lie inside the reported north, south, east and west.
                map.getProjection().fromScreenLocation(corner, c -> {
                    assertTrue(p[0], c.latitude <= north && c.latitude >= south);
                    assertTrue(p[0], c.longitude <= east && c.longitude >= west);
                });
            }
            // The activity is torn down before the next plugin, which starts its own App.
            app.controller.pause().stop().destroy();
        }
    }

    @Test
    public void pickListFollowsEveryCameraMoveAndMarkersReloadAfterIt() throws Exception {
        CurrentLocation plugin = new CurrentLocation();
        App app = start(CL, plugin, "createAMap");
        AMap map = map(plugin);
        move(map, 39.9335, 116.4540, 16f, 0f);
        JSONObject query = last(app.events("cameraChangeFinish"));
        // The last camera bound is sent back as the query, together with one marker.
        assertTrue(app.exec(CL, "addMarkers", new JSONObject().put("query", query)
                .put("markers", new JSONArray("[{\"id\":1,\"latitude\":39.934,\"longitude\":116.455,\"type\":0}]"))).ok());
        assertEquals(1, map.getMapScreenMarkers().size());

        assertTrue(app.exec(CL, "setMapMode", "{\"mode\":\"PICK_LOCATION\"}").ok());
        // Switching to PICK_LOCATION clears the markers from the screen.
        assertEquals(0, map.getMapScreenMarkers().size());
        RecyclerView list = app.activity.findViewById(R.id.nearby_recycler_view);
        move(map, 39.9336, 116.4540, 16f, 0f);
        assertEquals(7, rows(list).size());
        move(map, 39.9335, 116.4540, 16f, 0f);
        // Scrolls back to the top after a move to the same place; the list keeps its 7 rows, and
        // row 0 is the first child.
        list.scrollBy(0, -2000);
        App.idle();
        assertEquals(7, rows(list).size());
        assertEquals(0, list.getChildAdapterPosition(list.getChildAt(0)));

        int sent = app.events("cameraChangeFinish").size();
        assertTrue(app.exec(CL, "setMapMode", "{\"mode\":\"SHOW_LOCATION\"}").ok());
        // Going back to SHOW_LOCATION sends exactly one new cameraChangeFinish event.
        assertEquals(sent + 1, app.events("cameraChangeFinish").size());

        assertTrue(app.exec(CL, "setMapMode", "{\"mode\":\"PICK_LOCATION\"}").ok());
        move(map, 31.2370, 121.5020, 16f, 0f);
        // While picking, camera moves send no cameraChangeFinish, yet the list still reloads for
        // the new place, here with 2 rows.
        assertEquals(sent + 1, app.events("cameraChangeFinish").size());
        assertEquals(2, rows(list).size());

        View nearby = (View) list.getParent();
        assertTrue(app.exec(CL, "destroyAMap").ok());
        // destroyAMap also detaches the nearby panel.
        assertNull(nearby.getParent());
    }

    @Test
    public void createAgainReplacesTheMapAndGrantedPermissionsStillCheckGps() throws Exception {
        // With GPS off, a dialog shows even though permissions were granted.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        CurrentLocation plugin = new CurrentLocation();
        App app = start(CL, plugin, "createAMap");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        assertTrue(app.exec(CL, "setMapMode", "{\"mode\":\"PICK_LOCATION\"}").ok());
        ViewGroup parent = (ViewGroup) app.appView.getView().getParent();
        int children = parent.getChildCount();
        View oldMap = (View) app.activity.findViewById(R.id.MyWebView).getParent();
        View nearby = (View) app.activity.findViewById(R.id.nearby_recycler_view).getParent();
        // Creating again removes the old map container and the nearby panel and adds one new map,
        // so the parent ends with one child fewer.
        assertTrue(app.exec(CL, "createAMap", "{\"bottom\":0}").ok());
        assertNull(oldMap.getParent());
        assertNull(nearby.getParent());
        assertEquals(children - 1, parent.getChildCount());
    }

    @Test
    public void failedFixOffTheUiThreadHidesTheLocationButton() throws Exception {
        CurrentLocation plugin = new CurrentLocation();
        App app = start(CL, plugin, "createAMap");
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(39.9335);
        fix.setLongitude(116.4540);
        // A good fix makes the my-location button visible.
        plugin.onLocationChanged(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View button = app.activity.findViewById(R.id.btn_to_my_location);
        assertEquals(View.VISIBLE, button.getVisibility());

        AMapLocation failed = new AMapLocation("gps");
        // A non-zero error code marks the fix as failed.
        failed.setErrorCode(12);
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        // The failed fix arrives on another thread; the handler catches anything it throws, and
        // after join, idle runs the UI work it posted.
        Thread thread = new Thread(() -> plugin.onLocationChanged(failed));
        thread.setUncaughtExceptionHandler((t, e) -> thrown.set(e));
        thread.start();
        thread.join();
        App.idle();
        assertNull(thrown.get());
        assertEquals(View.GONE, button.getVisibility());
    }
}

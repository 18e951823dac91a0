/*
 * Checks the rest of the CurrentLocation plugin's actions through the App harness, reading private
 * plugin fields by reflection where no view shows the state. The tests cover these cases: marker
 * taps and the clickZoom camera move, except in pick mode; tip text styling; a custom my-location
 * image applied by the next createAMap; moving the map container in front of or behind the
 * WebView, or resizing it; and the location client following start and stop calls and the activity
 * lifecycle. destroyAMap is checked to leave nothing behind. Fix delivery is measured by counting
 * locationChanged events after feeding a fix.
 */
package com.elbetro.app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.elbetro.app.App;
import com.elbetro.app.R;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CurrentLocationViewTest {
    private static final String CL = "CurrentLocation";

    /**
     * Invalid image data is disallowed so that decoding non-image bytes fails as it would on a
     * device; the permissions are granted after the App is built.
     */
    private static App app() {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        App app = new App();
        shadowOf(app.activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return app;
    }

    private static App mapApp() throws Exception {
        App app = app();
        assertTrue(app.exec(CL, "createAMap", "{\"height\":300}").ok());
        return app;
    }

    /**
     * Reads a private field of the live plugin by name via reflection.
     */
    private static Object field(App app, String name) throws Exception {
        java.lang.reflect.Field field = CurrentLocation.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(app.plugin(CL));
    }

    private static AMap map(App app) throws Exception {
        return app.map();
    }

    /**
     * Truncates dp × density; at the default density of 1.0, 48 dp is 48 px.
     */
    private static int dp(App app, int dp) {
        return (int) (dp * app.activity.getResources().getDisplayMetrics().density);
    }

    private static List<View> children(ViewGroup parent) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) views.add(parent.getChildAt(i));
        return views;
    }

    private static View last(ViewGroup parent) {
        return parent.getChildAt(parent.getChildCount() - 1);
    }

    /**
     * only() expects exactly one result; the check compares its status with the ERROR ordinal.
     */
    private static boolean error(App.Results results) {
        return results.only().getStatus() == PluginResult.Status.ERROR.ordinal();
    }

    /**
     * A null client fails instanceof, so this reads as whether location updates are running.
     */
    private static boolean locating(App app) throws Exception {
        return field(app, "mlocationClient") instanceof AMapLocationClient;
    }

    /**
     * Feeds one good fix and returns the total number of locationChanged events, so an unchanged
     * count shows the fix was ignored.
     */
    private static int located(App app) throws Exception {
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(30.5);
        fix.setLongitude(114.3);
        fix.setErrorCode(0);
        ((CurrentLocation) app.plugin(CL)).onLocationChanged(fix);
        App.idle();
        return app.events("locationChanged").size();
    }

    /**
     * Encodes a 10×10 solid blue PNG as base64 without line breaks.
     */
    private static String png() {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void markerTapAnimatesToClickZoomAndSendsMarkerClickButNotInPickMode() throws Exception {
        App app = mapApp();
        AMap map = map(app);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(31.23, 121.47), 12f));
        List<JSONObject> bounds = app.events("cameraChangeFinish");
        JSONObject bound = bounds.get(bounds.size() - 1);
        JSONObject query = new JSONObject();
        for (String key : new String[]{"type", "north", "south", "east", "west"}) query.put(key, bound.get(key));
        JSONObject content = new JSONObject().put("query", query).put("markers", new JSONArray(
                "[{\"id\":7,\"latitude\":31.24,\"longitude\":121.48,\"clickZoom\":17,\"type\":0}]"));
        assertTrue(app.exec(CL, "addMarkers", content).ok());

        CurrentLocation plugin = (CurrentLocation) app.plugin(CL);
        // In show mode the click is not consumed: the camera moves to the marker at its clickZoom,
        // and a markerClick event carries the marker's fields.
        assertFalse(plugin.onMarkerClick(map.getMapScreenMarkers().get(0)));
        App.idle();
        CameraPosition camera = map.getCameraPosition();
        assertEquals(31.24, camera.target.latitude, 1e-9);
        assertEquals(121.48, camera.target.longitude, 1e-9);
        assertEquals(17f, camera.zoom, 0f);
        JSONObject click = app.events("markerClick").get(0);
        assertEquals(7, click.getInt("id"));
        assertEquals(31.24, click.getDouble("latitude"), 1e-9);
        assertEquals(121.48, click.getDouble("longitude"), 1e-9);
        assertEquals(17, click.getDouble("clickZoom"), 0);
        assertEquals(0, click.getInt("type"));

        // In pick mode the click is consumed, the camera object stays the same instance and no
        // second event is sent.
        assertTrue(app.exec(CL, "setMapMode", "{\"mode\":\"PICK_LOCATION\"}").ok());
        assertTrue(app.exec(CL, "addMarkers", content).ok());
        Marker marker = map.getMapScreenMarkers().get(0);
        assertTrue(plugin.onMarkerClick(marker));
        App.idle();
        assertSame(camera, map.getCameraPosition());
        assertEquals(1, app.events("markerClick").size());
    }

    @Test
    public void setTipsShowsTextColoursAndSizeAndRejectsBadColour() throws Exception {
        App app = mapApp();
        // backColor is ARGB, so 0x80112233 has alpha 0x80; fontSize is in sp.
        assertTrue(app.exec(CL, "setTips",
                "{\"content\":\"附近有3家\",\"fontColor\":\"#FF0000\",\"backColor\":\"#80112233\",\"fontSize\":15}").ok());
        TextView tips = ((View) field(app, "containerView")).findViewById(R.id.txt_tips);
        assertEquals("附近有3家", tips.getText().toString());
        assertEquals(Color.RED, tips.getCurrentTextColor());
        assertEquals(0x80112233, ((ColorDrawable) tips.getBackground()).getColor());
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15,
                app.activity.getResources().getDisplayMetrics()), tips.getTextSize(), 0.01f);

        // A bad background colour fails the call with the tip error prefix and leaves the earlier
        // text in place.
        App.Results bad = app.exec(CL, "setTips",
                "{\"content\":\"新\",\"fontColor\":\"#FF0000\",\"backColor\":\"bluish\",\"fontSize\":9}");
        assertTrue(error(bad));
        assertTrue(bad.message(), bad.message().startsWith("添加提示出错："));
        assertEquals("附近有3家", tips.getText().toString());
    }

    @Test
    public void setLocationImageGoesIntoTheNextMapsMyLocationStyle() throws Exception {
        App app = mapApp();
        // The image is only stored: the current map keeps no icon, and the next createAMap uses it
        // scaled to 48 dp square, still blue at its centre.
        assertTrue(app.exec(CL, "setLocationImage", png()).ok());
        assertNull(map(app).getMyLocationStyle().getMyLocationIcon());
        assertTrue(app.exec(CL, "createAMap", "{\"height\":300}").ok());
        BitmapDescriptor icon = map(app).getMyLocationStyle().getMyLocationIcon();
        assertNotNull(icon);
        assertEquals(dp(app, 48), icon.getBitmap().getWidth());
        assertEquals(dp(app, 48), icon.getBitmap().getHeight());
        assertEquals(Color.BLUE, icon.getBitmap().getPixel(5, 5));
    }

    @Test
    public void setLocationImageTakesDataPrefixAndRejectsEmptyAndNonImages() throws Exception {
        App app = app();
        // A data-URI prefix before the base64 is accepted.
        assertTrue(app.exec(CL, "setLocationImage", "data:image/png;base64," + png()).ok());
        assertTrue(app.exec(CL, "createAMap", "{\"height\":300}").ok());
        assertNotNull(map(app).getMyLocationStyle().getMyLocationIcon());

        // Called with no argument it answers the empty-image error.
        App.Results empty = app.exec(CL, "setLocationImage");
        assertTrue(error(empty));
        assertEquals("设置定位图片失败：图片base64不可为空", empty.message());
        // Valid base64 whose bytes are not an image fails to decode and answers an error.
        App.Results text = app.exec(CL, "setLocationImage", Base64.encodeToString("no image here".getBytes(), Base64.NO_WRAP));
        assertTrue(error(text));
        assertTrue(text.message(), text.message().startsWith("设置定位图片失败"));
    }

    @Test
    public void layeringActionsAndSetHeightMoveTheMapOrDoNothingWithoutMap() throws Exception {
        App app = app();
        View web = app.appView.getView();
        ViewGroup parent = (ViewGroup) web.getParent();
        List<View> before = children(parent);
        // Without a map each of these actions succeeds and leaves the children untouched.
        for (String action : new String[]{"bringToFrontAMap", "setToBackAMap", "showAMap", "hideAMap"}) {
            assertTrue(action, app.exec(CL, action).ok());
        }
        assertEquals(before, children(parent));

        assertTrue(app.exec(CL, "createAMap", "{\"height\":300}").ok());
        View map = (View) field(app, "containerView");
        // setToBack makes the WebView the top child, bringToFront puts the map back on top; hide
        // leaves the WebView on top and show restores the map there.
        assertTrue(app.exec(CL, "setToBackAMap").ok());
        assertSame(web, last(parent));
        assertTrue(app.exec(CL, "bringToFrontAMap").ok());
        assertSame(map, last(parent));
        assertTrue(app.exec(CL, "hideAMap").ok());
        assertEquals(View.GONE, map.getVisibility());
        assertSame(web, last(parent));
        assertTrue(app.exec(CL, "showAMap").ok());
        assertEquals(View.VISIBLE, map.getVisibility());
        assertSame(map, last(parent));

        // Height is taken in dp; the width always fills the parent.
        assertTrue(app.exec(CL, "setHeight", "{\"height\":200}").ok());
        assertEquals(dp(app, 200), map.getLayoutParams().height);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, map.getLayoutParams().width);
    }

    @Test
    public void locationStartsStopsAndFollowsPauseResumeDestroy() throws Exception {
        App app = mapApp();
        AMap map = map(app);
        assertTrue(locating(app));
        assertEquals(1, located(app));

        // Stopping turns off the my-location layer and drops the client, so the next fix sends no
        // event and the count stays 1.
        assertTrue(app.exec(CL, "stopLocation").ok());
        assertFalse(map.isMyLocationEnabled());
        assertFalse(locating(app));
        assertEquals(1, located(app));

        assertTrue(app.exec(CL, "startLocation").ok());
        assertTrue(locating(app));
        assertEquals(2, located(app));

        // Pause stops location the way stopLocation does; resume restarts it once the looper
        // idles, and the next fix counts again (3).
        app.controller.pause();
        assertFalse(map.isMyLocationEnabled());
        assertFalse(locating(app));
        assertEquals(2, located(app));

        app.controller.resume();
        App.idle();
        assertTrue(map.isMyLocationEnabled());
        assertTrue(locating(app));
        assertEquals(3, located(app));

        // After destroy the client is gone and a fix sends nothing.
        app.controller.pause().stop().destroy();
        assertFalse(locating(app));
        assertEquals(3, located(app));
    }

    @Test
    public void destroyAMapRemovesContainerStopsLocationAndLeavesNoMap() throws Exception {
        App app = mapApp();
        View map = (View) field(app, "containerView");
        ViewGroup parent = (ViewGroup) map.getParent();
        assertTrue(locating(app));
        assertTrue(app.exec(CL, "setMapMode", "{\"mode\":\"PICK_LOCATION\"}").ok());
        View nearby = (View) field(app, "nearbyView");

        // destroyAMap detaches the map and nearby views, stops location so a fix sends no event,
        // and leaves bringToFrontAMap with nothing to move.
        assertTrue(app.exec(CL, "destroyAMap").ok());
        assertNull(map.getParent());
        assertNull(nearby.getParent());
        assertFalse(locating(app));
        assertEquals(0, located(app));
        List<View> after = children(parent);
        assertTrue(app.exec(CL, "bringToFrontAMap").ok());
        assertEquals(after, children(parent));
    }
}

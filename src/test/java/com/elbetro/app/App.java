package com.elbetro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.AMap;
import com.elbetro.app.map.CurrentLocation;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Starts MainActivity as a launcher does and plays the page: runs plugin actions as cordova.exec would. */
public class App {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView appView;

    /** A start after the privacy notice was agreed to. */
    public App() {
        this(true);
    }

    public App(boolean privacyAccepted) {
        // SCRIPTS is static. Clearing it here makes events() see only this start's scripts.
        RecordingWebViewShadow.SCRIPTS.clear();
        if (privacyAccepted) {
            // commit rather than apply writes the flag before MainActivity reads it during setup.
            RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0).edit()
                    .putBoolean("privacy_accepted", true).commit();
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup drives the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        try {
            // appView is not public in CordovaActivity, so it is read by reflection.
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            appView = (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Runs the tasks that startup posted to the main looper.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map plugin's map (its field aMap), or null before createAMap. */
    public AMap map() throws ReflectiveOperationException {
        // aMap is not public, so it is read by reflection.
        Field field = CurrentLocation.class.getDeclaredField("aMap");
        field.setAccessible(true);
        return (AMap) field.get(plugin("CurrentLocation"));
    }

    /** Robolectric's WebView never gets a frame: gives the map's web view its container's size, as a device would. */
    public void frameMapView() {
        View view = activity.findViewById(R.id.MyWebView);
        View container = (View) view.getParent();
        // No layout pass sizes the view, so right and bottom are set directly. Left and top stay
        // 0.
        view.setRight(container.getWidth());
        view.setBottom(container.getHeight());
    }

    public CordovaPlugin plugin(String feature) {
        return appView.getPluginManager().getPlugin(feature);
    }

    /** Runs an action; returns the results the plugin sent, once the main looper is idle. */
    public Results exec(String feature, String action, Object... args) throws JSONException {
        Results results = new Results(appView);
        JSONArray array = new JSONArray();
        for (Object arg : args) {
            // A string starting with "{" becomes a JSONObject, as the page passes objects, e.g.
            // "{\"bottom\":0}". Other values go in as they are.
            array.put(arg instanceof String && ((String) arg).startsWith("{") ? new JSONObject((String) arg) : arg);
        }
        // handled is false when the plugin does not know the action.
        results.handled = plugin(feature).execute(action, array, results);
        idle();
        return results;
    }

    /** Scripts evaluated in the Cordova web view that dispatch the named event, oldest first. */
    public List<JSONObject> events(String name) throws JSONException {
        List<JSONObject> details = new ArrayList<>();
        // Matches scripts of the form window.dispatchEvent(new CustomEvent('NAME', { detail:
        // DETAIL }));
        String head = "window.dispatchEvent(new CustomEvent('" + name + "', { detail: ";
        for (String script : RecordingWebViewShadow.SCRIPTS) {
            if (script.startsWith(head)) {
                // Cuts the trailing " }));". A detail of "null" becomes an empty object.
                String detail = script.substring(head.length(), script.length() - " }));".length());
                details.add(detail.equals("null") ? new JSONObject() : new JSONObject(detail));
            }
        }
        return details;
    }

    public static class Results extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();
        public boolean handled;

        public Results(CordovaWebView webView) {
            // "test" is the callback id. Results are collected in the list instead of going to the
            // web view.
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        public PluginResult only() {
            // Fails unless exactly one result was sent.
            if (results.size() != 1) throw new AssertionError("results: " + results.size());
            return results.get(0);
        }

        public boolean ok() {
            // getStatus returns an int, so it is compared with the ordinal.
            return only().getStatus() == PluginResult.Status.OK.ordinal();
        }

        /** The answer's text: a string as sent, anything else as its JSON. */
        public String message() {
            PluginResult result = only();
            // For a non-string result, getMessage gives its JSON text, e.g. "true" for a boolean.
            return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
        }
    }
}

/*
 * A Cordova plugin that lets page scripts hide the native splash overlay or ask whether it is
 * showing. execute maps the action hide to MainActivity.hideSplashScreen and isShowing to
 * isSplashScreenShowing. Both run on the UI thread and answer through the callback context.
 */
package com.elbetro.app;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class UserSplashScreen extends CordovaPlugin {

    private MainActivity getMainActivity() {
        // The cast requires the hosting activity to be MainActivity; any other activity throws
        // ClassCastException.
        return (MainActivity) cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("hide".equals(action)) {
            hideSplashScreen(callbackContext);
            return true;
        } else if ("isShowing".equals(action)) {
            isSplashShowing(callbackContext);
            return true;
        }
        // Returning false tells Cordova the action is unknown, so the script's error callback
        // receives an invalid-action result.
        return false;
    }

    private void hideSplashScreen(CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getMainActivity().hideSplashScreen();
                callbackContext.success("Splash screen hidden");
            }
        });
    }

    private void isSplashShowing(CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean showing = getMainActivity().isSplashScreenShowing();
                // The answer is sent as the string "true" or "false", not as a JSON boolean.
                callbackContext.success(showing ? "true" : "false");
            }
        });
    }
}

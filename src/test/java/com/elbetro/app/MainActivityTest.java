/*
 * Starts MainActivity in Robolectric through App and checks the launch URL, the splash overlay and
 * the registered plugin classes. It then drives UserSplashScreen's actions through App.exec as the
 * page would.
 */
package com.elbetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsLaunchUrlUnderSplashAndRegistersPlugins() {
        App app = new App();
        // Only the launch URL has been loaded once App's constructor has idled the main looper.
        assertEquals("https://localhost/index.html",
                shadowOf((WebView) app.appView.getView()).getLastLoadedUrl());
        ViewGroup decor = (ViewGroup) app.activity.getWindow().getDecorView();
        // The splash overlay is the decor view's last child; it fills the width and shows the
        // splash drawable.
        ImageView overlay = (ImageView) decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().width);
        assertEquals(R.drawable.splash, shadowOf(overlay.getDrawable()).getCreatedFromResId());
        assertTrue(app.activity.isSplashScreenShowing());
        assertSame(UserSplashScreen.class, app.plugin("UserSplashScreen").getClass());
        assertSame(com.elbetro.app.map.CurrentLocation.class, app.plugin("CurrentLocation").getClass());
    }

    @Test
    public void splashActionsAnswerAsThePageCallsThem() throws Exception {
        App app = new App();
        // Booleans come back as text, read through message().
        assertEquals("true", app.exec("UserSplashScreen", "isShowing").message());
        assertEquals("Splash screen hidden", app.exec("UserSplashScreen", "hide").message());
        assertFalse(app.activity.isSplashScreenShowing());
        assertEquals("false", app.exec("UserSplashScreen", "isShowing").message());
        // An unknown action makes execute return false, which exec stores in handled, and no
        // result is sent.
        App.Results unknown = app.exec("UserSplashScreen", "fade");
        assertFalse(unknown.handled);
        assertTrue(unknown.results.isEmpty());
        // Hiding a splash that is already hidden still answers OK.
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("UserSplashScreen", "hide").only().getStatus());
    }
}

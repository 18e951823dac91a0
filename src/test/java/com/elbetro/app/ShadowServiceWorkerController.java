package com.elbetro.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no WebView provider; Cordova's web view client only needs a controller that does nothing. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * Replaces the platform lookup, which needs a WebView provider that Robolectric lacks.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
        // A new controller is returned on every call.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // No settings exist here, so the caller gets null.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}

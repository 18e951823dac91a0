/*
 * Tests the first-start privacy notice against a local MockWebServer. Before each test, the
 * tips_url preference is pointed at that server, so the notice request from App is served locally.
 * Each test queues one response with notice, then starts App with or without the accepted flag.
 * awaitDialog then polls the main looper until the reply from OkHttp's thread shows a dialog. The
 * tests cover agreeing, following a link, disagreeing, skipping the request once the notice is
 * accepted, and showing nothing after a server error.
 */
package com.elbetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class PrivacyNoticeTest {
    private final MockWebServer server = new MockWebServer();
    private SharedPreferences prefs;

    @Before
    public void pointNoticeAtLocalServer() throws Exception {
        server.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0);
        // This must be stored before App starts, because the notice request reads this URL,
        // including its path and query.
        prefs.edit().putString("tips_url", server.url("/api/news?id=2700").toString()).commit();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private void notice(int code) {
        // Only the HTTP status varies; the JSON body is the same, so the 500 case tests the HTTP
        // status alone.
        server.enqueue(new MockResponse().setResponseCode(code)
                .setBody("{\"statusCode\":200,\"data\":\"<p>请阅读《用户协议》和《隐私政策》</p>\"}"));
    }

    /** Waits for the reply that OkHttp's thread posts to the main looper. */
    private static AlertDialog awaitDialog() throws InterruptedException {
        // Up to 100 tries, 50 ms apart (about 5 s); each try first runs whatever the network
        // thread has posted to the main looper.
        for (int i = 0; i < 100; i++) {
            App.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog) return (AlertDialog) dialog;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void firstStartShowsNoticeAndAgreeStoresFlagAndReloads() throws Exception {
        notice(200);
        App app = new App(false);
        AlertDialog dialog = awaitDialog();
        // Confirms the request used the stored URL's path and query.
        assertEquals("/api/news?id=2700", server.takeRequest(1, TimeUnit.SECONDS).getPath());
        TextView content = dialog.findViewById(R.id.tv_privacy_content);
        assertEquals("请阅读《用户协议》和《隐私政策》", content.getText().toString().trim());
        Spanned text = (Spanned) content.getText();
        // The body's HTML becomes text carrying two ClickableSpans.
        assertEquals(2, text.getSpans(0, text.length(), ClickableSpan.class).length);

        WebView page = (WebView) app.appView.getView();
        // Loading a blank page first means the URL checked below can only come from a reload
        // triggered by agreeing.
        page.loadUrl("about:blank");
        dialog.findViewById(R.id.btn_agree).performClick();
        App.idle();
        // Agreeing stores the flag, closes the dialog and reloads the launch page.
        assertTrue(prefs.getBoolean("privacy_accepted", false));
        assertFalse(dialog.isShowing());
        assertEquals("https://localhost/index.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void linkOpensWebDialogAndDisagreeFinishes() throws Exception {
        notice(200);
        App app = new App(false);
        AlertDialog dialog = awaitDialog();
        TextView content = dialog.findViewById(R.id.tv_privacy_content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan first = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        // The link opens a separate dialog, whose content view's first child is a WebView loading
        // a fixed page rather than a URL from the server body.
        first.onClick(content);
        Dialog web = ShadowDialog.getLatestDialog();
        assertTrue(web.isShowing());
        android.view.ViewGroup webContent = web.findViewById(android.R.id.content);
        assertEquals("https://app.newsportal.example/news.aspx?id=56",
                shadowOf((WebView) webContent.getChildAt(0)).getLastLoadedUrl());

        dialog.findViewById(R.id.btn_disagree).performClick();
        // Disagreeing finishes the activity and stores nothing, so the key is absent rather than
        // false.
        assertTrue(app.activity.isFinishing());
        assertFalse(prefs.contains("privacy_accepted"));
    }

    @Test
    public void noRequestOnceAcceptedAndNoDialogOnServerError() throws Exception {
        new App(true);
        // This pause gives any background request time to reach the server before the count is
        // checked.
        Thread.sleep(300);
        App.idle();
        assertEquals(0, server.getRequestCount());

        notice(500);
        // Removing the flag sends this second start down the notice path, and the server now
        // answers 500.
        prefs.edit().remove("privacy_accepted").commit();
        new App(false);
        // Waits until the request has actually arrived, so the null check below follows the error
        // reply rather than preceding it.
        server.takeRequest(5, TimeUnit.SECONDS);
        Thread.sleep(300);
        App.idle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}

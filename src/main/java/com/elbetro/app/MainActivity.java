/*
 * Starts a Cordova web app behind a full-screen splash image and, until the user accepts the
 * privacy policy, fetches policy text over HTTP and shows it in a modal dialog. onCreate adds the
 * splash overlay and loads the launch page. It calls getTips when the privacy_accepted flag in
 * app_prefs is false. getTips parses the JSON reply off the main thread and posts
 * showPrivacyDialog back to the main looper. The dialog turns policy terms into links through
 * formatHtml and opens each link in a WebView dialog. It then either finishes the activity or
 * stores the flag and reloads the launch page. The splashOverlay field is shared with
 * hideSplashScreen and isSplashScreenShowing, which the UserSplashScreen plugin calls.
 */
package com.elbetro.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    /**
     * Holds the splash ImageView while it is in use; it is set on the UI thread by
     * setUserSplashScreen and cleared by hideSplashScreen, so null means hidden or never added.
     */
    private ImageView splashOverlay;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            // Setup continues after moving to the back, so the page still loads and the policy
            // check still runs when started in the background.
            moveTaskToBack(true);
        }
        // onCreate runs on the UI thread, so runOnUiThread inside setUserSplashScreen runs at once
        // and the overlay is in place before the launch page starts loading.
        setUserSplashScreen();
        loadUrl(launchUrl);
        // 未同意隐私政策时获取并显示隐私政策
        if (!getSharedPreferences("app_prefs", MODE_PRIVATE).getBoolean("privacy_accepted", false)) {
            // The flag is read on every start and only the agree button writes it, so leaving
            // through disagree or a failed fetch means the policy is fetched again on the next
            // launch.
            getTips();
        }
    }
    /**
     * 显示隐私政策弹窗
     */
    private void showPrivacyDialog(String htmlContent) {
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_privacy_policy, null);

        TextView tvContent = dialogView.findViewById(R.id.tv_privacy_content);
        Button btnDisagree = dialogView.findViewById(R.id.btn_disagree);
        Button btnAgree = dialogView.findViewById(R.id.btn_agree);



        // 转换HTML富文本

        Spanned rawSpanned = Html.fromHtml(formatHtml(htmlContent));
        // Copying into a SpannableString makes the spans mutable so the URLSpans can be swapped
        // out below.
        SpannableString spannableString = new SpannableString(rawSpanned);

        // 遍历所有链接并添加点击事件
        URLSpan[] urlSpans = spannableString.getSpans(0,
                spannableString.length(), URLSpan.class);

        // Each URLSpan is replaced by a ClickableSpan over the same range, so a tap opens the link
        // in the in-app WebView dialog instead of URLSpan's default handling, which starts an
        // external view intent.
        for (URLSpan span : urlSpans) {
            int start = spannableString.getSpanStart(span);
            int end = spannableString.getSpanEnd(span);
            String url = span.getURL();
            // Start and end must be read before removal, because getSpanStart returns -1 once the
            // span is gone.
            spannableString.removeSpan(span);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    showWebDialog(url);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        tvContent.setText(spannableString);
        // LinkMovementMethod routes touches to the ClickableSpans; without it the links render but
        // do nothing when tapped.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());

        // Not cancelable, so back presses and outside taps cannot close it; the two buttons are
        // the only way out.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        btnDisagree.setOnClickListener(v -> finish());

        // Agree stores the flag with apply, an asynchronous write, then dismisses the dialog and
        // loads the launch page again.
        btnAgree.setOnClickListener(v -> {
            getSharedPreferences("app_prefs", MODE_PRIVATE)
                    .edit()
                    .putBoolean("privacy_accepted", true)
                    .apply();
            dialog.dismiss();
            this.loadUrl(launchUrl);
        });

        dialog.show();
    }
    /**
     * The request URL comes from the stored tips_url preference, with a built-in default when none
     * is stored; the callbacks run on an OkHttp worker thread.
     */
    private void getTips() {
        OkHttpClient client = new OkHttpClient();
        // 创建 GET 请求
        Request request = new Request.Builder()
                .url(getSharedPreferences("app_prefs", MODE_PRIVATE)
                        .getString("tips_url", "https://app.newsportal.example/api/news?id=2700"))
                .build();
        // 异步调用
        client.newCall(request).enqueue(new Callback() {
            // A failure is only logged, so no dialog appears in this session.
            @Override
            public void onFailure(Call call, IOException e) {
                // 处理请求失败
                Log.e("HTTP", "失败: " + e.getMessage());
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx reply is closed and dropped silently; no dialog appears.
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it, so this branch needs no
                    // separate close.
                    String responseText = response.body().string();
                    // 处理成功响应
                    HttpResponse httpResponse = new Gson().fromJson(responseText,HttpResponse.class);
                    // Only the data field of the parsed reply is passed on; the dialog is posted
                    // to the main looper because views cannot be built on this worker thread.
                    Log.d("HTTP", "成功: " + responseText);
                    // 在主线程中更新 UI 或处理响应：
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // 更新 UI
                        showPrivacyDialog(httpResponse.data);
                    });
                    
                } else {
                    response.close();
                }
            }
        });
    }

    /**
     * Gson target for the tips reply, filled by matching the JSON keys error, statusCode and data
     * to these field names.
     */
    class HttpResponse{
        public String error;
        public int statusCode;
        public String data;
    }
    /**
     * First strips every 《 and 》, then wraps each occurrence of the three fixed terms in a link
     * inside fresh brackets. For example, 请阅读《隐私政策》 becomes 请阅读 followed by 《, a link around 隐私政策,
     * and 》. Stripping first keeps terms that were already bracketed from ending up
     * double-bracketed.
     */
    private String formatHtml(String html){
        return html.replaceAll("[《》]", "").replaceAll("用户协议", "《<a href=\"https://app.newsportal.example/news.aspx?id=56\">用户协议</a>》").replaceAll("隐私政策", "《<a href=\"https://app.newsportal.example/news.aspx?id=57\">隐私政策</a>》").replaceAll("游客模式", "《<a href=\"https://app.newsportal.example/news.aspx?id=2704\">游客模式</a>》");
    }
    /**
     * 显示协议详情弹窗
     */
    private void showWebDialog(String url) {
        // A title-less Dialog whose only content is a WebView that loads the tapped link with
        // JavaScript enabled.
        Dialog webDialog = new Dialog(this);
        webDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

         WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);

        webDialog.setContentView(webView);
        webDialog.show();

        // 设置全屏
        Window window = webDialog.getWindow();
        // Window settings are applied after show(). Alpha 0 makes the status bar transparent, and
        // the layout stretches the dialog to the full width and height on a black background.
        window.setStatusBarColor(0x00FFFFFF);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
    }


    private void setUserSplashScreen() {
        // Show splash screen immediately
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Get the resource ID of the splash drawable
                    int drawableId = getResources().getIdentifier(
                        "splash",
                        "drawable",
                        getPackageName()
                    );

                    // Create an ImageView to hold the splash image
                    splashOverlay = new ImageView(MainActivity.this);
                    // getIdentifier looks the drawable up by name at runtime and returns 0 when no
                    // drawable called splash exists.
                    splashOverlay.setImageResource(drawableId);

                    // Set scaling to centerCrop (fills screen while maintaining aspect ratio)
                    splashOverlay.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    // Layout parameters to fill the entire screen
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    );

                    // Add the ImageView to decorView
                    ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
                    // A child added last to the decor view draws above the Cordova content, so the
                    // image covers the page until hideSplashScreen removes it.
                    decorView.addView(splashOverlay, params);

                    Log.d("SplashScreen.user", "Splash view with image added");

                } catch (Exception e) {
                    // Errors are only logged, and the app runs on without a visible splash;
                    // splashOverlay may still be set if the failure came after the view was
                    // created.
                    Log.e("SplashScreen.user", "Error setting splash screen", e);
                }
            }
        });
    }

    /**
     * Hide the splash screen overlay
     */
    public void hideSplashScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (splashOverlay != null) {
                    ViewGroup parent = (ViewGroup) splashOverlay.getParent();
                    if (parent != null) {
                        parent.removeView(splashOverlay);
                        Log.d("SplashScreen", "Splash screen hidden");
                    }
                    // Cleared even when the view had no parent, so any later call takes the
                    // already-hidden branch.
                    splashOverlay = null;
                } else {
                    Log.d("SplashScreen", "Splash screen already hidden or not set");
                    }
                }
            });
        }

        /**
         * Check if the splash screen is currently showing
         */
        public boolean isSplashScreenShowing() {
            // True only while the overlay exists and is still attached; the field is read without
            // switching threads, as the plugin does from the UI thread.
            return splashOverlay != null && splashOverlay.getParent() != null;
        }
}

/*
 * The app's start. It shows the web app full screen in a WebView with JavaScript, DOM storage and
 * the AndroidInterface bridge, at AlertPayload.url of the starting intent's link, so a tapped
 * alert opens its page and a plain start opens the root. The old origin's saved settings are read
 * before that first load and handed to NativeViewport, which imports them on the page. After each
 * trusted page it syncs the status-bar icons to the page's theme; a failed page shows the bundled
 * offline page, and links that are neither trusted nor that page open outside the app. It asks for
 * the location and notification permissions, and starts RainMonitorService once location is
 * granted.
 */
package com.bridatro.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

public class MainActivity extends Activity {
    private static final int PERMISSIONS_REQUEST = 1;
    private static final String OFFLINE_PAGE = "file:///android_asset/www/error.html";
    private WebView webView;
    private NativeViewport viewport;
    /** The old origin's settings while their import has not yet finished on a BASE page. */
    private String legacyImport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        webView = new WebView(this);
        content.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(content);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new Bridge(), "AndroidInterface");
        webView.setWebViewClient(new Client());
        viewport = new NativeViewport(this, webView, content);

        Uri link = getIntent().getData();
        String url = AlertPayload.url(link == null ? null : link.toString());
        LegacyWebPreferences.read(this, json -> {
            legacyImport = json;
            viewport.migratePreferences(json);
            webView.loadUrl(url);
        });

        if (locationGranted()) startMonitor();
        if (!locationGranted() || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS}, PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST && locationGranted()) startMonitor();
    }

    private boolean locationGranted() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void startMonitor() {
        ContextCompat.startForegroundService(this, new Intent(this, RainMonitorService.class));
    }

    private class Client extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (!AlertPayload.trusted(url)) return;
            view.evaluateJavascript(AlertPayload.THEME_SYNC_JS, null);
            if (!viewport.documentStartSupported()) viewport.refresh(url);
            if (legacyImport != null && url.startsWith(AlertPayload.BASE + "/")) {
                LegacyWebPreferences.complete(MainActivity.this);
                legacyImport = null;
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) view.loadUrl(OFFLINE_PAGE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (AlertPayload.trusted(url) || AlertPayload.offlinePage(url)) return false;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
            } catch (ActivityNotFoundException ignored) {
            }
            return true;
        }
    }

    /** The object that the page reaches as window.AndroidInterface. */
    public class Bridge {
        /** Light status-bar icons for a dark page, dark ones for a light page. */
        @JavascriptInterface
        public void updateStatusBar(boolean dark) {
            runOnUiThread(() -> WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                    .setAppearanceLightStatusBars(!dark));
        }

        /** The current insets, which native-viewport.js reads when it starts. */
        @JavascriptInterface
        public String viewportSnapshot() {
            return viewport.snapshot();
        }
    }
}

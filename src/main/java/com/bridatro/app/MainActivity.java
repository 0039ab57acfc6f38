/*
 * The app's start. It shows the web app full screen in a WebView with JavaScript, DOM storage and
 * the AndroidInterface bridge, at AlertPayload.url of the starting intent's link, so a tapped
 * alert opens its page and a plain start opens the root. It asks for the location and notification
 * permissions, and starts RainMonitorService once location is granted.
 */
package com.bridatro.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

public class MainActivity extends Activity {
    private static final int PERMISSIONS_REQUEST = 1;
    private WebView webView;
    private NativeViewport viewport;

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
        viewport = new NativeViewport(this, webView, content);

        Uri link = getIntent().getData();
        webView.loadUrl(AlertPayload.url(link == null ? null : link.toString()));

        if (locationGranted()) {
            startMonitor();
        } else {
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

    /** The object that the page reaches as window.AndroidInterface. */
    private class Bridge {
    }
}

package com.bridatro.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static ShadowWebView start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        return shadowOf((WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0));
    }

    @Test
    public void startLoadsTheRootOrTheRewrittenLinkOfATappedAlert() {
        assertEquals("https://web.alerts.example/", start(new Intent()).getLastLoadedUrl());
        assertEquals("https://web.alerts.example/radar?x=1", start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://old.alerts.example/radar?x=1"))).getLastLoadedUrl());
        assertEquals("https://web.alerts.example/", start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://evil.example/phish"))).getLastLoadedUrl());
    }
}

/*
 * Runs MainActivity under Robolectric, with PageEngine making every load finish and recording
 * every script, and checks the first URL loaded, the permission request and monitor start,
 * status-bar syncing through the bridge, the viewport adapter and its snapshot, the one-time
 * import of the old origin's settings, and how failed pages and outside links are handled.
 * PageEngine's static list and answer outlive a single test, so resetPageEngine clears them before
 * each one.
 */
package com.bridatro.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PageEngine.class)
public class MainActivityTest {
    /**
     * The page engine's part, which Robolectric's WebView leaves out: every load finishes, every
     * script is recorded, and a script with a callback (the settings read on the old origin) gets
     * legacyAnswer when one is set.
     */
    @Implements(WebView.class)
    public static class PageEngine extends ShadowWebView {
        /**
         * Static because Robolectric makes one shadow per WebView; every WebView in a test,
         * including both activities in the import test, appends to this one list.
         */
        static final List<String> scripts = new ArrayList<>();
        /**
         * While null no callback is ever answered, so the settings read only ends by waiting,
         * which is why start idles the looper.
         */
        static String legacyAnswer;

        @Implementation
        protected void loadUrl(String url) {
            // The client's callbacks, onPageFinished included, run synchronously inside the load
            // call, so theme sync, viewport refresh and import completion have all happened by the
            // time loadUrl returns.
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                String historyUrl) {
            // A page handed over as data finishes in the same way as one loaded by URL.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            // JSONObject.quote turns the answer into a JSON string literal, the form
            // evaluateJavascript gives a string result in; every script with a callback gets the
            // same answer, not only the settings read.
            if (callback != null && legacyAnswer != null) callback.onReceiveValue(JSONObject.quote(legacyAnswer));
        }
    }

    @Before
    public void resetPageEngine() {
        PageEngine.scripts.clear();
        PageEngine.legacyAnswer = null;
    }

    /** Starts the app and waits out the settings read, which gets no answer unless one is set. */
    private static MainActivity start(Intent intent) {
        // setup() runs the activity through create, start and resume, so onCreate has begun the
        // settings read and the permission request.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Three seconds of looper time let an unanswered read finish and the first load happen
        // before the test reads the last URL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    private static WebView webView(MainActivity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Relies on onCreate adding its own FrameLayout as the content view and the WebView as
        // that layout's first child; a change to that order breaks the lookup.
        return (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    }

    private static MainActivity.Bridge bridge(MainActivity activity) {
        return (MainActivity.Bridge) shadowOf(webView(activity)).getJavascriptInterface("AndroidInterface");
    }

    private static String asset(MainActivity activity, String name) throws IOException {
        return new String(activity.getAssets().open(name).readAllBytes(), UTF_8);
    }

    @Test
    public void startLoadsTheRootOrTheRewrittenLinkOfATappedAlert() {
        // A link to a foreign host is not loaded at all; the app opens its root instead.
        assertEquals("https://web.alerts.example/", shadowOf(webView(start(new Intent()))).getLastLoadedUrl());
        assertEquals("https://web.alerts.example/radar?x=1", shadowOf(webView(start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://old.alerts.example/radar?x=1"))))).getLastLoadedUrl());
        assertEquals("https://web.alerts.example/", shadowOf(webView(start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://evil.example/phish"))))).getLastLoadedUrl());
    }

    @Test
    public void startAsksForLocationAndNotificationsAndStartsTheMonitorOnceLocationIsGranted() {
        MainActivity activity = start(new Intent());
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS)));
        // No service yet because Robolectric grants no permission by default; the empty arrays
        // suffice because MainActivity rechecks the permission itself instead of reading
        // grantResults, and 1 matches its request code.
        assertNull(shadowOf(activity).getNextStartedService());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(RainMonitorService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aFinishedPageSyncsTheStatusBarIconsWithItsTheme() {
        MainActivity activity = start(new Intent());
        // The root page is trusted, so its finished load ran the theme script; the bridge calls
        // below then flip the icons, dark page giving dark-background icons.
        assertTrue(PageEngine.scripts.contains(AlertPayload.THEME_SYNC_JS));
        WindowInsetsControllerCompat bar = WindowCompat.getInsetsController(
                activity.getWindow(), activity.getWindow().getDecorView());
        bridge(activity).updateStatusBar(true);
        assertFalse(bar.isAppearanceLightStatusBars());
        bridge(activity).updateStatusBar(false);
        assertTrue(bar.isAppearanceLightStatusBars());
    }

    @Test
    public void theViewportAdapterRunsOnAFinishedPageAndReadsTheCurrentInsetsFromTheBridge() throws Exception {
        MainActivity activity = start(new Intent());
        String adapter = asset(activity, "native-viewport.js");
        // The adapter script being in the list shows NativeViewport injected the whole asset, and
        // the snapshot it reads back is JSON with at least a top inset.
        assertTrue(PageEngine.scripts.contains(adapter));
        assertTrue(adapter.contains("AndroidInterface.viewportSnapshot()"));
        assertTrue(new JSONObject(bridge(activity).viewportSnapshot()).has("top"));
    }

    @Test
    public void theOldOriginsSettingsAreImportedOnTheFirstPageAndOnlyOnce() {
        // The answer wraps the settings in ok and values; this test skips start's idle because the
        // answer arrives synchronously through the callback.
        PageEngine.legacyAnswer = "{\"ok\":true,\"values\":{\"theme\":\"dark\"}}";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        assertEquals("https://web.alerts.example/", shadowOf(webView(activity)).getLastLoadedUrl());
        String importScript = LegacyWebPreferences.importScript("{\"theme\":\"dark\"}");
        assertTrue(PageEngine.scripts.stream().anyMatch(script -> script.startsWith(importScript)));
        // The flag in radar_prefs persists across activities in the same test, which is what keeps
        // the second start below from importing again.
        assertTrue(activity.getSharedPreferences("radar_prefs", 0).getBoolean("mekhfon_origin_migrated", false));

        // Cleared so that only scripts from the second activity are checked.
        PageEngine.scripts.clear();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        assertEquals("https://web.alerts.example/", shadowOf(webView(again)).getLastLoadedUrl());
        assertFalse(PageEngine.scripts.stream().anyMatch(script -> script.contains("__mekhfonLegacyMerged")));
    }

    @Test
    public void aFailedPageShowsTheOfflinePageAndOnlyTrustedLinksStayInTheApp() throws Exception {
        MainActivity activity = start(new Intent());
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A subframe error leaves the page alone; only a main-frame error swaps in the offline
        // page, whose link back to the root lets the user retry. The error argument can be null
        // because the client never reads it.
        client.onReceivedError(view, request("https://web.alerts.example/frame", false), null);
        assertEquals("https://web.alerts.example/", shadowOf(view).getLastLoadedUrl());
        client.onReceivedError(view, request("https://web.alerts.example/", true), null);
        assertEquals("file:///android_asset/www/error.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(asset(activity, "www/error.html").contains("href=\"https://web.alerts.example/\""));

        // The old origin still counts as trusted, and the offline page stays in the app even with
        // a query; any other host returns true and is handed to an ACTION_VIEW intent with the
        // same URL.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://old.alerts.example/radar", true)));
        assertFalse(client.shouldOverrideUrlLoading(view, request("file:///android_asset/www/error.html?r=1", true)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://maps.example/place", true)));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://maps.example/place", outside.getDataString());
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only getUrl and isForMainFrame matter to the client; the other answers just satisfy the
        // interface.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}

/*
 * Loads a JavaScript adapter from the app assets, lays the window out edge to edge, and feeds the
 * page the current system-bar, cutout and keyboard insets. The constructor reads the asset, sets
 * the window flags and installs an insets listener. That listener resizes the WebView for the
 * keyboard and pushes a JSON snapshot of the insets, in density-independent units, to the page
 * only when the snapshot changes. The adapter, prefixed by any migration script, is registered to
 * run at document start and is re-registered whenever migratePreferences replaces that prefix,
 * while refresh runs it on the current page.
 */
package com.bridatro.app;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

final class NativeViewport {
        /**
         * Starting snapshot with every side at zero, so a first listener pass with zero insets
         * produces the same text and sends nothing.
         */
        private static final String SNAPSHOT =
                "{\"left\":0,\"top\":0,\"right\":0,\"bottom\":0}";
        private final WebView webView;
        private final String script;
        /**
         * Kept so each re-registration removes the previous script first and only one copy is
         * registered at a time.
         */
        private ScriptHandler startHandler;
        /**
         * Prefix placed before the adapter, empty until migratePreferences stores one.
         */
        private String migration = "";
        /**
         * volatile, so a read from any thread sees the latest value written by the listener.
         */
        private volatile String snapshot = SNAPSHOT;
        NativeViewport(Activity activity, WebView webView, View contentView) {
                this.webView = webView;
                StringBuilder source = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                activity.getAssets().open("native-viewport.js"),
                                StandardCharsets.UTF_8))) {
                        // readLine strips line terminators, so each newline is appended back to
                        // keep the script's lines apart.
                        for (String line; (line = reader.readLine()) != null;) source.append(line).append('\n');
                } catch (IOException exception) {
                        // Construction fails here rather than continuing with an empty adapter.
                        throw new IllegalStateException("Missing native viewport adapter", exception);
                }
                script = source.toString();
                // Lets content draw under the system bars, so the listener reports their sizes to
                // the page instead.
                WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
                // On API 30+ the keyboard is handled through the IME insets in the listener below.
                activity.getWindow().setSoftInputMode(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                        : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
                        // Short-edges mode lets the layout extend into a cutout, which is why
                        // cutout insets are included in the snapshot.
                        attributes.layoutInDisplayCutoutMode =
                                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                        activity.getWindow().setAttributes(attributes);
                }
                ViewCompat.setOnApplyWindowInsetsListener(contentView, (view, insets) -> {
                        int systemTypes = WindowInsetsCompat.Type.systemBars()
                                | WindowInsetsCompat.Type.displayCutout();
                        Insets system = insets.getInsets(systemTypes);
                        boolean ime = insets.isVisible(WindowInsetsCompat.Type.ime());
                        // Below API 30 the window itself resizes for the keyboard, so the margin
                        // stays 0 there.
                        int keyboard = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ime ? insets
                                .getInsets(WindowInsetsCompat.Type.ime()).bottom : 0;
                        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) webView.getLayoutParams();
                        // Setting layout params requests a new layout, so this is skipped when the
                        // margin is already right.
                        if (layout.bottomMargin != keyboard) {
                                layout.bottomMargin = keyboard;
                                webView.setLayoutParams(layout);
                        }
                        float density = activity.getResources().getDisplayMetrics().density;
                        // Pixels divided by density give CSS pixels, e.g. a 96 px top bar at
                        // density 3.0 becomes "top":32.000. Locale.US keeps a dot as the decimal
                        // separator so the text stays valid JSON. Bottom is sent as 0 while the
                        // keyboard shows, since the margin already lifts the WebView above it.
                        String next = String.format(Locale.US,
                                "{\"left\":%.3f,\"top\":%.3f,\"right\":%.3f,\"bottom\":%.3f}",
                                system.left / density, system.top / density,
                                system.right / density, (ime ? 0 : system.bottom) / density);
                        if (!next.equals(snapshot)) {
                                snapshot = next;
                                // The && guard makes the call do nothing when the page has not yet
                                // defined the adapter object.
                                webView.evaluateJavascript(
                                        "window.__mekhfonNativeViewport&&window.__mekhfonNativeViewport.update(" + next + ')',
                                        null);
                        }
                        // The insets are applied here, so they are consumed for the children.
                        return new WindowInsetsCompat.Builder(insets)
                                .setInsets(systemTypes | WindowInsetsCompat.Type.ime(), Insets.NONE)
                                .setInsetsIgnoringVisibility(systemTypes, Insets.NONE)
                                .build();
                });
                // Registers the adapter before the first insets pass, which requestApplyInsets
                // then forces.
                installStartScript();
                ViewCompat.requestApplyInsets(contentView);
        }
        void migratePreferences(String encoded) {
                // Replaces any earlier prefix, then re-registers so later document loads run the
                // new prefix before the adapter.
                migration = LegacyWebPreferences.importScript(encoded);
                installStartScript();
        }
        boolean documentStartSupported() {
                return WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
        }
        private void installStartScript() {
                // On WebViews without document-start support nothing is registered, and
                // documentStartSupported lets callers detect that case.
                if (!documentStartSupported()) return;
                if (startHandler != null) startHandler.remove();
                // The script is injected only into frames on the app's own origin.
                startHandler = WebViewCompat.addDocumentStartJavaScript(webView,
                        migration + script, new HashSet<>(Arrays.asList(
                                AlertPayload.BASE)));
        }
        String snapshot() { return snapshot; }
        void refresh(String origin) {
                // Runs the prefix and adapter immediately on the loaded page when
                // AlertPayload.trusted accepts the origin, otherwise returns with no effect.
                if (!AlertPayload.trusted(origin)) return;
                webView.evaluateJavascript(migration + script, null);
        }
        }

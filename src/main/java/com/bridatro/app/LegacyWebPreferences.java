/*
 * Copies localStorage values from the old web origin into the current one, once per install. read
 * loads an empty page under the old origin in a hidden WebView, collects a fixed key list as a
 * JSON object string, and passes it to the callback. importScript turns that string into a script
 * that writes each key on the new origin only where it is unset. complete sets the flag that makes
 * later read calls return null at once.
 */
package com.bridatro.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.json.JSONTokener;

final class LegacyWebPreferences {
    private static final String DONE = "mekhfon_origin_migrated";

    interface Ready { void accept(String json); }

    static void read(Activity activity, Ready ready) {
        SharedPreferences prefs = activity.getSharedPreferences("radar_prefs", Context.MODE_PRIVATE);
        if (prefs.getBoolean(DONE, false)) {
            ready.accept(null);
            return;
        }

        WebView source = new WebView(activity);
        source.getSettings().setJavaScriptEnabled(true);
        source.getSettings().setDomStorageEnabled(true);
        // finish acts at most once, whichever comes first of the page result and the three-second
        // timeout. It destroys the hidden WebView before calling back.
        boolean[] done = new boolean[1];
        Ready finish = json -> {
            if (done[0]) return;
            done[0] = true;
            source.destroy();
            ready.accept(json);
        };
        source.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                view.evaluateJavascript(
                    "(function(){try{var values={};var keys=['savedPlaces','theme','app-language','timeZone','selectedStation','radarMode','radarPlaybackMode','radar_gps_enabled','radar_location_requested','push_opt_out','mekhfon:test:rain-opacity','mekhfon:test:playback-mode','mekhfon:test:selected-place','mekhfon:test:summary-collapsed'];keys.forEach(function(k){var v=localStorage.getItem(k);if(v!==null)values[k]=v;});return JSON.stringify({ok:true,values:values});}catch(e){return '{}';}})()",
                    json -> {
                        try {
                            // evaluateJavascript hands back the script's return value
                            // JSON-encoded, so the returned string arrives as a quoted JSON string
                            // and needs a second parse. "{}", or a result without ok, yields null.
                            Object parsed = new JSONTokener(json).nextValue();
                            JSONObject result = parsed instanceof String
                                ? new JSONObject((String) parsed) : (JSONObject) parsed;
                            JSONObject values = result.optJSONObject("values");
                            finish.accept(result.optBoolean("ok") && values != null ? values.toString() : null);
                        } catch (Exception ignored) {
                            finish.accept(null);
                        }
                    });
            }
        });
        source.loadDataWithBaseURL("https://old.alerts.example/", "<!doctype html><meta charset='utf-8'>",
            "text/html", "UTF-8", null);
        // If the page never finishes or the script never answers, the caller still receives null
        // after 3 s.
        new Handler(Looper.getMainLooper()).postDelayed(() -> finish.accept(null), 3_000);
    }

    static void complete(Activity activity) {
        activity.getSharedPreferences("radar_prefs", Context.MODE_PRIVATE).edit().putBoolean(DONE, true).apply();
    }

    static String importScript(String valuesJson) {
        if (valuesJson == null) return "";
        // The script runs only in the top frame, on the current web origin, and once per page.
        // Values that already exist on the new origin are kept.
        return "(function(){if(window.top!==window||location.origin!=='https://web.alerts.example'||window.__mekhfonLegacyMerged)return;try{var values=" + valuesJson + ";Object.keys(values).forEach(function(k){if(localStorage.getItem(k)===null)localStorage.setItem(k,values[k]);});window.__mekhfonLegacyMerged=true;}catch(e){}})();";
    }
}

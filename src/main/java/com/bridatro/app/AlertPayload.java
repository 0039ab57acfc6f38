/*
 * Interprets data-only push payloads. It parses ISO-8601 times, decides which arrival field
 * (radar, satellite, both or neither) governs an alert, drops alerts whose deadlines have passed,
 * and rewrites the minute counts in the body text to the time left now. It also checks link
 * targets and rewrites them so that a tapped notification always opens a page on the BASE origin.
 * The messaging service calls expired, then body, then url. All of these are stateless static
 * helpers that share only the constants.
 */
package com.bridatro.app;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class AlertPayload {
    static final String BASE = "https://web.alerts.example";
    /**
     * Script for injection into the page. The __barSync flag on the root element makes a second
     * injection do nothing. It calls the bridge's updateStatusBar with true when data-theme is
     * dark, once at once and again on every change of that attribute.
     */
    static final String THEME_SYNC_JS =
        "(function(){var r=document.documentElement;"
        + "if(r.__barSync||!window.AndroidInterface||!AndroidInterface.updateStatusBar)return;"
        + "r.__barSync=1;function s(){var t=r.getAttribute('data-theme');if(!t)return;"
        + "try{AndroidInterface.updateStatusBar(t==='dark')}catch(e){}}"
        + "new MutationObserver(s).observe(r,{attributes:true,attributeFilter:['data-theme']});"
        + "s()})();";
    /**
     * Hosts that trusted accepts. url still rebuilds any accepted link on BASE, so a link on the
     * other listed host opens the same path on the BASE host.
     */
    private static final Set<String> TRUSTED_HOSTS = new HashSet<>(Arrays.asList(
        "old.alerts.example", "web.alerts.example"
    ));

    /**
     * Formats to whole seconds in UTC with a literal Z; for example, 0 becomes
     * 1970-01-01T00:00:00Z. A new formatter is built on each call because SimpleDateFormat
     * instances are not thread-safe.
     */
    static String utc(long epochMs) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(epochMs));
    }

    /**
     * Returns 0 for null or unparseable input, so callers read 0 as "missing or invalid" and not
     * as the epoch.
     */
    static long timestamp(String iso) {
        if (iso == null) return 0L;
        try {
            // The pattern has no millisecond field, so fractional seconds are removed before the Z
            // or offset: ":05.250Z" becomes ":05Z". Non-lenient parsing then rejects out-of-range
            // fields such as month 13.
            iso = iso.replaceFirst("\\.\\d+(?=Z|[+-])", "");
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            return f.parse(iso).getTime();
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * warning_status decides first. primary_source is consulted only when the status matches none
     * of the listed forms, and any value there other than radar or satellite, null included,
     * yields legacy, which the later checks treat as both. For example, rain_approaching_hit gives
     * radar, rain_stopped gives none, and a null status with primary_source lightning gives none.
     */
    static String arrivalMode(Map<String, String> data) {
        String warningStatus = data.get("warning_status");
        if ("rain_approaching".equals(warningStatus)
                || "rain_approaching_hit".equals(warningStatus)) {
            return "radar";
        }
        if ("cloud_approaching".equals(warningStatus)) {
            return "satellite";
        }
        // Any other rain, radar, cloud or lightning status has no arrival time to honour. "none"
        // turns off both arrival checks in expired and body.
        if (warningStatus != null && (warningStatus.startsWith("rain_")
                || warningStatus.startsWith("radar_")
                || warningStatus.startsWith("cloud_")
                || warningStatus.contains("lightning")
                || "under_developing_cloud".equals(warningStatus))) {
            return "none";
        }
        String primarySource = data.get("primary_source");
        if ("lightning".equals(primarySource)) return "none";
        return "radar".equals(primarySource) || "satellite".equals(primarySource)
            ? primarySource : "legacy";
    }

    /**
     * Key presence is tested separately from the parsed value. A present but unparseable field
     * parses to 0 and counts as expired, while an absent field never does. Radar arrival counts
     * only in radar or legacy mode, and cloud end only in satellite or legacy mode. Example: in
     * mode satellite, a radar_arrival_at one minute in the past is ignored.
     */
    static boolean expired(Map<String, String> data, long nowMs) {
        long expiresAt = timestamp(data.get("expires_at"));
        long radarArrivalAt = timestamp(data.get("radar_arrival_at"));
        long cloudEndAt = timestamp(data.get("cloud_arrival_end_at"));
        String mode = arrivalMode(data);
        return (data.containsKey("expires_at") && (expiresAt == 0L || expiresAt <= nowMs))
            || (("radar".equals(mode) || "legacy".equals(mode))
                && data.containsKey("radar_arrival_at")
                && (radarArrivalAt == 0L || radarArrivalAt <= nowMs))
            || (("satellite".equals(mode) || "legacy".equals(mode))
                && data.containsKey("cloud_arrival_end_at")
                && (cloudEndAt == 0L || cloudEndAt <= nowMs));
    }

    static String body(Map<String, String> data, String fallback, long nowMs) {
        String body = fallback;

        long arrivalAt = timestamp(data.get("radar_arrival_at"));
        String mode = arrivalMode(data);
        if (("radar".equals(mode) || "legacy".equals(mode)) && arrivalAt > nowMs) {
            // Rounds up with a floor of one: 90 seconds left gives 2, and 10 seconds gives 1, so
            // the text never says zero minutes.
            long minutes = Math.max(1, (long) Math.ceil((arrivalAt - nowMs) / 60_000.0));
            body = body
                .replaceAll("(?:ในอีกประมาณ|ในประมาณ)\\s*[\\d.]+\\s*นาที", "ในอีกประมาณ " + minutes + " นาที")
                .replaceAll("in about [\\d.]+ minutes", "in about " + minutes + " minutes");
        }

        long cloudStartAt = timestamp(data.get("cloud_arrival_start_at"));
        long cloudEndAt = timestamp(data.get("cloud_arrival_end_at"));
        // The window rewrite needs satellite or legacy mode, a valid start, and an end still in
        // the future. Otherwise the radar-adjusted text is returned unchanged.
        if (!("satellite".equals(mode) || "legacy".equals(mode))
                || cloudStartAt <= 0L || cloudEndAt <= nowMs) {
            return body;
        }
        // Start rounds down and end rounds up, both clamped at 0. A start 90 s ago and an end 150
        // s ahead give "0–3".
        long startMinutes = Math.max(0, (long) Math.floor((cloudStartAt - nowMs) / 60_000.0));
        long endMinutes = Math.max(0, (long) Math.ceil((cloudEndAt - nowMs) / 60_000.0));
        String window = startMinutes + "–" + endMinutes;
        // Both patterns accept an en dash or a hyphen, but the replacement always writes an en
        // dash.
        return body
            .replaceAll("ใน\\s*\\d+[–-]\\d+\\s*นาที", "ใน " + window + " นาที")
            .replaceAll("in \\d+[–-]\\d+ minutes", "in " + window + " minutes");
    }

    /**
     * True only for absolute https URIs on a listed host, with no user-info and the default port
     * or 443. Null or malformed input throws inside the try and gives false.
     */
    static boolean trusted(String value) {
        try {
            URI uri = new URI(value);
            return "https".equals(uri.getScheme()) && TRUSTED_HOSTS.contains(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception e) {
            return false;
        }
    }

    static boolean offlinePage(String value) {
        // A prefix match, so the bundled error page still matches with a query or fragment after
        // it.
        return value != null && value.startsWith("file:///android_asset/www/error.html");
    }

    /**
     * A relative value resolves against BASE, so "/radar?x=1" becomes BASE/radar?x=1 and null
     * becomes the root. The raw path, query and fragment keep their encoding and are put back onto
     * BASE, which drops an explicit :443 and moves the other listed host onto BASE. Any rejected
     * value falls back to the root.
     */
    static String url(String value) {
        try {
            URI base = new URI(BASE + "/");
            URI resolved = base.resolve(value == null ? "/" : value);
            if (trusted(resolved.toString())) {
                String path = resolved.getRawPath();
                return BASE + (path == null || path.isEmpty() ? "/" : path)
                    + (resolved.getRawQuery() == null ? "" : "?" + resolved.getRawQuery())
                    + (resolved.getRawFragment() == null ? "" : "#" + resolved.getRawFragment());
            }
        } catch (Exception ignored) {
        }
        return BASE + "/";
    }
}

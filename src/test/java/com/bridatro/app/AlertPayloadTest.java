/*
 * Checks AlertPayload's static helpers against payload maps and a fixed clock: how status and
 * primary source pick an arrival mode, which deadlines expire an alert, how a body's minute counts
 * and windows are rewritten to the time left, and how links move onto the site or fall back to its
 * root. Every time is AlertPayload.utc of NOW plus an offset, so no result depends on the real
 * clock.
 */
package com.bridatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class AlertPayloadTest {
    private static final long NOW = 1_800_000_000_000L;

    /**
     * Arguments alternate key and value; an odd count throws at pairs[i + 1], and a repeated key
     * keeps its last value.
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        return data;
    }

    private static String at(long offsetMs) {
        return AlertPayload.utc(NOW + offsetMs);
    }

    @Test
    public void arrivalModeFollowsTheStatusThenThePrimarySource() {
        // The status decides first: rain_stopped gives none even with a radar source, and only an
        // unknown status falls through to primary_source, where an unmapped source such as model
        // gives legacy.
        assertEquals("radar", AlertPayload.arrivalMode(data("warning_status", "rain_approaching_hit")));
        assertEquals("satellite", AlertPayload.arrivalMode(data("warning_status", "cloud_approaching")));
        assertEquals("none", AlertPayload.arrivalMode(data("warning_status", "rain_stopped", "primary_source", "radar")));
        assertEquals("none", AlertPayload.arrivalMode(data("primary_source", "lightning")));
        assertEquals("satellite", AlertPayload.arrivalMode(data("warning_status", "other", "primary_source", "satellite")));
        assertEquals("legacy", AlertPayload.arrivalMode(data("primary_source", "model")));
    }

    @Test
    public void expiryCountsOnlyPresentDeadlinesThatTheModeHonours() {
        // An unreadable deadline counts as expired, a radar deadline is ignored under a cloud
        // status, and a deadline equal to NOW already counts, so the boundary is inclusive.
        assertTrue(AlertPayload.expired(data("expires_at", at(-1_000)), NOW));
        assertTrue(AlertPayload.expired(data("expires_at", "2026-13-01T00:00:00Z"), NOW));
        assertFalse(AlertPayload.expired(data("expires_at", at(60_000)), NOW));
        assertFalse(AlertPayload.expired(data(), NOW));
        assertTrue(AlertPayload.expired(data("warning_status", "rain_approaching", "radar_arrival_at", at(-60_000)), NOW));
        assertFalse(AlertPayload.expired(data("warning_status", "cloud_approaching", "radar_arrival_at", at(-60_000)), NOW));
        assertTrue(AlertPayload.expired(data("cloud_arrival_end_at", at(0)), NOW));
        // The expected value shows that the .250 fraction is accepted but dropped rather than
        // added.
        assertEquals(NOW + 5_000, AlertPayload.timestamp(at(5_000).replace("Z", ".250Z")));
    }

    @Test
    public void bodyRewritesMinutesAndWindowsToTheTimeLeft() {
        // 90 seconds left becomes 2 minutes and 10 seconds becomes 1, so any part of a minute
        // counts as a whole; the English and Thai figures are both replaced.
        assertEquals("Rain in about 2 minutes, ฝนจะตกในอีกประมาณ 2 นาที",
                AlertPayload.body(data("warning_status", "rain_approaching", "radar_arrival_at", at(90_000)),
                        "Rain in about 30 minutes, ฝนจะตกในประมาณ 30 นาที", NOW));
        assertEquals("in about 1 minutes",
                AlertPayload.body(data("radar_arrival_at", at(10_000)), "in about 30 minutes", NOW));
        // A start 90 seconds past clamps to 0, an end 150 seconds ahead rounds up to 3, and the
        // hyphen becomes an en dash.
        assertEquals("Clouds in 0–3 minutes, เมฆใน 0–3 นาที",
                AlertPayload.body(data("cloud_arrival_start_at", at(-90_000), "cloud_arrival_end_at", at(150_000)),
                        "Clouds in 10-20 minutes, เมฆใน 10–20 นาที", NOW));
        assertEquals("in about 30 minutes",
                AlertPayload.body(data("warning_status", "rain_stopped", "radar_arrival_at", at(90_000)),
                        "in about 30 minutes", NOW));
    }

    @Test
    public void linksOpenOnTheSiteOrFallBackToTheRoot() {
        // Only a relative path or the old origin on its default port is rebuilt on the site, with
        // percent-escapes kept; plain HTTP, user info, another port or another host all give the
        // root.
        assertEquals("https://web.alerts.example/radar?x=1#map", AlertPayload.url("/radar?x=1#map"));
        assertEquals("https://web.alerts.example/a%20b?q=%2F", AlertPayload.url("https://old.alerts.example:443/a%20b?q=%2F"));
        assertEquals("https://web.alerts.example/", AlertPayload.url(null));
        assertEquals("https://web.alerts.example/", AlertPayload.url("http://web.alerts.example/radar"));
        assertEquals("https://web.alerts.example/", AlertPayload.url("https://user@web.alerts.example/radar"));
        assertEquals("https://web.alerts.example/", AlertPayload.url("https://web.alerts.example:8443/radar"));
        assertEquals("https://web.alerts.example/", AlertPayload.url("https://evil.example/"));
    }
}

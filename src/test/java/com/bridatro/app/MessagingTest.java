/*
 * Feeds hand-built RemoteMessages straight into MyFcmMessagingService and checks what the
 * notification manager then holds, with the phone fixed at 13.75, 100.50 by a simulated GPS fix
 * and fine location granted. It covers data alerts with refreshed minutes and storm distance,
 * notification blocks shown as sent, server-point alerts with their tag and link, messages that
 * post nothing, and token handling, where onNewToken's request reaches BackendServer's
 * /api/subscribe queue and a boot broadcast stores the current token.
 */
package com.bridatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private static HttpsServer backend;
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;
    private long now;

    @Before
    public void startBackend() throws Exception {
        if (backend == null) backend = BackendServer.start(Paths.get("no-rain-data.json"), Paths.get(System.getProperty("backend.keyStore")),
                System.getProperty("backend.storepass").toCharArray());
    }

    @AfterClass
    public static void stopBackend() {
        // Stops at once, with no delay for open exchanges.
        backend.stop(0);
    }

    @Before
    public void phoneInBangkok() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(13.75);
        here.setLongitude(100.50);
        here.setTime(System.currentTimeMillis());
        // now is taken after the fix, so every alert time below is relative to the test's own
        // clock.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        now = System.currentTimeMillis();
    }

    private void receive(RemoteMessage.Notification notification, String... data) {
        Map<String, String> payload = new HashMap<>();
        for (int i = 0; i < data.length; i += 2) payload.put(data[i], data[i + 1]);
        // A fresh service instance per message; idling the main looper afterwards runs any work
        // the handler posted.
        Robolectric.buildService(MyFcmMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("push", notification, payload));
        ShadowLooper.idleMainLooper();
    }

    private static String text(Notification notification) {
        // EXTRA_TEXT holds the notification's body text.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void aDataAlertIsShownWithItsMinutesRefreshedAndTheDistanceToTheStorm() {
        // Arrival 5 minutes ahead rewrites the 30 to 5, and the storm 0.05° north lies about 0.05
        // × 111.2 ≈ 5.6 km away, which is appended in Thai.
        receive(null, "fcm_type", "data_only", "warning_status", "rain_approaching",
                "radar_arrival_at", AlertPayload.utc(now + 5 * 60_000), "body", "Rain in about 30 minutes",
                "storm_lat", "13.80", "storm_lon", "100.50");
        assertEquals(1, notifications.size());
        assertEquals("Rain in about 5 minutes (ห่างจากคุณ 5.6 กม.)", text(notifications.getAllNotifications().get(0)));
    }

    @Test
    public void aNotificationBlockIsShownAsSentAndAServerPointAlertCarriesItsTagAndLink() {
        // With fcm_type other, the sent notification block's body is shown unchanged.
        receive(new RemoteMessage.Notification("Storm", "Heavy rain"), "fcm_type", "other");
        assertEquals("Heavy rain", text(notifications.getAllNotifications().get(0)));

        // The storm at 20.0 is hundreds of kilometres off yet still posts, so under the
        // server_point scope the distance check seen below is not applied.
        receive(null, "fcm_type", "data_only", "evaluation_scope", "server_point", "body", "Rain at your place",
                "storm_lat", "20.0", "storm_lon", "100.0", "url", "https://old.alerts.example/storm/7", "tag", "storm-7");
        // The tag's hashCode is used as the notification id.
        Notification alert = notifications.getNotification("storm-7".hashCode());
        assertEquals("Rain at your place", text(alert));
        assertEquals("https://web.alerts.example/storm/7",
                shadowOf(alert.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void farStormsExpiredAlertsAndOtherDataPostNothing() {
        // A storm one degree north, about 111 km, posts nothing; neither do a past or unparseable
        // expires_at or a message without fcm_type.
        receive(null, "fcm_type", "data_only", "storm_lat", "14.75", "storm_lon", "100.50");
        receive(null, "fcm_type", "data_only", "expires_at", AlertPayload.utc(now - 60_000));
        receive(null, "fcm_type", "data_only", "expires_at", "soon");
        receive(null, "title", "no type");
        assertEquals(0, notifications.size());
    }

    @Test
    public void aNewTokenIsStoredAndSentWithThePreviousOneAndTheLocation() throws Exception {
        app.getSharedPreferences("radar_prefs", 0).edit().putString("fcm_token", "old-token").apply();
        // Cleared so the poll below sees only this test's request; the 20-second wait still
        // catches a send made on another thread.
        BackendServer.subscriptions.clear();
        Robolectric.buildService(MyFcmMessagingService.class).create().get().onNewToken("new-token");
        assertEquals("new-token", app.getSharedPreferences("radar_prefs", 0).getString("fcm_token", null));

        String body = BackendServer.subscriptions.poll(20, TimeUnit.SECONDS);
        assertNotNull(body);
        JSONObject sent = new JSONObject(body);
        assertEquals("new-token", sent.getString("fcm_token"));
        assertEquals("old-token", sent.getString("previous_fcm_token"));
        assertEquals(13.75, sent.getDouble("latitude"), 1e-9);
        assertEquals(100.50, sent.getDouble("longitude"), 1e-9);
    }

    @Test
    public void bootStoresTheCurrentToken() {
        // The boot broadcast must store the very token FirebaseMessaging reports, and that token
        // may not be empty.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(!token.isEmpty());
        assertEquals(token, app.getSharedPreferences("radar_prefs", 0).getString("fcm_token", null));
    }
}

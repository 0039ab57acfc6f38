/*
 * Runs RainMonitorService against BackendServer, which reads its cells from a temp file on every
 * request, so each case rewrites the file instead of restarting the server. startMonitor builds
 * the service and then reports the phone at 13.75, 100.50; wait advances only the monitor's own
 * looper, and the checks read the text of the single alert posted under ALERT_ID. One test follows
 * the service that MainActivity starts and checks the alert is not repeated five minutes later;
 * the other checks how cells are classed.
 */
package com.bridatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RainMonitorServiceTest {
    /**
     * The id the monitor's alert is posted under; alertText looks at no other notification.
     */
    private static final int ALERT_ID = 2001;
    /** An outline around the phone, at 13.75, 100.50. */
    private static final String AROUND = "[[13.78,100.47],[13.78,100.53],[13.72,100.53],[13.72,100.47]]";
    /** An outline 5.6 km south of the phone. */
    private static final String SOUTH = "[[13.70,100.48],[13.70,100.52],[13.66,100.52],[13.66,100.48]]";
    /** A wide band whose top edge lies 20 km south of the phone. */
    private static final String BAND = "[[13.57,100.20],[13.57,100.45],[13.50,100.45],[13.50,100.20]]";
    /** An outline 45.6 km south of the phone. */
    private static final String FAR_SOUTH = "[[13.34,100.45],[13.34,100.55],[13.30,100.55],[13.30,100.45]]";
    /**
     * Static so that one server and one data file serve every test in the class.
     */
    private static HttpsServer backend;
    private static Path cells;
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager notifications;
    private ServiceController<RainMonitorService> monitor;

    @Before
    public void startBackend() throws Exception {
        // @Before runs before each test, so this guard keeps a second server from trying to bind
        // the same port.
        if (backend != null) return;
        cells = Files.createTempFile("rain-data", ".json");
        backend = BackendServer.start(cells, Paths.get(System.getProperty("backend.keyStore")),
                System.getProperty("backend.storepass").toCharArray());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop(0);
    }

    @Before
    public void permissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        notifications = app.getSystemService(NotificationManager.class);
    }

    @After
    public void stopMonitor() {
        // Destroying the service stops its thread, which wait then skips because it checks
        // isAlive.
        if (monitor != null) monitor.destroy();
    }

    /** A cell at 13.68, 100.50 with the given motion and outline. */
    private static String cell(double speedKmh, double headingDeg, String outline) {
        // The centre lies 0.07° south of the phone, about 7.8 km, which is the distance a
        // stationary cell reports; moving cases measure to the outline instead.
        return "{\"lat\":13.68,\"lon\":100.50,\"mean_dbz\":40,"
                + "\"velocity_kmh\":" + speedKmh + ",\"direction_deg\":" + headingDeg + ",\"polygon\":" + outline + "}";
    }

    /** Serves the given cells for Bangkok. */
    private static void serve(String... bangkokCells) throws Exception {
        // The test expects the monitor to ask for the Bangkok station at this place.
        Files.writeString(cells, "{\"Bangkok\":{\"cells\":[" + String.join(",", bangkokCells) + "]}}");
    }

    /** Starts the monitor with the given intent, then the phone reports its place in Bangkok. */
    private void startMonitor(Intent intent) {
        // Location is reported only after the service is created and started, so its listener is
        // already in place to receive the fix.
        monitor = Robolectric.buildService(RainMonitorService.class, intent).create().startCommand(0, 1);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(13.75);
        here.setLongitude(100.50);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the monitor's rounds that fall due in the given time. */
    private static void wait(Duration time) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Matching by name and liveness picks the current monitor's thread and leaves those of
            // destroyed monitors alone.
            if (looper.getThread().getName().equals("RainMonitorThread") && looper.getThread().isAlive()) {
                shadowOf(looper).idleFor(time);
            }
        }
    }

    private String alertText() {
        Notification alert = shadowOf(notifications).getNotification(ALERT_ID);
        return alert == null ? null : alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void theMonitorThatTheAppStartsAlertsForACellOverThePhoneOnceAnHour() throws Exception {
        // A cell whose outline surrounds the phone; the activity is built without an intent and
        // its started-service intent is replayed so the monitor runs as MainActivity launches it.
        serve(cell(20, 0, AROUND));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(RainMonitorService.class.getName(), started.getComponent().getClassName());
        startMonitor(started);
        wait(Duration.ofSeconds(30));
        assertEquals("ท่านอยู่ในพื้นที่กลุ่มฝน", alertText());

        notifications.cancel(ALERT_ID);
        // After the alert is cancelled, five more minutes of rounds post nothing again.
        wait(Duration.ofMinutes(5));
        assertNull(alertText());
    }

    @Test
    public void servedCellsAreClassedAsAnApproachingHitWithItsEtaStationaryOrAMiss() throws Exception {
        // The last element is the expected text, the others are cells. Heading north at 30 km/h,
        // 5.6 km takes 11.2 minutes, shown as 11; standing still gives the 7.8 km centre distance
        // with no ETA; heading east misses and reports only distance. The band edge is √(20² +
        // 20²) ≈ 28.3 km, 56.6 minutes at 30 km/h, shown as 57; 45.6 km at 5 km/h is 547.2
        // minutes, shown as 547.
        String[][] cases = {
            {cell(30, 0, SOUTH), "พบกลุ่มฝนห่าง 5.6 กม. จะถึงในอีก 11 นาที"},
            {cell(0, 0, SOUTH), "กลุ่มฝนห่าง 7.8 กม."},
            {cell(30, 90, SOUTH), "พายุห่าง 5.6 กม."},
            // Heading north-east, the ray runs south-west to the band's edge, 20 km south and 20 km west.
            {cell(30, 45, BAND), "พบกลุ่มฝนห่าง 28.3 กม. จะถึงในอีก 57 นาที"},
            // A slow hit nine hours off still outranks a nearer cell moving away, which never alerts.
            {cell(5, 0, FAR_SOUTH), cell(20, 180, "[]"), "พบกลุ่มฝนห่าง 45.6 กม. จะถึงในอีก 547 นาที"},
        };
        for (String[] c : cases) {
            // Drops the expected text so only the cells are served.
            serve(Arrays.copyOf(c, c.length - 1));
            startMonitor(new Intent(app, RainMonitorService.class));
            wait(Duration.ofSeconds(30));
            assertEquals(c[c.length - 1], alertText());
            // Each case ends with its monitor destroyed and its alert cancelled, so the next case
            // starts clean.
            monitor.destroy();
            notifications.cancel(ALERT_ID);
        }
        // Cleared so stopMonitor does not destroy the last monitor a second time.
        monitor = null;
    }
}

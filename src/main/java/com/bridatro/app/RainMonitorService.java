/*
 * Runs as a foreground service that polls radar rain-cell data for the stations covering the
 * device's latest location, and posts a high-priority alert when a cell threatens it.
 * onStartCommand starts two flows: fused location updates on the main looper, which only overwrite
 * lastKnownLocation, and a self-rescheduling checkRain loop on a private HandlerThread that reads
 * that location. Each check loads the stations once from assets, fetches cells over HTTP for each
 * nearby station, and classifies every non-clutter cell with analyzeCellRisk. It then ranks the
 * results with getRiskScore and turns the top one into an alert. Alerts are throttled by
 * lastAlertTimeMs, and onDestroy tears down both flows.
 */
package com.bridatro.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RainMonitorService extends Service {
    private static final String TAG = "RainMonitorService";
    private static final String CHANNEL_ID = "rain_alert_channel";
    private static final String FOREGROUND_CHANNEL_ID = "rain_monitor_service_channel";
    /**
     * Every alert reuses this id, so a new alert replaces the previous one instead of stacking. It
     * differs from FOREGROUND_ID, so alerts never overwrite the ongoing notification.
     */
    private static final int NOTIFICATION_ID = 2001;
    private static final String API_BASE_URL = "https://app.rain-service.example";
    
    /**
     * 5 * 60 * 1000 = 300000 ms between checks once a location is known.
     */
    private static final long CHECK_INTERVAL_MS = 5 * 60 * 1000; // 5 minutes
    private static final double ALERT_DISTANCE_KM = 20.0;
    
    /**
     * Stops a second check loop and a second location subscription from starting when
     * onStartCommand is called again. onDestroy clears it, so a queued check stops rescheduling.
     */
    private boolean isMonitoring = false;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Written by locationCallback and read by checkRain. It stays null until the first fix, and
     * until then each check retries after 30 s.
     */
    private Location lastKnownLocation;
    /**
     * Null until loadStations builds the list; checkRain calls loadStations whenever it is still
     * null.
     */
    private List<Station> stations;
    private Handler serviceHandler;
    private HandlerThread handlerThread;

    private static final int FOREGROUND_ID = 2002;

    /**
     * One radar echo: centre lat/lon, reflectivity, speed, and the heading it moves toward
     * (compared with the bearing from the cell to the user). It also holds two flags and zero or
     * more outline rings of [lat, lon] points.
     */
    private static class RainCell {
        double lat, lon, dbz, velocityKmh, directionDeg;
        boolean isSeaClutter, isThunderstorm;
        List<List<double[]>> polygons; // Multiple polygons

        RainCell(double lat, double lon, double dbz, boolean isSeaClutter, boolean isThunderstorm, double velocityKmh, double directionDeg, List<List<double[]>> polygons) {
            this.lat = lat;
            this.lon = lon;
            this.dbz = dbz;
            this.isSeaClutter = isSeaClutter;
            this.isThunderstorm = isThunderstorm;
            this.velocityKmh = velocityKmh;
            this.directionDeg = directionDeg;
            // A null list becomes an empty one, so the polygon loops in analyzeCellRisk run
            // without guards. A cell without outlines can never be classed inside or
            // approaching_hit.
            this.polygons = polygons != null ? polygons : new ArrayList<>();
        }
    }

    /**
     * One radar station from the bundled list: its name for the data request, its position and
     * its coverage radius in km.
     */
    private static class Station {
        String name;
        double lat, lon, radius;

        Station(String name, double lat, double lon, double radius) {
            this.name = name;
            this.lat = lat;
            this.lon = lon;
            this.radius = radius;
        }
    }

    /**
     * Classifies one cell relative to the user. type is one of inside, stationary, moving_away,
     * approaching_hit or approaching_miss; dist is in km; time is the ETA in minutes, or null when
     * there is none.
     */
    private class RiskResult {
        String level, type;
        double dist;
        RainCell cell;
        Double time;
    }

    /**
     * Starting at zero lets the first alert through, since now minus 0 is far above the one-hour
     * cooldown.
     */
    private long lastAlertTimeMs = 0;
    private static final long ALERT_COOLDOWN_MS = 60 * 60 * 1000; // 1 hour cooldown

    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Only the last location of each batch is kept.
            for (Location location : locationResult.getLocations()) {
                lastKnownLocation = location;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        
        // Network access and parsing run on this background looper, not on the main thread.
        handlerThread = new HandlerThread("RainMonitorThread");
        handlerThread.start();
        serviceHandler = new Handler(handlerThread.getLooper());
        
        createNotificationChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Called on every start command, before the isMonitoring check, so the service enters the
        // foreground each time it is started.
        startForeground(FOREGROUND_ID, createForegroundNotification());
        
        if (!isMonitoring) {
            isMonitoring = true;
            scheduleRainCheck();
            requestLocationUpdates();
        }
        
        // Asks the system to recreate the service after it is killed. The intent is never read, so
        // a null redelivery does no harm.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        isMonitoring = false;
        if (serviceHandler != null) {
            // Drops pending checks. A check that is already running returns at its isMonitoring
            // test the next time it runs.
            serviceHandler.removeCallbacksAndMessages(null);
        }
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    private void createNotificationChannels() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Channels exist only on API 26 and later. There, notifications need their channel created
        // before any alert is posted, which onCreate ensures.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Foreground service channel (silent)
            manager.createNotificationChannel(new NotificationChannel(
                FOREGROUND_CHANNEL_ID, "Rain Monitor Service", NotificationManager.IMPORTANCE_LOW
            ));
            
            // Rain alert channel (high importance)
            NotificationChannel alertChannel = new NotificationChannel(
                CHANNEL_ID, "Rain Alerts", NotificationManager.IMPORTANCE_HIGH
            );
            alertChannel.setDescription("Notifications for approaching rain");
            manager.createNotificationChannel(alertChannel);
        }
    }

    private Notification createForegroundNotification() {
        // Tapping the ongoing notification opens MainActivity. Android 12 and later require an
        // explicit mutability flag on a PendingIntent.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, FOREGROUND_CHANNEL_ID)
                .setContentTitle("Rain Tracker Active")
                .setContentText("Monitoring rain in your area...")
                .setSmallIcon(android.R.drawable.ic_menu_compass)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    private void requestLocationUpdates() {
        // Without either location permission no updates arrive, so lastKnownLocation stays null
        // and every check retries after 30 s.
        if (!hasLocationPermission()) return;

        // Asks for updates every 10 s and accepts them as often as every 5 s.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 10000)
                .setMinUpdateIntervalMillis(5000)
                .build();

        fusedLocationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
    }

    private void scheduleRainCheck() {
        // Runs the first check at once on the background thread; checkRain then schedules each
        // following check itself.
        serviceHandler.post(this::checkRain);
    }

    /**
     * One polling round. Every path through the try block, including the early returns, ends in
     * the finally block that posts the next round.
     */
    private void checkRain() {
        if (!isMonitoring) return;

        long nextCheckDelayMs = CHECK_INTERVAL_MS;
        try {
            Log.d(TAG, "Checking for rain...");
            if (lastKnownLocation == null) {
                Log.w(TAG, "No location yet, skipping check.");
                // The return below still runs the finally block, which posts the retry with this
                // shorter delay instead of the five-minute interval.
                nextCheckDelayMs = 30000; // Retry in 30s
                return;
            }

            if (stations == null) loadStations();
            List<Station> nearbyStations = findNearbyStations(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
            
            // With no station in range, the round ends and the next one runs after the normal
            // interval.
            if (nearbyStations.isEmpty()) {
                Log.w(TAG, "No nearby stations found.");
                return;
            }

            List<RiskResult> allRiskResults = new ArrayList<>();
            for (Station station : nearbyStations) {
                Log.d(TAG, "Checking station: " + station.name);
                // A failing station, such as a timeout or an HTTP error, is logged and skipped so
                // the other stations are still checked.
                try {
                    List<RainCell> cells = fetchRainData(station.name);
                    for (RainCell cell : cells) {
                        // Sea-clutter cells are discarded before analysis and never affect alerts.
                        if (!cell.isSeaClutter) {
                            RiskResult res = analyzeCellRisk(cell, lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                            allRiskResults.add(res);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Error fetching data from station: " + station.name, e);
                }
            }

            // Sort by risk priority, highest first
            allRiskResults.sort((a, b) -> Integer.compare(getRiskScore(b), getRiskScore(a)));

            // The sort above is stable, so equal scores keep their station and cell order. Only
            // the top result is considered, and it can rank first without meeting any alert
            // condition: approaching_miss at 30 km scores 500 but only alerts under 20 km, and
            // moving_away scores 400 but never alerts.
            if (!allRiskResults.isEmpty()) {
                RiskResult top = allRiskResults.get(0);
                boolean shouldNotify = false;
                String title = "", text_str = "";

                // The branches follow the same order as getRiskScore, so the first condition that
                // matches decides the message.
                if ("inside".equals(top.type)) {
                    shouldNotify = true;
                    title = "⛈️ ระวังกลุ่มฝน!";
                    text_str = "ท่านอยู่ในพื้นที่กลุ่มฝน";
                } else if ("approaching_hit".equals(top.type) && top.dist < 100) {
                    shouldNotify = true;
                    title = "danger".equals(top.level) ? "⛈️ ระวังฝนฟ้าคะนอง!" : "🌧️ พบฝนกำลังตกมาหา!";
                    // Rounds the ETA to whole minutes, so 12.6 becomes 13; a null time shows as 0.
                    long min_eta = Math.round(top.time != null ? top.time : 0.0);
                    text_str = String.format("พบกลุ่มฝนห่าง %.1f กม. จะถึงในอีก %d นาที", top.dist, min_eta);
                } else if ("approaching_miss".equals(top.type) && top.dist < 5) {
                    shouldNotify = true;
                    title = "⚠️ ฝนตกเฉียดพื้นที่!";
                    text_str = String.format("กลุ่มฝนห่างเพียง %.1f กม.", top.dist);
                } else if ("stationary".equals(top.type) && top.dist < ALERT_DISTANCE_KM) {
                    shouldNotify = true;
                    title = "🌫️ กลุ่มฝนหยุดนิ่งใกล้เคียง";
                    text_str = String.format("กลุ่มฝนห่าง %.1f กม.", top.dist);
                } else if ("approaching_miss".equals(top.type) && top.dist < ALERT_DISTANCE_KM) {
                    shouldNotify = true;
                    title = "☁️ เฝ้าระวังกลุ่มฝน";
                    text_str = String.format("พายุห่าง %.1f กม.", top.dist);
                }

                if (shouldNotify) {
                    long now = System.currentTimeMillis();
                    // One cooldown covers all alert types. After any alert, no other is shown for
                    // an hour, however severe.
                    if (now - lastAlertTimeMs >= ALERT_COOLDOWN_MS) {
                        showRainAlert(title, text_str);
                        lastAlertTimeMs = now;
                    } else {
                        Log.d(TAG, "Rain detected but alert is on cooldown.");
                    }
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error checking rain", e);
        } finally {
            // Runs on every path. The delay is 30000 ms when there is no location, otherwise
            // 300000 ms.
            serviceHandler.postDelayed(this::checkRain, nextCheckDelayMs);
        }
    }

    /**
     * Ranks results for the sort in checkRain; a higher score means more urgent. approaching_hit
     * loses one point per whole minute of ETA (intValue truncates), so a hit in 20.9 min scores
     * 880 and beats one in 45 min at 855; the loss stops at 399, so a slow hit still outranks every
     * result scored 500 or less, among them those that never alert. Results that match no rule
     * score 0 and sort last.
     */
    private int getRiskScore(RiskResult r) {
        if ("inside".equals(r.type)) return 1000;
        if ("approaching_hit".equals(r.type) && r.dist < 100) return 900 - (r.time != null ? Math.min(r.time.intValue(), 399) : 0);
        if ("approaching_miss".equals(r.type) && r.dist < 5) return 800;
        if ("stationary".equals(r.type) && r.dist < ALERT_DISTANCE_KM) return 600;
        if ("approaching_miss".equals(r.type) && r.dist < 60) return 500;
        if ("moving_away".equals(r.type) && r.dist < 20) return 400;
        return 0;
    }

    /**
     * Reads the bundled JSON array of stations. lat and lon are stored as strings and parsed, and
     * radius defaults to 240 km when it is missing or not a number.
     */
    private void loadStations() {
        try {
            InputStream is = getAssets().open("www/static/stations.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder json = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) json.append(line);
            reader.close();

            JSONArray arr = new JSONArray(json.toString());
            // The list is created before the entries are parsed. A failure inside the loop leaves
            // a partial list that is not reloaded, while a failure before this point leaves
            // stations null so the next check tries again.
            stations = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                double radius = 240.0;
                if (obj.has("radius")) {
                    try { radius = obj.getDouble("radius"); } catch (Exception e) { radius = 240.0; }
                }
                stations.add(new Station(
                    obj.getString("station_name"),
                    Double.parseDouble(obj.getString("lat")),
                    Double.parseDouble(obj.getString("lon")),
                    radius
                ));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading stations", e);
        }
    }

    /**
     * Linear scan that returns the station with the smallest haversine distance, or null when no
     * stations are loaded; on a tie the first one wins.
     */
    private Station findNearestStation(double lat, double lon) {
        if (stations == null || stations.isEmpty()) return null;
        Station nearest = null;
        double minDist = Double.MAX_VALUE;
        for (Station s : stations) {
            double d = getDistKm(lat, lon, s.lat, s.lon);
            if (d < minDist) {
                minDist = d;
                nearest = s;
            }
        }
        return nearest;
    }

    /**
     * Returns every station whose coverage, widened by 20 km, contains the point; a radius of zero
     * or less counts as 240. With radius 240, a user 255 km away is included (255 ≤ 260) and one
     * 265 km away is not.
     */
    private List<Station> findNearbyStations(double lat, double lon) {
        List<Station> nearby = new ArrayList<>();
        if (stations == null || stations.isEmpty()) return nearby;
        for (Station s : stations) {
            double d = getDistKm(lat, lon, s.lat, s.lon);
            double radius = s.radius > 0 ? s.radius : 240.0;
            // Include station if user is within radius + 20km buffer
            if (d <= (radius + 20.0)) {
                nearby.add(s);
            }
        }
        return nearby;
    }

    /**
     * Downloads and parses one station's cells. The body may be a bare array of cells or an object
     * holding them under "cells"; an object without that key yields an empty list.
     */
    private List<RainCell> fetchRainData(String stationName) throws Exception {
        String urlStr = API_BASE_URL + "/data?station=" + URLEncoder.encode(stationName, "UTF-8");
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);

        // HttpURLConnection throws here for error statuses, and timeouts also throw; checkRain
        // catches both for each station. The reader and connection are released either way.
        StringBuilder response = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) response.append(line);
        } finally {
            conn.disconnect();
        }

        String jsonStr = response.toString();
        JSONArray cells;
        
        if (jsonStr.trim().startsWith("[")) {
            cells = new JSONArray(jsonStr);
        } else {
            JSONObject obj = new JSONObject(jsonStr);
            if (!obj.has("cells")) return new ArrayList<>();
            cells = obj.getJSONArray("cells");
        }
        List<RainCell> rainList = new ArrayList<>();
        for (int i = 0; i < cells.length(); i++) {
            JSONObject c = cells.getJSONObject(i);
            // Cells missing lat or lon are dropped.
            if (c.has("lat") && c.has("lon")) {
                List<List<double[]>> polygons = new ArrayList<>();
                
                // 1. Try nested 'contour' array
                JSONArray contourRaw = c.optJSONArray("contour");
                if (contourRaw != null && contourRaw.length() > 0) {
                    // The first element decides the contour's shape. If it is an array of arrays,
                    // contour is a list of rings; otherwise contour is a single ring of points.
                    // Rings with fewer than three points are skipped.
                    if (contourRaw.opt(0) instanceof JSONArray) {
                        JSONArray firstEntry = (JSONArray) contourRaw.opt(0);
                        // Check if it is a list of rings [[ [lat, lon] ]]
                        if (firstEntry.length() > 0 && firstEntry.opt(0) instanceof JSONArray) {
                            for (int r = 0; r < contourRaw.length(); r++) {
                                JSONArray ring = contourRaw.optJSONArray(r);
                                if (ring != null && ring.length() > 2) polygons.add(parsePolygon(ring));
                            }
                        } else if (contourRaw.length() > 2) {
                            polygons.add(parsePolygon(contourRaw));
                        }
                    }
                }
                
                // 2. Fallback to single 'polygon' array
                if (polygons.isEmpty()) {
                    // The polygon key is read only when contour gave no usable ring.
                    JSONArray pointsRaw = c.optJSONArray("polygon");
                    if (pointsRaw != null && pointsRaw.length() > 2) {
                        polygons.add(parsePolygon(pointsRaw));
                    }
                }
                
                // dbz is taken from mean_dbz, then dbz, then 0. Missing flags default to false,
                // and missing speed and heading default to 0, which makes such a cell stationary.
                rainList.add(new RainCell(
                    c.getDouble("lat"),
                    c.getDouble("lon"),
                    c.optDouble("mean_dbz", c.optDouble("dbz", 0.0)),
                    c.optBoolean("is_sea_clutter", false),
                    c.optBoolean("is_thunderstorm", false),
                    c.optDouble("velocity_kmh", 0.0),
                    c.optDouble("direction_deg", 0.0),
                    polygons
                ));
            }
        }
        return rainList;
    }

    /**
     * Turns [[lat, lon], ...] into points. Entries that are not arrays of at least two values are
     * skipped, and non-numeric coordinates become NaN through optDouble.
     */
    private List<double[]> parsePolygon(JSONArray pointsRaw) {
        List<double[]> poly = new ArrayList<>();
        for (int p = 0; p < pointsRaw.length(); p++) {
            JSONArray pt = pointsRaw.optJSONArray(p);
            if (pt != null && pt.length() >= 2) poly.add(new double[]{ pt.optDouble(0), pt.optDouble(1) });
        }
        return poly;
    }

    private void showRainAlert(String title, String text) {
        // Without the notification permission the alert is dropped silently, but checkRain still
        // starts the cooldown.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_rain)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, builder.build());
    }

    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
               ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Haversine great-circle distance on a 6371 km sphere; one degree of latitude gives about
     * 111.2 km.
     */
    private double getDistKm(double lat1, double lon1, double lat2, double lon2) {
        double R = 6371.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    /**
     * The checks run in a fixed order and the first match returns: inside any outline, slower than
     * 5 km/h, heading more than 135° away from the user, a ray hit, and otherwise a miss.
     */
    private RiskResult analyzeCellRisk(RainCell cell, double uLat, double uLon) {
        RiskResult res = new RiskResult();
        double distKm = getDistKm(uLat, uLon, cell.lat, cell.lon);

        // Inside check
        for (List<double[]> poly : cell.polygons) {
            if (isPointInPolygon(uLat, uLon, poly)) {
                res.type = "inside";
                res.level = "danger";
                res.time = 0.0;
                res.dist = 0.0;
                res.cell = cell;
                return res;
            }
        }

        double bearingToUser = calculateBearing(cell.lat, cell.lon, uLat, uLon);
        // Folds the difference into 0 to 180°. A heading of 350° and a bearing of 10° give 340,
        // which folds to 20.
        double angleDiff = Math.abs(cell.directionDeg - bearingToUser);
        if (angleDiff > 180) angleDiff = 360 - angleDiff;

        // Speed is tested before direction, so a slow cell is never classed moving_away.
        if (cell.velocityKmh < 5.0) {
            res.type = "stationary";
            res.level = "stationary";
            res.dist = distKm;
            res.time = null;
            res.cell = cell;
            return res;
        }

        if (angleDiff > 135) {
            res.type = "moving_away";
            res.level = "safe";
            res.dist = distKm;
            res.time = null;
            res.cell = cell;
            return res;
        }

        // Approaching check
        Double minRayDist = null;
        for (List<double[]> poly : cell.polygons) {
            // Casts a ray from the user back along the cell's heading. A hit means an outline edge
            // lies upwind and will sweep over the user.
            Double rd = getRayIntersection(new double[]{uLat, uLon}, cell.directionDeg, poly);
            if (rd != null && (minRayDist == null || rd < minRayDist)) minRayDist = rd;
        }

        if (minRayDist != null) {
            // ETA in minutes: an edge 10 km away on a 30 km/h cell gives 20 minutes.
            double time = Math.max(0, (minRayDist / cell.velocityKmh) * 60.0);
            res.type = "approaching_hit";
            // Only a positive reflectivity below 25 counts as a warning; a zero or missing dbz
            // counts as danger.
            res.level = (cell.dbz > 0 && cell.dbz < 25) ? "warning" : "danger";
            res.dist = minRayDist;
            res.time = time;
            res.cell = cell;
            return res;
        }

        // Recalculate distKm to nearest point on polygon edge if it's a miss
        for (List<double[]> poly : cell.polygons) {
            for (int i = 0; i < poly.size(); i++) {
                double[] pt1 = poly.get(i);
                // The modulo closes the ring by joining the last point back to the first.
                double[] pt2 = poly.get((i + 1) % poly.size());
                double d = pointToSegmentDistKm(uLat, uLon, pt1[0], pt1[1], pt2[0], pt2[1]);
                if (d < distKm) distKm = d;
            }
        }

        res.type = "approaching_miss";
        // A miss counts as danger only within 5 km of a thunderstorm cell.
        res.level = (distKm < 5.0 && cell.isThunderstorm) ? "danger" : "warning";
        res.dist = distKm;
        res.time = null;
        res.cell = cell;
        return res;
    }

    /**
     * Even-odd ray casting with points stored as [lat, lon]: each edge that straddles the point's
     * latitude and crosses east of it flips the state. The first test skips edges whose ends lie
     * on the same side, which also keeps the division away from a zero denominator.
     */
    private boolean isPointInPolygon(double lat, double lon, List<double[]> poly) {
        boolean inside = false;
        for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
            double vLat = poly.get(i)[0], vLon = poly.get(i)[1];
            double wLat = poly.get(j)[0], wLon = poly.get(j)[1];
            if (((vLat > lat) != (wLat > lat)) && (lon < (wLon - vLon) * (lat - vLat) / (wLat - vLat) + vLon)) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Initial great-circle bearing from the first point to the second, in degrees clockwise from
     * north. atan2 returns -180 to 180, so -90 becomes 270 (due west).
     */
    private double calculateBearing(double lat1, double lon1, double lat2, double lon2) {
        double y = Math.sin(Math.toRadians(lon2) - Math.toRadians(lon1)) * Math.cos(Math.toRadians(lat2));
        double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) -
                Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lon2) - Math.toRadians(lon1));
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * Works in a flat frame centred on the point, with longitude scaled by cos(latitude). It
     * projects the point onto the segment and clamps to its ends, then maps the closest point back
     * to lat/lon and measures it with getDistKm. A zero-length segment gives t = 0, the distance
     * to its first point.
     */
    private double pointToSegmentDistKm(double pLat, double pLon, double x1Lat, double x1Lon, double x2Lat, double x2Lon) {
        double dLat = x2Lat - x1Lat, dLon = x2Lon - x1Lon;
        double cosPLat = Math.cos(Math.toRadians(pLat));
        double vx = (x1Lon - pLon) * cosPLat, vy = x1Lat - pLat;
        double ux = (x2Lon - pLon) * cosPLat - vx, uy = x2Lat - pLat - vy;
        double lenSq = ux * ux + uy * uy;
        double t = lenSq > 0 ? Math.max(0, Math.min(1, (-vx * ux - vy * uy) / lenSq)) : 0;
        return getDistKm(pLat, pLon, x1Lat + t * dLat, x1Lon + t * dLon);
    }

    /**
     * Intersects a ray from p, pointing opposite to angle, with each polygon edge in a flat frame
     * where x is longitude times cos(latitude). It returns the nearest hit in km, or null when no
     * edge is crossed.
     */
    private Double getRayIntersection(double[] p, double angle, List<double[]> poly) {
        double latRad = Math.toRadians(p[0]);
        double cosPLat = Math.cos(latRad);
        // Adding 180 reverses the heading; sin gives the eastward part and cos the northward part,
        // already in the frame's units, since its x is scaled to match y.
        double dx = Math.sin(Math.toRadians(angle + 180)), dy = Math.cos(Math.toRadians(angle + 180));
        double px = p[1] * cosPLat, py = p[0]; Double minDist = null;
        for (int i = 0; i < poly.size(); i++) {
            double[] v1 = poly.get(i), v2 = poly.get((i + 1) % poly.size());
            double v1x = v1[1] * cosPLat, v1y = v1[0], v2x = v2[1] * cosPLat, v2y = v2[0];
            double sx = v1x - v2x, sy = v1y - v2y, det = sx * dy - sy * dx;
            // Edges parallel to the ray have no single crossing point and are skipped.
            if (Math.abs(det) < 1e-12) continue;
            double u = ((v1x - px) * dy - (v1y - py) * dx) / det;
            double t = -(sx * (py - v1y) - sy * (px - v1x)) / det;
            // u in [0, 1] keeps the crossing on the edge, and t > 0 keeps it ahead of p, so an
            // edge passing exactly through p does not count.
            if (u >= 0 && u <= 1 && t > 0) {
                // The hit point is converted back to lat/lon by dividing out the longitude scaling
                // before the distance is measured.
                double d = getDistKm(p[0], p[1], py + t * dy, (px + t * dx) / cosPLat);
                if (minDist == null || d < minDist) minDist = d;
            }
        }
        return minDist;
    }
}

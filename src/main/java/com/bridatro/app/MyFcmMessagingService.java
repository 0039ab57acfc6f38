/*
 * Turns Firebase Cloud Messaging traffic into rain-alert notifications and reports token changes
 * to the backend. Notification payloads are shown as sent. Data payloads are dropped when expired
 * or not marked data_only, get their minute counts refreshed through AlertPayload, and are then
 * shown either directly or only when the device's last known location is within ALERT_RADIUS_KM of
 * the storm. The token is kept under fcm_token in radar_prefs, shared with BootReceiver, which is
 * how the previous token is known. Every alert opens MainActivity at a URL passed through
 * AlertPayload.url.
 */
package com.bridatro.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class MyFcmMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFcmMessagingService";
    private static final String CHANNEL_ID = "rain_alert_channel";
    private static final String PREFS_NAME = "radar_prefs";
    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String API_BASE_URL = AlertPayload.BASE;
    /**
     * The limit is inclusive: a storm exactly 60.0 km away still notifies.
     */
    private static final double ALERT_RADIUS_KM = 60.0;  // Radius to check

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // A partial wake lock keeps the CPU running while the message is handled. The 30 s timeout
        // caps it, and the finally block releases it earlier on every exit path.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "radarapp:fcm_wakelock"
        );
        wakeLock.acquire(30000);  // Hold for up to 30 seconds

        try {
            // A notification block takes priority. Its title and body are shown unchanged with the
            // root link, and data in the same message is never read.
            if (remoteMessage.getNotification() != null) {
                String title = remoteMessage.getNotification().getTitle();
                String body = remoteMessage.getNotification().getBody();
                Log.d(TAG, "Message Notification Title: " + title);
                Log.d(TAG, "Message Notification Body: " + body);
                sendNotification(title, body);
                return;
            }

            if (remoteMessage.getData().size() > 0) {
                Map<String, String> data = remoteMessage.getData();
                // Expired payloads are dropped silently, and so is any payload whose fcm_type is
                // not exactly data_only, including one where the key is missing.
                if (AlertPayload.expired(data, System.currentTimeMillis())) return;
                if (!"data_only".equals(data.get("fcm_type"))) return;
                String title = data.get("title");
                String body = data.get("body");
                // The defaults replace only missing keys; an empty string is kept.
                if (title == null) title = "🌧️ Rain Alert";
                if (body == null) body = "ตรวจพบฝนตกในพื้นที่ใกล้เคียง";
                // The body is rewritten before branching, so every path, the distance-suffixed one
                // included, shows refreshed minute counts.
                body = AlertPayload.body(data, body, System.currentTimeMillis());

                // The server already evaluated the point; show the push
                // without a device distance check.
                if ("server_point".equals(data.get("evaluation_scope"))) {
                    // Only this path passes the payload's url and tag. The other paths use the
                    // root link and a time-based notification ID.
                    sendNotification(title, body, data.get("url"), data.get("tag"));
                    return;
                }
                String stormLatStr = data.get("storm_lat");
                String stormLonStr = data.get("storm_lon");

                // Missing or unparseable coordinates fall back to showing the alert, so a
                // malformed payload never suppresses it.
                if (stormLatStr != null && stormLonStr != null) {
                    try {
                        double stormLat = Double.parseDouble(stormLatStr);
                        double stormLon = Double.parseDouble(stormLonStr);
                        checkLocationAndNotify(title, body, stormLat, stormLon);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Invalid storm coordinates in payload", e);
                        sendNotification(title, body);  // Show anyway
                    }
                } else {
                    sendNotification(title, body);  // No coordinates → show anyway
                }
            }
        } finally {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * The token is stored at once, and sendRegistrationToServer stores it again after its request,
     * so the new token is saved locally even if the request fails.
     */
    @Override
    public void onNewToken(String token) {
        // Get the old token before overwriting
        String oldToken = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getString(KEY_FCM_TOKEN, null);

        // Store the new token
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putString(KEY_FCM_TOKEN, token)
                .apply();

        // Re-register with the backend
        sendRegistrationToServer(token, oldToken);
    }

    /**
     * Re-register the FCM token with the backend server.
     */
    private void sendRegistrationToServer(String newToken, String oldToken) {
        // Runs on a plain background thread because Tasks.await and the HTTP request both block. A
        // failure at any step is only logged, with no retry.
        new Thread(() -> {
            try {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

                // Get last known location from FusedLocationProvider
                double lat = 0, lon = 0;
                float location_accuracy = 0;
                long location_timestamp = 0;
                boolean has_location = false;

                // Either permission is enough. Without one, or when no location is cached, the
                // request carries only the token fields.
                if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    FusedLocationProviderClient fusedClient =
                        LocationServices.getFusedLocationProviderClient(this);
                    try {
                        // Blocks until the cached-location task completes. A null result means the
                        // provider has no known fix.
                        Location location = Tasks.await(fusedClient.getLastLocation());
                        if (location != null) {
                            lat = location.getLatitude();
                            lon = location.getLongitude();
                            location_accuracy = location.getAccuracy();
                            location_timestamp = location.getTime();
                            has_location = true;
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Could not get location for token re-registration", e);
                    }
                }

                // Send to backend
                URL url = new URL(API_BASE_URL + "/api/subscribe");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Origin", API_BASE_URL);
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                StringBuilder json = new StringBuilder();
                // previous_fcm_token is sent only when an older, different token was stored. A
                // first registration, or the same token again, sends just fcm_token.
                json.append("{\"fcm_token\":\"").append(newToken).append("\"");

                if (oldToken != null && !oldToken.equals(newToken)) {
                    json.append(",\"previous_fcm_token\":\"").append(oldToken).append("\"");
                }

                if (has_location) {
                    json.append(",\"latitude\":").append(lat);
                    json.append(",\"longitude\":").append(lon);
                    json.append(",\"source_type\":\"gps\"");
                    json.append(",\"accuracy_m\":").append(location_accuracy);
                    // The observation time is the fix's epoch milliseconds from Location.getTime,
                    // sent as whole-second UTC.
                    json.append(",\"location_observed_at\":\"")
                        .append(AlertPayload.utc(location_timestamp))
                        .append("\"");
                }

                json.append("}");

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(json.toString().getBytes("UTF-8"));
                }

                // getResponseCode sends the request and waits for the status, which is only
                // logged. Any status, including an error, still leads to the token being stored.
                int responseCode = conn.getResponseCode();
                Log.d(TAG, "Token re-registration response: " + responseCode);
                conn.disconnect();

                // Update stored token
                prefs.edit().putString(KEY_FCM_TOKEN, newToken).apply();

            } catch (Exception e) {
                Log.e(TAG, "Error re-registering FCM token with server", e);
            }
        }).start();
    }

    /**
     * Without either location permission the alert is shown unchanged. Otherwise the cached last
     * location is fetched asynchronously. When it is found, the alert is shown with a distance
     * suffix or dropped by distance. When the lookup fails or nothing is cached, the alert is
     * shown without a suffix.
     */
    private void checkLocationAndNotify(String title, String body, double stormLat, double stormLon) {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Location permissions not granted. Showing notification without distance check.");
            sendNotification(title, body);
            return;
        }

        fusedLocationClient.getLastLocation()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        Location currentLocation = task.getResult();
                        double distance = calculateDistanceInKilometers(
                                currentLocation.getLatitude(),
                                currentLocation.getLongitude(),
                                stormLat, stormLon);

                        Log.d(TAG, "Distance to storm: " + distance + " km");

                        if (distance <= ALERT_RADIUS_KM) {
                            // Formats to one decimal in the default locale; 12.345 km becomes
                            // 12.3.
                            String distanceStr = String.format(" (ห่างจากคุณ %.1f กม.)", distance);
                            sendNotification(title, body + distanceStr);
                        } else {
                            Log.d(TAG, "Storm is too far (" + distance + " km), skipping notification.");
                        }
                    } else {
                        Log.w(TAG, "Failed to get current location. Showing default notification.", task.getException());
                        sendNotification(title, body);
                    }
                });
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km, in kilometres. Two points one
     * degree of latitude apart on the same meridian give about 111.2 km.
     */
    private double calculateDistanceInKilometers(double lat1, double lon1, double lat2, double lon2) {
        double R = 6371.0;

        double lat1Rad = Math.toRadians(lat1);
        double lon1Rad = Math.toRadians(lon1);
        double lat2Rad = Math.toRadians(lat2);
        double lon2Rad = Math.toRadians(lon2);

        double dLat = lat2Rad - lat1Rad;
        double dLon = lon2Rad - lon1Rad;

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(lat1Rad) * Math.cos(lat2Rad) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);

        // The atan2 form gives the central angle without the rounding trouble that asin would have
        // near antipodal points.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return R * c;
    }

    private void sendNotification(String title, String messageBody) {
        // The default target "/" resolves to the site root, and no tag means a time-based ID.
        sendNotification(title, messageBody, "/", null);
    }

    private void sendNotification(String title, String messageBody, String targetUrl, String pushTag) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // If the user has turned off notifications for the app, this returns before anything is
        // built or logged.
        if (!manager.areNotificationsEnabled()) return;
        Intent resultIntent = new Intent(this, MainActivity.class);
        // The link goes through AlertPayload.url, so a missing or rejected payload URL opens the
        // site root.
        resultIntent.setData(Uri.parse(AlertPayload.url(targetUrl)));
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A time-derived request code keeps PendingIntents distinct, so FLAG_UPDATE_CURRENT does
        // not overwrite the data URI of an earlier alert's intent. Android 12 and later require an
        // explicit mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                (int) (System.currentTimeMillis() % Integer.MAX_VALUE),
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_rain)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVibrate(new long[]{0, 300, 200, 300})
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setCategory(NotificationCompat.CATEGORY_ALARM);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8.0. The channel is created once, and its importance,
        // vibration and light settings cannot be changed by code after creation.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "Rain Alert Channel",
                        NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{0, 300, 200, 300});
                channel.enableLights(true);
                channel.setLightColor(0xFF2196F3);
                channel.setLockscreenVisibility(
                        NotificationCompat.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }
        }

        // With a tag, the ID is the tag's hashCode, so a later push with the same tag replaces the
        // earlier notification. Without a tag, a time-based ID keeps each alert separate.
        int notificationId = pushTag != null
            ? pushTag.hashCode()
            : (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        notificationManager.notify(notificationId, notificationBuilder.build());
        Log.d(TAG, "Notification shown: " + title + " | " + messageBody + " (ID: " + notificationId + ")");
    }
}

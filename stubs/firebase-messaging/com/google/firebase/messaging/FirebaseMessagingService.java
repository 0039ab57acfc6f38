/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, whose push servers can't be
 * reached from here. It is the Service that the push service would call: onMessageReceived for
 * each message and onNewToken when the registration token changes.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

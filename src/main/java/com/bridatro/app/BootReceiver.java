/*
 * On boot completion, asks Firebase Messaging for the current registration token and saves it
 * under fcm_token in radar_prefs. The messaging service reads that same key to find the previous
 * token when a new one arrives. All other broadcast actions are ignored.
 */
package com.bridatro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "BootReceiver";
    private static final String PREFS_NAME = "radar_prefs";
    private static final String KEY_FCM_TOKEN = "fcm_token";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.d(TAG, "Device boot completed. Refreshing FCM token...");

            // The callback runs after onReceive has returned, using the captured context. A
            // failure is only logged, and the stored token stays as it was.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            String token = task.getResult();
                            Log.d(TAG, "FCM Token refreshed after boot");

                            // Store the refreshed token in preferences
                            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                                    .edit()
                                    .putString(KEY_FCM_TOKEN, token)
                                    .apply();
                        } else {
                            Log.w(TAG, "Failed to refresh FCM token after boot", task.getException());
                        }
                    });
        }
    }
}

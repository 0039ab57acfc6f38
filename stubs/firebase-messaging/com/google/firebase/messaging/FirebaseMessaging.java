/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, whose push servers can't be reached
 * from here. It hands out this install's registration token, which it makes itself once: a random
 * value, as the push service would issue.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}

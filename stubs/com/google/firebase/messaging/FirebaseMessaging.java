// Stand-in for Firebase Cloud Messaging, part of the Google Play services stand-in (the host is absent here): the
// registration token is made once, on first request, and kept for the life of the process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return new Task<>(token, null);
    }
}

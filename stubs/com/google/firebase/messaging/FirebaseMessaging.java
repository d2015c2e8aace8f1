// Stand-in for Firebase Messaging: getToken() completes at once with a token made on the device (a UUID), kept for the process and in SharedPreferences "firebase_messaging".
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.SharedPreferences;

import java.util.UUID;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            if (token == null) {
                Application app = ActivityThread.currentApplication();
                SharedPreferences prefs = app == null ? null : app.getSharedPreferences("firebase_messaging", 0);
                token = prefs == null ? null : prefs.getString("token", null);
                if (token == null) {
                    token = UUID.randomUUID().toString();
                    if (prefs != null) {
                        prefs.edit().putString("token", token).apply();
                    }
                }
            }
            return new Task<>(token, null);
        }
    }
}

/*
 * Stand-in for Firebase's FirebaseInstanceId (Firebase is not served here). The id and the push
 * token are made on the device (random UUIDs) and kept in its own preferences, so they stay the
 * same across starts until the app data is cleared.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "firebase_instance_id_standin";
    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != context) {
            instance = new FirebaseInstanceId(context);
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String id = stored("id");
        final String token = stored("token");
        return Task.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }

    private synchronized String stored(String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String value = prefs.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            prefs.edit().putString(key, value).commit();
        }
        return value;
    }
}

/*
 * Stand-in for Firebase's FirebaseMessagingService (Firebase is not served here). Like the real
 * one it is a Service that the platform starts with an Intent: action
 * "com.google.firebase.messaging.NEW_TOKEN" with extra "token" calls onNewToken, any other
 * Intent (e.g. "com.google.firebase.MESSAGING_EVENT") is a message whose extras are handed to
 * onMessageReceived. Both run on a background thread, as with the real service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FirebaseMessagingService extends Service {

    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(() -> {
            if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra(EXTRA_TOKEN));
            } else if (intent != null) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}

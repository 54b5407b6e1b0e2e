/*
 * Stand-in for Firebase's RemoteMessage (Firebase is not served here): a message as the platform
 * hands it over, an extras Bundle. getData() holds the string extras that are not FCM's own keys.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    @Override
    public String toString() {
        return "RemoteMessage" + getData();
    }
}

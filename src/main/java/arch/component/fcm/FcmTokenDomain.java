/*
 * Keeps the current push token both in memory and in Prefs under "fcm.token", and fans incoming
 * message data out to registered listeners. loadToken seeds the in-memory token from Prefs.
 * setToken, called by the messaging service and the token loader, overwrites both copies and
 * reports a real change to the single change listener. Message listeners accumulate; this class
 * never removes them.
 */
package arch.component.fcm;

import android.app.Application;
import android.content.Context;

import app.log.Logger;
import app.prefs.Prefs;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class FcmTokenDomain {

    /**
     * Kept in registration order; a listener added twice is called twice.
     */
    private List<FcmMessageListener> messageListeners = new ArrayList<>();
    private FcmTokenChangeListener tokenChangeListener;
    private String token;

    void addMessageListener(FcmMessageListener listener) {
        if (listener != null) {
            messageListeners.add(listener);
        }
    }

    void setTokenChangeListener(FcmTokenChangeListener listener) {
        this.tokenChangeListener = listener;
    }

    String getToken() {
        return token;
    }

    void handleRemoteMessage(RemoteMessage message) {
        Logger.debug("{FcmTokenDomain} handleRemoteMessage RemoteMessage" + message);
        // Messages whose data map is empty reach no listener, and every listener receives the same
        // map.
        if (!messageListeners.isEmpty()) {
            Map<String, String> data = message.getData();
            if (data.size() > 0) {
                for (FcmMessageListener listener : messageListeners) {
                    listener.onMessage(data);
                }
            }
        }
    }

    void loadToken(Application app) {
        token = Prefs.create(app).getString("fcm.token");
        Logger.log("{FcmComponent:FcmTokenDomain} load token: " + token);
    }

    void setToken(Context context, String newToken) {
        Logger.debug("{FcmTokenDomain} FcmComponent setToken: " + newToken);
        String oldToken = token;
        token = newToken;
        Prefs.create(context).putString("fcm.token", token);
        // No callback for the first token or an unchanged one. It fires after the update, so a
        // registration it starts loads the new token.
        if (oldToken != null && !oldToken.equals(newToken)) {
            // Without a change listener the new token is still stored, but the change goes
            // unreported; for example, "a" replaced by "b" calls onTokenChanged(context, "a",
            // "b").
            if (tokenChangeListener != null) {
                Logger.debug("{FcmTokenDomain} FcmComponent token has changed from " + oldToken + " to " + newToken);
                tokenChangeListener.onTokenChanged(context, oldToken, newToken);
            }
        }
    }
}

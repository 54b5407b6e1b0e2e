/*
 * Forwards Firebase messaging callbacks to the shared token domain: messages are dispatched on the
 * main thread, and new tokens are stored and compared at once.
 */
package arch.component.fcm;

import android.os.Handler;

import app.log.Logger;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FcmMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        Logger.debug("{FcmMessagingService} FCMComponent onMessageReceived: " + message);
        // Posting to the main looper makes every message listener run on the main thread.
        new Handler(getMainLooper()).post(() -> FcmServices.getTokenDomain().handleRemoteMessage(message));
    }

    @Override
    public void onNewToken(String token) {
        Logger.debug("{FcmMessagingService} FCMComponent onNewToken: " + token);
        FcmServices.getTokenDomain().setToken(getBaseContext(), token);
    }
}

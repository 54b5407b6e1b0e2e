package arch.component.fcm;

import android.app.Application;

/**
 * FCM token component
 */
public class FcmComponent {

    /**
     * Loads the stored token and registers the token change and message listeners.
     */
    public static void initialize(Application app, FcmTokenChangeListener tokenListener, FcmMessageListener messageListener) {
        // Load the stored token first, or the first setToken cannot detect a change.
        FcmServices.getTokenDomain().loadToken(app);
        FcmServices.getTokenDomain().setTokenChangeListener(tokenListener);
        // Appends, so repeated calls register the same listener more than once.
        FcmServices.getTokenDomain().addMessageListener(messageListener);
    }

    /**
     * Returns FCM token loader service.
     */
    public static FcmTokenLoader getFcmTokenLoader() {
        return FcmServices.getFcmTokenLoader();
    }
}

/*
 * Public entry point that forwards each call to the package-private FcmModuleHandler. initialize
 * must run first, because it sets up the prefs store and notification center that the other calls
 * use. register and unregister pass the application context.
 */
package onsite.module.fcm;

import android.app.Application;

import arch.component.fcm.FcmMessageListener;

import java.util.Map;

public class FcmFacade {
    public static void initialize(Application application, FcmMessageListener listener) {
        FcmModuleHandler.initialize(application, listener);
    }

    public static void register(Application application, Long agencyId, Long configId,
                                String registrationToken) {
        FcmModuleHandler.register(application.getApplicationContext(), agencyId, configId, registrationToken);
    }

    public static void handleNotification(Map<String, String> payload) {
        FcmModuleHandler.handleNotification(payload);
    }

    public static void unregister(Application application, String registrationToken) {
        FcmModuleHandler.unregister(application.getApplicationContext(), registrationToken);
    }
}

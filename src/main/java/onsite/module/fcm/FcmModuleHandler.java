/*
 * Coordinates the module. initialize connects FcmComponent to the shared token change listener and
 * the app's message listener, then fills the service locator. register copies the ids and
 * registration token into that listener so a later token change can re-register, then hands the
 * work to a new TokenRegistry. unregister uses the last successful ids from FailedTokenStore and
 * does nothing when there are none; incoming payloads are shown by the shared NotificationCenter.
 */
package onsite.module.fcm;

import android.app.Application;
import android.content.Context;

import app.log.Logger;
import arch.component.fcm.FcmComponent;
import arch.component.fcm.FcmMessageListener;

import java.util.Map;

class FcmModuleHandler {
    static void initialize(Application application, FcmMessageListener listener) {
        FcmComponent.initialize(application, FcmServiceLocator.getTokenChangeListener(), listener);
        // The store and notification center stay null until this line runs, so register,
        // unregister and handleNotification rely on initialize having been called.
        FcmServiceLocator.init(application);
    }

    static void register(Context context, final Long agencyId, final Long configId, String registrationToken) {
        // This callback only logs the result; callers that need the outcome use
        // registerWithCallback.
        final TokenRegistry.RegisterCallback callback = success -> {
            Logger.debug("{FcmModule::FcmModuleHandler} callback of register(" +
                    agencyId + ", " + configId + ")" + ": " + success);
        };
        registerWithCallback(context, agencyId, configId, registrationToken, callback);
    }

    static void registerWithCallback(Context context, final Long agencyId, final Long configId,
                                     String registrationToken, TokenRegistry.RegisterCallback callback) {
        // The listener is updated before the attempt, so a later token change can retry with these
        // values even if this registration fails.
        FcmServiceLocator.setRegistration(agencyId, configId, registrationToken);
        TokenRegistry registry = FcmServiceLocator.createTokenRegistry();
        registry.register(context, agencyId, configId, registrationToken, callback);
    }

    static void handleNotification(Map<String, String> payload) {
        NotificationCenter center = FcmServiceLocator.getNotificationCenter();
        center.showNotification(payload);
    }

    static void unregister(Context context, String registrationToken) {
        FailedTokenStore store = FcmServiceLocator.createFailedTokenStore();
        Long[] successTokenInfo = store.getSuccessInfo();
        if (successTokenInfo != null) {
            // getSuccessInfo returns an array only when both ids are positive, so unboxing here
            // cannot meet a null.
            final long agencyId = successTokenInfo[0];
            final long configId = successTokenInfo[1];
            TokenRegistry registry = FcmServiceLocator.createTokenRegistry();
            registry.unregister(context, agencyId, configId, registrationToken, success ->
                    Logger.debug("{FcmModule::FcmModuleHandler} callback of onUnregisterCallback(" +
                            agencyId + ", " + configId + ")" + ": " + success));
        } else {
            Logger.debug("{FcmModule::FcmModuleHandler} skip unregister since no successTokenInfo.");
        }
    }
}

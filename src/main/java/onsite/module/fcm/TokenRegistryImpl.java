/*
 * Implements TokenRegistry in two steps: it first loads the current FCM token from FcmComponent's
 * loader, then calls the RemoteTokenService. register first checks FailedTokenStore and, if this
 * agency and config already succeeded, reports true with no remote call. unregister always loads
 * the token and goes remote under a fixed tag. If the loaded FCM token is null, either call ends
 * with a false result and no remote request.
 */
package onsite.module.fcm;

import android.content.Context;

import app.log.Logger;
import arch.component.fcm.FcmComponent;

class TokenRegistryImpl implements TokenRegistry {
    private final RemoteTokenService remoteService;
    private final FailedTokenStore tokenStore;

    TokenRegistryImpl(RemoteTokenService remoteService, FailedTokenStore tokenStore) {
        this.remoteService = remoteService;
        this.tokenStore = tokenStore;
    }

    private void registerRemote(final RegisterCallback callback, long agencyId,
                                long configId, String registrationToken, String fcmToken) {
        // Without an FCM token the server cannot be told anything, so the caller gets false at
        // once.
        if (fcmToken == null) {
            Logger.releaseError("{FcmModule::TokenRegistryImpl} register without token");
            callback.onResult(false);
        } else {
            Logger.debug("{FcmModule::TokenRegistryImpl} register token in remote service");
            remoteService.register(fcmToken, agencyId, configId, registrationToken, callback);
        }
    }

    /**
     * Same null-token guard as registerRemote, with the tag passed through to the remote call.
     */
    private void unregisterRemote(final UnregisterCallback callback, String tag, long agencyId,
                                  long configId, String registrationToken, String fcmToken) {
        if (fcmToken == null) {
            Logger.releaseError("{FcmModule::TokenRegistryImpl} unregister without token.");
            callback.onResult(false);
        } else {
            Logger.debug("{FcmModule::TokenRegistryImpl} unregister token in remote service");
            remoteService.unregister(tag, fcmToken, agencyId, configId, registrationToken, callback);
        }
    }

    // Skips the remote call when this agency and config are already registered.
    private void registerToken(Context context, final long agencyId, final long configId,
                               final String registrationToken, final RegisterCallback callback) {
        // For example, after saveSuccessToken(7,3) with no later success for agency 7,
        // register(7,3) reports true and makes no remote call.
        if (tokenStore.hasFailedToken(agencyId, configId)) {
            Logger.debug("{FcmModule::TokenRegistryImpl} token has registered, skip register remotely.");
            callback.onResult(true);
            return;
        }

        // The loader runs the lambda once a token is available, and the token may be null, which
        // registerRemote handles.
        FcmComponent.getFcmTokenLoader().loadToken(context,
                fcmToken -> registerRemote(callback, agencyId, configId, registrationToken, fcmToken));
    }

    private void unregisterToken(Context context, final String tag, final long agencyId, final long configId,
                                 final String registrationToken, final UnregisterCallback callback) {
        FcmComponent.getFcmTokenLoader().loadToken(context, fcmToken ->
                unregisterRemote(callback, tag, agencyId, configId, registrationToken, fcmToken));
    }

    @Override
    public void unregister(Context context, long agencyId, long configId, String token,
                           UnregisterCallback callback) {
        // Every unregistration sends this fixed tag to the remote service.
        unregisterToken(context, "OnSiteNotificationMessageVersion",
                agencyId, configId, token, callback);
    }

    @Override
    public void register(Context context, long agencyId, long configId, String token,
                         RegisterCallback callback) {
        registerToken(context, agencyId, configId, token, callback);
    }
}

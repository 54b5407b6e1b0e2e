/*
 * Server-side register and unregister of an FCM token with agency and config ids; each call
 * reports its result through a TokenRegistry callback.
 */
package onsite.module.fcm;

interface RemoteTokenService {
    void unregister(String tag, String fcmToken, long agencyId, long configId,
                    String registrationToken, TokenRegistry.UnregisterCallback callback);

    void register(String fcmToken, long agencyId, long configId,
                  String registrationToken, TokenRegistry.RegisterCallback callback);
}

package onsite.module.fcm;

import android.content.Context;

import app.log.Logger;
import arch.component.fcm.FcmTokenChangeListener;

/**
 * Remembers the last registration so a token refresh can repeat it. The values come from
 * FcmServiceLocator.setRegistration.
 */
class TokenChangeListener implements FcmTokenChangeListener {
    private String registrationToken;
    private long agencyId;
    private long configId;

    /*
     * When the token changes, re-register with the new token.
     */
    @Override
    public void onTokenChanged(Context context, String oldToken, String newToken) {
        Logger.debug("{TokenChangeRegistry} onFcmToken changed from " + oldToken + " to " + newToken);

        // Zero ids or a null token mean register has not run yet in this process.
        if (0 == this.agencyId || 0 == this.configId || registrationToken == null){
            // no register info yet
            return;
        }

        // After the clear, register finds no success record and sends the new token to the server.
        FailedTokenStore store = FcmServiceLocator.createFailedTokenStore();
        if (store.hasFailedToken(this.agencyId, this.configId)) {
            // the success record would make the new token skip registering

            // clear the success tag
            store.clearSuccessToken(this.agencyId, this.configId);
        }

        // Register with new token
        FcmModuleHandler.register(context, agencyId, configId, registrationToken);
    }

    void setAgencyId(long agencyId) { this.agencyId = agencyId; }
    void setConfigId(long configId) { this.configId = configId; }
    void setRegistrationToken(String registrationToken) { this.registrationToken = registrationToken; }
}

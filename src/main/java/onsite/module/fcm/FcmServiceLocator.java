/*
 * Holds the module's static state and builds its collaborators. Each create call returns a new
 * FailedTokenStore or TokenRegistryImpl over the one shared PrefsStore. The token change listener
 * is a single, lazily created instance. init must run before any use of the store or notification
 * center, which stay null until then.
 */
package onsite.module.fcm;

import android.app.Application;

import app.prefs.Prefs;
import app.prefs.PrefsStore;

class FcmServiceLocator {
    private static PrefsStore store;
    private static NotificationCenter notificationCenter;

    static FailedTokenStore createFailedTokenStore() {
        return new FailedTokenStore(FcmServiceLocator.getStore());
    }

    static TokenRegistry createTokenRegistry() {
        RemoteTokenService remoteService = createRemoteTokenService();
        FailedTokenStore tokenStore = createFailedTokenStore();
        return new TokenRegistryImpl(remoteService, tokenStore);
    }

    static RemoteTokenService createRemoteTokenService() {
        return new TokenRemoteRegistry();
    }

    /**
     * Returns null before init has run.
     */
    static PrefsStore getStore() {
        return FcmServiceLocator.store;
    }

    static TokenChangeListener getTokenChangeListener() {
        return ListenerHolder.instance;
    }

    static NotificationCenter getNotificationCenter() {
        return FcmServiceLocator.notificationCenter;
    }

    static void init(Application application) {
        FcmServiceLocator.store = Prefs.create(application.getBaseContext());
        FcmServiceLocator.notificationCenter = new NotificationCenter(application);
    }

    /**
     * Writes into the shared listener, so the most recent register call decides what a token
     * change re-registers.
     */
    static void setRegistration(long agencyId, long configId, String registrationToken) {
        TokenChangeListener listener = FcmServiceLocator.getTokenChangeListener();
        listener.setAgencyId(agencyId);
        listener.setConfigId(configId);
        listener.setRegistrationToken(registrationToken);
    }

    /**
     * The interface constant is created when the holder is first used, giving one listener shared
     * by every caller without needing init.
     */
    private interface ListenerHolder {
        TokenChangeListener instance = new TokenChangeListener();
    }
}

/*
 * Contract for registering and unregistering a registration token for an agency and config. Both
 * calls are asynchronous and report success or failure through callbacks with one method each, so
 * callers can pass lambdas.
 */
package onsite.module.fcm;

import android.content.Context;

public interface TokenRegistry {
    interface UnregisterCallback {
        void onResult(boolean result);
    }

    interface RegisterCallback {
        void onResult(boolean result);
    }

    void unregister(Context context, long agencyId, long configId, String token,
                    UnregisterCallback callback);

    void register(Context context, long agencyId, long configId, String token,
                  RegisterCallback callback);
}

/*
 * Answers token requests from the in-memory token when one is present. Otherwise it asks Firebase
 * Instance ID for a token, stores the result through the shared domain, and passes it to the
 * callback, or passes null on failure.
 */
package arch.component.fcm;

import android.content.Context;

import app.log.Logger;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.iid.FirebaseInstanceId;

class FcmTokenLoaderImpl implements FcmTokenLoader {

    @Override
    public void loadToken(final Context context, final TokenCallback callback) {
        Logger.debug("{FcmTokenLoaderImpl} FcmComponent loadFcmToken...");
        String token = FcmServices.getTokenDomain().getToken();
        // A cached token answers synchronously, before loadToken returns.
        if (token != null) {
            callback.onResult(token);
            return;
        }
        // Without an executor, this listener runs on the main thread.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                String token1 = task.getResult().getToken();
                Logger.debug("{FcmTokenLoaderImpl} FcmComponent get instance id onSuccess: " + token1);
                // Storing first makes later calls hit the cache above; since the token was null,
                // no change callback normally fires.
                FcmServices.getTokenDomain().setToken(context, token1);
                callback.onResult(token1);
            } else {
                Logger.releaseError("{FcmTokenLoaderImpl} FcmComponent getToken failed");
                callback.onResult(null);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Only logs: the complete listener above has already answered the callback.
                Logger.releaseError("{FcmTokenLoaderImpl} FcmComponent getToken failed", e);
            }
        });
    }
}

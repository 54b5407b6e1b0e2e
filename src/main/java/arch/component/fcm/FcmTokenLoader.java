/*
 * Supplies the push token through a callback instead of a return value.
 */
package arch.component.fcm;

import android.content.Context;

public interface FcmTokenLoader {
    interface TokenCallback {
        void onResult(String token);
    }

    void loadToken(Context context, TokenCallback callback);
}

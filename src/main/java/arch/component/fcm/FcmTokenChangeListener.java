/*
 * Notified with both tokens when a previously known token is replaced.
 */
package arch.component.fcm;

import android.content.Context;

public interface FcmTokenChangeListener {
    void onTokenChanged(Context context, String oldToken, String newToken);
}

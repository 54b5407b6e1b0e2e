/*
 * Picks SharedPrefsStore as the PrefsStore implementation, building a new one per call.
 */
package app.prefs;

import android.content.Context;

class PrefsFactory {
    static PrefsStore create(Context context) {
        return new SharedPrefsStore(context);
    }
}

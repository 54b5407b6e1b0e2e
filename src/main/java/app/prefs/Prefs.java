/*
 * Public entry that returns a PrefsStore backed by the default SharedPreferences.
 */
package app.prefs;

import android.content.Context;

public class Prefs {
    public static PrefsStore create(Context context) {
        return PrefsFactory.create(context);
    }
}

/*
 * Sends warnings and more severe messages to logcat. Messages of 4000 characters or more are split
 * into pieces, so no single logcat entry exceeds that length.
 */
package app.log;

import android.util.Log;

class LogcatTree extends timber.log.Timber.Tree {

    @Override
    protected void log(int priority, String tag, String message, Throwable throwable) {
        // Drops VERBOSE, DEBUG and INFO entirely.
        if (priority < Log.WARN) {
            return;
        }

        if (message.length() < 4000) {
            if (priority == Log.ASSERT) {
                Log.wtf(tag, message);
            } else {
                Log.println(priority, tag, message);
            }
            return;
        }
        // A 9000-character message with no newline is sent as three parts: 0–4000, 4000–8000 and
        // 8000–9000. A newline at position 100 ends the first part there, and the loop's i++ skips
        // the newline itself.
        for (int i = 0, length = message.length(); i < length; i++) {
            int newline = message.indexOf('\n', i);
            newline = newline != -1 ? newline : length;
            do {
                int end = Math.min(newline, i + 4000);
                String part = message.substring(i, end);
                if (priority == Log.ASSERT) {
                    Log.wtf(tag, part);
                } else {
                    Log.println(priority, tag, part);
                }
                i = end;
            } while (i < newline);
        }
    }
}

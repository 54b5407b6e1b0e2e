/*
 * Holds the screen-on window flag for as long as calls to onActivity keep coming. A single delayed
 * runnable on the main looper clears that flag once the five minutes are up.
 */
package com.pelvivio.aps.onsite.zxing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

/**
 * Keeps the screen on while scanning, and lets it turn off again when nothing has been scanned
 * for five minutes.
 */
public final class InactivityTimer {

    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    public InactivityTimer(Activity activity) {
        this.activity = activity;
    }

    public void onActivity() {
        // Removing the pending timeout before posting it again keeps one timeout at most, so each
        // call restarts the full five minutes.
        handler.removeCallbacks(timeout);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler.postDelayed(timeout, INACTIVITY_DELAY_MS);
    }

    /**
     * Only cancels the timeout. Whatever screen-on flag is set stays set.
     */
    public void pause() {
        handler.removeCallbacks(timeout);
    }

    public void resume() {
        onActivity();
    }

    public void shutdown() {
        handler.removeCallbacks(timeout);
    }
}

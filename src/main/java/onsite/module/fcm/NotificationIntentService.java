/*
 * Handles taps on notifications through the PendingIntent that NotificationCenter builds. It
 * launches the app with the fixed package name unless that app's process is already in the
 * foreground. onHandleIntent acts only on intents whose action equals the action string resource.
 */
package onsite.module.fcm;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Intent;

import app.log.Logger;

import java.util.List;

public class NotificationIntentService extends IntentService {
    public NotificationIntentService() {
        super("NotificationIntentService");
    }

    /**
     * Scans the running processes for one with the fixed package name at foreground importance; a
     * missing service or process list counts as not in the foreground.
     */
    private boolean isOnsiteAppForeground() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (manager == null) return false;

        List<ActivityManager.RunningAppProcessInfo> processInfoList = manager.getRunningAppProcesses();
        if (processInfoList == null) return false;

        for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    processInfo.processName.equals("com.pelvivio.aps.onsite")) {
                return true;
            }
        }
        return false;
    }

    private void openOnsiteApp() {
        if (isOnsiteAppForeground()) {
            Logger.debug("{FcmModule::NotificationIntentService} do nothing since onsite-app in foreground");
            return;
        }

        // The launch intent is null when that package has no launchable activity, and then nothing
        // starts.
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.pelvivio.aps.onsite");
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug("{FcmModule::NotificationIntentService} onHandleIntent");
        if (intent != null) {
            final String action = intent.getAction();
            // A null action fails this equals check, so such intents are ignored.
            if (getString(NotificationResIds.actionRes).equals(action)) {
                openOnsiteApp();
            }
        }
    }
}

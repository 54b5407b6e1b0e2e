/*
 * Turns each FCM payload into a system notification. showNotification takes the title and body,
 * and postNotification makes sure the channel exists. It then posts a big-text notification whose
 * tap starts NotificationIntentService, followed by a group summary. Every notification shares one
 * tag and one group key, so the platform bundles them under the summary at id 1. The instance
 * keeps a rotating id, so a new post replaces the oldest one once the ids wrap around.
 */
package onsite.module.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.log.Logger;

import java.util.Map;

class NotificationCenter {
    private Context context;
    private boolean groupSummaryShown = false;
    private int notificationId = 2;

    NotificationCenter(Context context) {
        this.context = context;
    }

    /**
     * Common base for the entry and summary builders: small icon, sound, group key, category and
     * auto-cancel on tap.
     */
    private NotificationCompat.Builder createBuilder(String channelId, String title, String content) {
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(NotificationColor.accentColor);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setChannelId(channelId);
        builder.setSound(alarmSound);
        builder.setGroup("silence.messages.group");
        builder.setCategory("event");
        builder.setAutoCancel(true);
        // Below Android 8 there are no channels, so this priority sets how intrusive the
        // notification is; from 8 on the channel's high importance does that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }
        return builder;
    }

    /**
     * BigTextStyle shows the whole body when the notification is expanded, and the content intent
     * routes taps to the service.
     */
    private NotificationCompat.Builder createExpandedBuilder(String channelId, String title, String content) {
        PendingIntent contentIntent = createContentIntent();

        NotificationCompat.Builder builder = createBuilder(channelId, title, content);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(content);
        builder.setStyle(bigTextStyle);

        builder.setContentIntent(contentIntent);

        return builder;
    }

    /**
     * Same base settings, marked as the group summary and without a content intent.
     */
    private NotificationCompat.Builder createSummaryBuilder(String channelId, String title, String content) {
        NotificationCompat.Builder builder = createBuilder(channelId, title, content);
        builder.setGroupSummary(true);
        return builder;
    }

    /**
     * The service compares the action with the same string resource, so these two must match.
     */
    private PendingIntent createContentIntent() {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(context.getString(NotificationResIds.actionRes));
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent. The intent carries only the action. From Android 12 the mutability
        // must be stated.
        return PendingIntent.getService(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Runs before every post, because from Android 8 a notification on a channel that does not
     * exist is not shown; the channel id is the group resource string.
     */
    private NotificationManagerCompat createChannel(String groupId) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        String channelName = context.getString(NotificationResIds.channelNameRes);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationChannel channel = new NotificationChannel(
                    groupId, channelName, NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(context.getString(NotificationResIds.descriptionRes));
            channel.setShowBadge(false);
            channel.setSound(alarmSound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        return notificationManager;
    }

    private void postNotification(String channelId, String title, String content) {
        NotificationManagerCompat notificationManager = createChannel(channelId);

        Notification notification = createExpandedBuilder(channelId, title, content).build();
        // The tag and id together identify the notification, so when the id wraps, a new post with
        // the same id replaces the older one.
        notificationManager.notify("group.notification.tag", notificationId, notification);

        if (!groupSummaryShown) {
            Notification summary = createSummaryBuilder(channelId, title, content).build();
            // The summary always uses id 1, so posting it again replaces the previous summary
            // instead of adding another.
            notificationManager.notify("group.notification.tag", 1, summary);
        }

        // ids cycle through 2..100; 1 is the group summary
        notificationId++;
        if (notificationId > 100) {
            notificationId = 2;
        }
    }

    void showNotification(Map<String, String> payload) {
        Logger.debug("{FcmModule::NotificationCenter} showNotification " + payload);

        // Map.get returns null for a missing key, so a payload without "title" or "body" gives a
        // notification with no title or text.
        String channelId = context.getString(NotificationResIds.groupRes);
        String title = payload.get("title");
        String content = payload.get("body");

        postNotification(channelId, title, content);
    }
}

/*
 * Resource ids for the strings used for the notification channel name, the channel and group id,
 * the channel description and the tap action.
 */
package onsite.module.fcm;

public final class NotificationResIds {
    public static final int descriptionRes = 2131624119;
    public static final int groupRes  = 2131624120;
    public static final int channelNameRes = 2131624121;
    public static final int actionRes = 2131624122;
}

/*
 * Holds the resource id that NotificationCenter passes as each notification's small icon.
 */
package onsite.module.fcm;

public final class NotificationColor {
    public static final int accentColor = 2131165355;
}

/*
 * Wraps the default greenrobot EventBus; posting is package-private so only event classes in this
 * package can post, while register and unregister check isRegistered first, making repeated or
 * unmatched calls no-ops.
 */
package com.pelvivio.aps.onsite.datacenter.events;

import org.greenrobot.eventbus.EventBus;

public class DataCenterEventBus {

    static void post(Object event) {
        EventBus.getDefault().post(event);

    }

    static void postSticky(Object event) {
        EventBus.getDefault().postSticky(event);
    }

    public static void register(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }
}

/*
 * Bus event for the outcome of device unregistration; post() means success, post(ApiError) means
 * failure, and isSuccess tells the two apart for subscribers.
 */
package com.pelvivio.aps.onsite.datacenter.events;

import onsite.module.retrofit.error.ApiError;

public class UnregisterDeviceEvent extends DataCenterBaseEvent {

    private UnregisterDeviceEvent(ApiError error) {
        super(error);
    }

    public static void post() {
        DataCenterEventBus.post(new UnregisterDeviceEvent());
    }

    /**
     * Private constructor to ensure that {@link #post()} is used.
     */
    private UnregisterDeviceEvent() {
    }

    public static void post(ApiError error) {
        DataCenterEventBus.post(new UnregisterDeviceEvent(error));
    }
}

/*
 * Bus event for the outcome of device registration: post() reports success with no error,
 * post(ApiError) reports failure, and both go through the shared bus wrapper.
 */
package com.pelvivio.aps.onsite.datacenter.events;

import onsite.module.retrofit.error.ApiError;

public class RegisterDeviceEvent extends DataCenterBaseEvent {

    private RegisterDeviceEvent(ApiError error) {
        super(error);
    }

    public static void post() {
        DataCenterEventBus.post(new RegisterDeviceEvent());
    }

    /**
     * Private constructor to ensure that {@link #post()} is used.
     */
    private RegisterDeviceEvent() {
        super();
    }

    public static void post(ApiError error) {
        DataCenterEventBus.post(new RegisterDeviceEvent(error));
    }
}

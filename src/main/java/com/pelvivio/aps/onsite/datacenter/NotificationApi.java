package com.pelvivio.aps.onsite.datacenter;

import g.a.n_2;

/**
 * Registers or unregisters this device, and an agency, for push notifications by device token.
 */
public interface NotificationApi extends BaseApi {
    n_2<Boolean> registerAgency(String deviceToken, String agencyId);

    n_2<Boolean> registerDevice(String deviceToken, String deviceId, String appVersion);

    n_2<Boolean> unregisterDevice(String deviceToken, String deviceId);


}

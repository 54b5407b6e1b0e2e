/*
 * Declares calls that register a device token with an agency and register or unregister a device,
 * each emitting a Boolean result.
 */
package com.pelvivio.aps.onsite.datacenter;

import io.reactivex.Observable;

public interface NotificationApi extends BaseApi {
    Observable<Boolean> registerAgency(String deviceToken, String agencyId);

    Observable<Boolean> registerDevice(String deviceToken, String deviceId, String appVersion);

    Observable<Boolean> unregisterDevice(String deviceToken, String deviceId);


}

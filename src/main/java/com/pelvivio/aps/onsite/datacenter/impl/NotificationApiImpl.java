/*
 * Registers and unregisters this device and an agency for notifications, mapping each server reply
 * to a Boolean stream that the caller subscribes to.
 */
package com.pelvivio.aps.onsite.datacenter.impl;

import com.pelvivio.aps.onsite.datacenter.NotificationApi;
import com.pelvivio.aps.onsite.datacenter.service.NotificationService;
import com.pelvivio.aps.onsite.datacenter.service.request.RegisterAgencyRequest;
import com.pelvivio.aps.onsite.datacenter.service.request.UnregisterDeviceRequest;
import com.pelvivio.aps.onsite.datacenter.service.response.NotificationRegistrationResult;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import onsite.module.retrofit.RestClient;

public class NotificationApiImpl extends BaseApiImpl implements NotificationApi{

    /**
     * Any status other than active, compared ignoring case, gives false rather than an error; for
     * example ACTIVE gives true and inactive gives false.
     */
    private Observable<Boolean> flatNotificationResult(NotificationRegistrationResult result1) {
        return Observable.create(subscriber -> {
            if(result1.getResultData().getStatus().equalsIgnoreCase("active")) {
                subscriber.onNext(Boolean.TRUE);
            }else{
                subscriber.onNext(Boolean.FALSE);
            }
            subscriber.onComplete();
        });
    }

    @Override
    public Observable<Boolean> registerDevice(final String notificationId, final String raId, final String token) {
        // The token builds the service, while notificationId and raId go with the call.
        NotificationService notificationService = RestClient.createPrimaryService(NotificationService.class, token);
        return notificationService.registerNotification(notificationId,raId).flatMap(this::flatNotificationResult);
    }

    @Override
    public Observable<Boolean> unregisterDevice(final String token, final String raId) {
        // Here the token travels in the request body, and raId both builds the service and goes
        // with the call.
        UnregisterDeviceRequest request = new UnregisterDeviceRequest(token);
        NotificationService notificationService = RestClient.createPrimaryService(NotificationService.class, raId);
        return notificationService.unregisterDevice(request,raId).flatMap(this::flatStandardResponse);
    }

    @Override
    public Observable<Boolean> registerAgency(final String agencyId, final String token) {
        // Long.valueOf runs before any Observable exists, so a non-numeric or null agency ID
        // throws NumberFormatException to the caller right away; for example "1024" becomes 1024L.
        RegisterAgencyRequest request = new RegisterAgencyRequest(Long.valueOf(agencyId));
        NotificationService notificationService = RestClient.createPrimaryService(NotificationService.class, token);
        return notificationService.registerAgency(request,"").flatMap(this::flatStandardResponse);
    }
}

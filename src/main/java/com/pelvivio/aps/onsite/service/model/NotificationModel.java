/*
 * Registers this device for push notifications against one agency and reacts to updates for that
 * agency. registerDevice stores the agency id and, once a push token is known, sends the token to
 * the notification server. A true reply triggers registerAgency, whose reply in turn asks
 * AgencyApi to sync that agency's events. If no token is known yet, the request is parked in
 * waitForToken and setGcmToken replays it when a token arrives. An AgencyReportUpdatedEvent for
 * the stored agency reloads its report and republishes the selected root event's report. Network
 * calls run on the io scheduler and report back on the Android main thread.
 */
package com.pelvivio.aps.onsite.service.model;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.datacenter.AgencyApi;
import com.pelvivio.aps.onsite.datacenter.DataCenter;
import com.pelvivio.aps.onsite.datacenter.NotificationApi;
import com.pelvivio.aps.onsite.datacenter.data.AgencyReport;
import com.pelvivio.aps.onsite.datacenter.data.EventReport;
import com.pelvivio.aps.onsite.datacenter.events.AgencyReportUpdatedEvent;
import com.pelvivio.aps.onsite.datacenter.events.DataCenterEventBus;

import app.log.Logger;

import io.reactivex.internal.observers.BlockingBaseObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import onsite.module.user.UserSession;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import onsite.module.fcm.FcmFacade;

public class NotificationModel {
    /**
     * True when registerDevice ran before a usable token existed; setGcmToken reads it to retry
     * registration with the stored agency id, and a registration that proceeds clears it.
     */
    private boolean waitForToken;

    public interface UnregisterListener {
        void onUnregisteredSuccess();
    }

    private String gcmToken;
    /**
     * Agency that notifications are bound to: sent when registering, synced after agency
     * registration, and compared against incoming AgencyReportUpdatedEvent ids; set by
     * registerDevice or setAgencyId.
     */
    private String notificationAgencyId;

    private AgencyModel getAgencyModel() {
        return OnSiteApplication.getInstance().getModelManager().getAgencyModel();
    }

    private String getCookie() {
        return UserSession.getInstance().getCookie();
    }

    /**
     * Second step of registration, run only after the token registration replied true; on a reply
     * it triggers the event sync for the agency.
     */
    private void registerAgency(final String agencyId) {
        DataCenter.getInstance().getApi(NotificationApi.class)
                .registerAgency(agencyId, getCookie())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BlockingBaseObserver<Boolean>() {

                    @Override
                    public void onError(Throwable e) {
                        Logger.debug(getClass(), "Register agency id to awe server failed: " + e.getMessage());
                    }

                    @Override
                    public void onNext(Boolean completed) {
                        // Reads notificationAgencyId when the reply arrives, not the agencyId
                        // argument, so a setAgencyId call made in the meantime decides which
                        // agency gets synced.
                        DataCenter.getInstance()
                                .getApi(AgencyApi.class)
                                .syncAgencyEvents(notificationAgencyId, getCookie());

                        Logger.info(getClass(), "Register agency id to awe server completed: " + completed);
                    }

                });
    }

    /**
     * Reached only through signOut; removes this object from DataCenterEventBus and passes the
     * current session cookie to FcmFacade for unregistration.
     */
    private void unRegisterDevice() {
        DataCenterEventBus.unregister(this);

        FcmFacade.unregister(OnSiteApplication.getInstance(), UserSession.getInstance().getCookie());
    }

    public String getGcmToken() {
        return gcmToken;
    }

    public void handleAgencyUpdateFromFcm(String agencyId) {
        DataCenter.getInstance().getApi(AgencyApi.class).handleAgencyUpdateFromGcm(agencyId);
    }

    /**
     * The agency id is stored before the token check so a deferred request can be replayed later;
     * for example, registerDevice("42") with no token only sets waitForToken, and a later
     * setGcmToken("abc") calls registerDevice("42") again.
     */
    public void registerDevice(final String agencyId) {
        this.notificationAgencyId = agencyId;

        if (gcmToken == null || gcmToken.isEmpty()) {
            waitForToken = true;
            return;
        }

        waitForToken = false;
        DataCenter.getInstance().getApi(NotificationApi.class)
                .registerDevice(agencyId, gcmToken, getCookie())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BlockingBaseObserver<Boolean>() {
                    @Override
                    public void onError(Throwable e) {
                        Logger.debug(getClass(), "Register token to notification server for GCM failed: " + e.getMessage());
                    }

                    @Override
                    public void onNext(Boolean completed) {
                        Logger.info(getClass(), "Register token to notification server for GCM completed: " + completed);
                        // A false reply is only logged; agency registration and the event sync
                        // happen only after a true reply.
                        if (completed) {
                            registerAgency(agencyId);
                        }
                    }
                });
    }

    /**
     * Runs on the main thread; events for any agency other than notificationAgencyId are ignored,
     * and the matching agency's report is reloaded off the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void rootEventReportUpdated(final AgencyReportUpdatedEvent agencyReportUpdatedEvent) {
        Logger.info(getClass(), "FCM Notification update event received from data center");

        if (agencyReportUpdatedEvent.getAgencyId().equals(notificationAgencyId)) {
            DataCenter.getInstance().getApi(AgencyApi.class)
                    .loadAgencyReport(notificationAgencyId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BlockingBaseObserver<AgencyReport>() {
                        @Override
                        public void onError(Throwable e) {
                            Logger.debug(getClass(), "root event updated from agency notification error: " + e.getMessage());
                        }

                        @Override
                        public void onNext(AgencyReport agencyReport) {
                            // With no selected root event nothing is posted, but the completion is
                            // still logged.
                            if (getAgencyModel().getSelectedRootEvent()!= null) {
                                String sApiId = String.valueOf(getAgencyModel().getSelectedRootEvent().getId());
                                // The report is looked up by the selected root event's numeric id
                                // converted to a decimal string.
                                EventReport rootEventReport = agencyReport.getEventReportById(sApiId);

                                RootEventReportFromAgencyUpdatedEvent event = new RootEventReportFromAgencyUpdatedEvent(rootEventReport);

                                EventBus.getDefault().post(event);
                            }
                            Logger.info(getClass(), "FCM root event updated from agency notification");
                        }
                    });
        }
    }

    public void setAgencyId(String id) {
        this.notificationAgencyId = id;
    }

    public void setGcmToken(String gcmToken) {
        // A change counts only when a previous token and an agency both exist and the new token
        // differs; for example, "abc" replaced by "xyz" with agency "42" set re-registers, while
        // the first token ever set does not.
        boolean tokenChanged = this.gcmToken != null && this.notificationAgencyId != null && !this.gcmToken.equals(gcmToken);
        this.gcmToken = gcmToken;

        // Covers a token rotation and a registration deferred for lack of a token; if the new
        // token is empty, registerDevice parks the request again.
        if (tokenChanged || waitForToken) {
            registerDevice(this.notificationAgencyId);
        }
    }

    /**
     * Registration with the default EventBus is what lets rootEventReportUpdated receive events;
     * signOut removes it.
     */
    public NotificationModel() {
        EventBus.getDefault().register(this);
    }

    /**
     * Stops event delivery first, then unregisters the device, so no agency update is handled
     * after sign-out begins.
     */
    public void signOut() {
        EventBus.getDefault().unregister(this);
        unRegisterDevice();
    }
}

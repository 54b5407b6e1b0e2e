/*
 * Bus event for agency report syncing; AgencyApiImpl posts it with an ApiError for failures during
 * syncing, push handling, saving and clearing, while the no-argument post carries no error.
 */
package com.pelvivio.aps.onsite.datacenter.events;

import onsite.module.retrofit.error.ApiError;

public class SyncAgencyReportEvent extends DataCenterBaseEvent {

    private SyncAgencyReportEvent() {

    }

    /**
     * Private constructor to ensure that {@link #post(ApiError)} is used.
     */
    private SyncAgencyReportEvent(ApiError error) {
        super(error);
    }

    public static void post(ApiError error){
        DataCenterEventBus.post(new SyncAgencyReportEvent(error));
    }

    public static void post(){
        DataCenterEventBus.post(new SyncAgencyReportEvent());
    }
}

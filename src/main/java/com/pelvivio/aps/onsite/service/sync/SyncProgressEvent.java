/*
 * Pairs a progress percentage with the ID of the event it belongs to.
 * RegistrationsCacheDownloadHelper posts it as a sticky event on the default EventBus after each
 * page of registrants is parsed and saved.
 */
package com.pelvivio.aps.onsite.service.sync;

public class SyncProgressEvent {

    int progressInPercentage = 0;
    String eventID = "";

    public SyncProgressEvent(int progressInPercentage, String eventId) {
        this.progressInPercentage = progressInPercentage;
        this.eventID = eventId;
    }
    public String getEventID() {

        return eventID;
    }
    public int getProgressInPercentage() {
        return progressInPercentage;
    }
}

/*
 * Bus event that carries the ID of an event whose report was updated; it is never given an error,
 * so isSuccess is always true.
 */
package com.pelvivio.aps.onsite.datacenter.events;

public class EventReportUpdatedEvent extends DataCenterBaseEvent{

    private String eventId;

    /**
     * Private constructor to ensure that {@link #post(String)} is used.
     */
    private EventReportUpdatedEvent(String eventId) {
        this.eventId = eventId;
    }

    public static void post(String eventId){
        DataCenterEventBus.post(new EventReportUpdatedEvent(eventId));
    }

    public String getEventId() {
        return eventId;
    }
}

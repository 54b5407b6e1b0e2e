package com.pelvivio.aps.onsite.service.sync;

/**
 * Represents an event used to report caching performance
 * information to the caller.
 */

public class RegistrationsCachePerformanceReportEvent {

    //eventId is passed in the listener callbacks

    //the performance report
    String report;

    /**
     * Posted only for the current event; the report is the handler's message object as text.
     */
    public RegistrationsCachePerformanceReportEvent(String report) {
        this.report = report;
    }

    public String getReport() {
        return this.report;
    }
}

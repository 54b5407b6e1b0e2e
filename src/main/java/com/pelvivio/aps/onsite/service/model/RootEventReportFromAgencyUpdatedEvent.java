/*
 * Mutable holder for one EventReport, posted on the default EventBus by NotificationModel after an
 * agency report reload.
 */
package com.pelvivio.aps.onsite.service.model;

import com.pelvivio.aps.onsite.datacenter.data.EventReport;

public class RootEventReportFromAgencyUpdatedEvent {

    EventReport report;

    public RootEventReportFromAgencyUpdatedEvent(EventReport report) {
        this.report = report;
    }

    public EventReport getReport() {
        return report;
    }

    public void setReport(EventReport report) {
        this.report = report;
    }
}

/*
 * Holds one agency's report as a data bean: the agency id, a last-updated time, and a list of
 * per-event reports that can be searched by root event id. Jackson reads and writes the time in
 * the pattern yyyy-MM-dd'T'HH:mm:ss.
 */
package com.pelvivio.aps.onsite.datacenter.data;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;
import java.util.List;

public class AgencyReport {

    private String agencyId;
    /**
     * The timeStamp is the AgencyReport last updated time
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date timeStamp;
    private List<EventReport> eventReports;

    public AgencyReport() {
    }

    public String getAgencyId() {
        return agencyId;
    }

    /**
     * Scans eventReports in order and returns the first whose root summary's getEventId, not
     * getProductId, equals the argument, or null if none match. A null list, root summary or event
     * id throws NullPointerException. For example, with roots "e1" and "e2", passing "e2" returns
     * the second report.
     */
    public EventReport getEventReportById(String productId) {
        for (EventReport eventReport : eventReports) {
            EventSummaryBase rootEventSummary = eventReport.getRootEventSummary();
            if (rootEventSummary.getEventId().equals(productId))
                return eventReport;
        }
        return null;
    }

    public List<EventReport> getEventReports() {
        return eventReports;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setAgencyId(String agencyId) {
        this.agencyId = agencyId;
    }

    public void setEventReports(List<EventReport> eventReports) {
        this.eventReports = eventReports;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public String toString() {
        return "AgencyReport{" +
                "agencyId='" + agencyId + '\'' +
                ", timeStamp=" + timeStamp +
                ", eventReports=" + eventReports +
                '}';
    }
}

/*
 * Holds a decoded event report and copies its root summary and its list of sub-event summaries
 * into an EventReport in getResultData. Unlike the agency result, the report arrives as a nested
 * object that Jackson binds directly through the eventSummary and results properties.
 */
package com.pelvivio.aps.onsite.datacenter.service.response;

import com.pelvivio.aps.onsite.datacenter.data.EventReport;
import com.pelvivio.aps.onsite.datacenter.service.pojo.EventSummaryRootEvent;
import com.pelvivio.aps.onsite.datacenter.service.pojo.EventSummarySubEvent;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EventReportResult extends BaseResult<EventReport> {

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class Report {
        private EventSummaryRootEvent eventSummary;
        private List<EventSummarySubEvent> results;

        public EventSummaryRootEvent getEventSummary() {
            return eventSummary;
        }

        public List<EventSummarySubEvent> getResults() {
            return results;
        }

        public void setEventSummary(EventSummaryRootEvent eventSummary) {
            this.eventSummary = eventSummary;
        }

        public void setResults(List<EventSummarySubEvent> results) {
            this.results = results;
        }
    }

    private Report report;

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    @Override
    public EventReport getResultData() {
        // Returns null when no report object was present. A report that is present but lacks
        // fields still yields an EventReport, with those summaries left null.
        EventReport eventReport = null;
        if (report != null){
            eventReport = new EventReport();

            eventReport.setRootEventSummary(report.getEventSummary());
            eventReport.setSubEventSummaries(report.getResults());
        }
        return eventReport;
    }
}

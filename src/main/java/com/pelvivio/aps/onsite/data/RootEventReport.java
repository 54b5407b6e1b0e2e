/*
 * Builds report totals for a root event from a raw report JSON, and lets a later EventReport
 * refresh those totals in place. The constructor reads the event summary counts. It keeps one
 * SubEventReport per result row whose eventId matches a sub-event of the given RootEvent; each is
 * filled first from the row and then from that sub-event.
 */
package com.pelvivio.aps.onsite.data;

import com.pelvivio.aps.onsite.datacenter.data.EventReport;
import com.pelvivio.aps.onsite.datacenter.data.EventSummaryBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RootEventReport implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Capacity: registrations left plus registrations made.
     */
    private int totalAvailable;
    private int totalRegistrations;
    private int totalCheckins;
    /**
     * Null when the report had no result rows.
     */
    private List<SubEventReport> subEventReports;

    public RootEventReport(RootEvent rootEvent, JSONObject rawReportJson) throws JSONException {
        // Expects results.report.results as an array and results.report.eventSummary as an object;
        // either one missing throws JSONException.
        JSONObject resultsObj = rawReportJson.getJSONObject("results");
        JSONArray subEvents = resultsObj.getJSONObject("report").getJSONArray("results");
        JSONObject eventSummary = resultsObj.getJSONObject("report").getJSONObject("eventSummary");

        // Example: registrationLeft 30 and totalRegistration 70 give totalAvailable 100.
        this.totalAvailable = eventSummary.getInt("registrationLeft") + eventSummary.getInt("totalRegistration");
        this.totalRegistrations = eventSummary.getInt("totalRegistration");
        this.totalCheckins = eventSummary.getInt("totalCheckin");

        if (subEvents.length() > 0) {
            subEventReports = new ArrayList<>();
        }
        for (int i = 0; i < subEvents.length(); i++) {
            JSONObject rawSubEventReport = subEvents.getJSONObject(i);
            SubEvent subEvent = rootEvent.getSubEventById(rawSubEventReport.getLong("eventId"));
            // Rows whose event id is not among the root event's sub-events are skipped.
            if (subEvent != null) {
                SubEventReport subEventReport = new SubEventReport(rawSubEventReport);
                // The row is parsed first, and fromSubEvent then adds the sub-event's data to it.
                subEventReport.fromSubEvent(subEvent);
                subEventReports.add(subEventReport);
            }
        }
    }

    public List<SubEventReport> getSubEventReports() {
        return subEventReports;
    }

    public int getTotalAvailable() {
        return totalAvailable;
    }

    public int getTotalCheckins() {
        return totalCheckins;
    }

    public int getTotalRegistrations() {
        return totalRegistrations;
    }

    /**
     * Only the totals are updated when there are no report rows. Product ids are
     * compared as strings, ignoring case. A row matching several summaries is updated once per
     * match, in list order.
     */
    public void updateRootEventReportByEventReport(EventReport eventReport) {
        this.totalRegistrations = eventReport.getRootEventSummary().getTotalRegistration();
        // Uses the registration total set on the line above, so it gives the same
        // left-plus-registered sum as the constructor.
        this.totalAvailable = eventReport.getRootEventSummary().getRegistrationLeft() + this.totalRegistrations;
        this.totalCheckins = eventReport.getRootEventSummary().getTotalCheckedIn();

        if (this.subEventReports == null) {
            return;
        }
        for (SubEventReport subEventReport : this.subEventReports) {
            for (EventSummaryBase eventSummary : eventReport.getSubEventSummaries()) {
                if (eventSummary.getProductId().equalsIgnoreCase(String.valueOf(subEventReport.getProductId()))) {
                    subEventReport.updateByEventReport(eventSummary);
                }
            }
        }
    }
}

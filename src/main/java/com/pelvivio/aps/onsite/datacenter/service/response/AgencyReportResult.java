/*
 * Turns a server result whose report field holds a JSON document as text into an AgencyReport.
 * getResultData parses that text with a fresh Jackson ObjectMapper into the nested Report and
 * AgencyEventSummary types, which map the short keys ts, ai, es, rs and ps. It then copies the
 * agency id and timestamp, and turns each summary into an EventReport that pairs the root summary
 * with its price summaries. An empty report string or a failed parse yields null rather than a
 * partial object.
 */
package com.pelvivio.aps.onsite.datacenter.service.response;

import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.aps.onsite.datacenter.data.AgencyReport;
import com.pelvivio.aps.onsite.datacenter.data.EventReport;
import com.pelvivio.aps.onsite.datacenter.service.pojo.EventSummarySimplify;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AgencyReportResult extends BaseResult<AgencyReport> {
    private final static String TAG = "AgencyReportResult";

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class Report{
        /**
         * A timestamp whose text does not fit this pattern makes readValue throw, and
         * getResultData then logs the error and returns null.
         */
        @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
        @JsonProperty("ts")
        private Date timeStamp;

        @JsonProperty("ai")
        private String agencyId;

        @JsonProperty("es")
        private List<AgencyEventSummary> eventSummaries;

        public String getAgencyId() {
            return agencyId;
        }

        public List<AgencyEventSummary> getEventSummaries() {
            return eventSummaries;
        }

        public Date getTimeStamp() {
            return timeStamp;
        }

        public void setAgencyId(String agencyId) {
            this.agencyId = agencyId;
        }

        public void setEventSummaries(List<AgencyEventSummary> eventSummaries) {
            this.eventSummaries = eventSummaries;
        }

        public void setTimeStamp(Date timeStamp) {
            this.timeStamp = timeStamp;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class AgencyEventSummary{
        @JsonProperty("rs")
        private EventSummarySimplify rootEventSummary;

        @JsonProperty("ps")
        private List<EventSummarySimplify> priceEventSummaries;

        public List<EventSummarySimplify> getPriceEventSummaries() {
            return priceEventSummaries;
        }

        public EventSummarySimplify getRootEventSummary() {
            return rootEventSummary;
        }

        public void setPriceEventSummaries(List<EventSummarySimplify> priceEventSummaries) {
            this.priceEventSummaries = priceEventSummaries;
        }

        public void setRootEventSummary(EventSummarySimplify rootEventSummary) {
            this.rootEventSummary = rootEventSummary;
        }
    }

    /**
     * Holds the agency report as JSON text, not as an object. It is parsed only when getResultData
     * runs, so a malformed payload goes unnoticed while the outer response is being deserialized.
     */
    private String report;

    public String getReport() {
        return report;
    }

    public void setReport(String report) {
        this.report = report;
    }

    @Override
    public AgencyReport getResultData() {
        if (TextUtils.isEmpty(report)){
            return null;
        }

        // A new mapper is built on each call and knows nothing of the settings on whatever mapper
        // decoded the outer response. Only the annotations on Report and its members steer this
        // parse.
        ObjectMapper mapper = new ObjectMapper();

        Report result = null;
        try{
            result = mapper.readValue(report, Report.class);

        }catch (IOException e){
            // The exception is only logged, so result stays null and the next check returns null
            // to the caller.
            Log.e(TAG, "Can not parse report", e);
        }

        if (result == null){
            return null;
        }

        AgencyReport agencyReport = new AgencyReport();
        agencyReport.setAgencyId(result.getAgencyId());
        agencyReport.setTimeStamp(result.getTimeStamp());

        // A missing or empty es list leaves the event reports unset on the AgencyReport instead of
        // setting an empty list. For example, es holding two entries gives a list of two
        // EventReports in the same order.
        if (result.getEventSummaries() != null && result.getEventSummaries().size() > 0){
            List<EventReport> eventReports = new ArrayList<>();
            for(AgencyEventSummary agencySummary : result.getEventSummaries()){
                EventReport eventReport = new EventReport();
                eventReport.setRootEventSummary(agencySummary.getRootEventSummary());
                eventReport.setSubEventSummaries(agencySummary.getPriceEventSummaries());

                eventReports.add(eventReport);
            }

            agencyReport.setEventReports(eventReports);
        }



        return agencyReport;
    }
}

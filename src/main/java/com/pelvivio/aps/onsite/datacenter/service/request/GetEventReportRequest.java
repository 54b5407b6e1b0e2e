/*
 * Body for EventService.getEventReport. It sends its list of EventInfoIndex entries under the
 * single JSON key "event_info", its only field.
 */
package com.pelvivio.aps.onsite.datacenter.service.request;

import com.pelvivio.aps.onsite.datacenter.service.pojo.EventInfoIndex;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GetEventReportRequest {

    @JsonProperty("event_info")
    private List<EventInfoIndex> eventInfo;

    public List<EventInfoIndex> getEventInfo() {
        return eventInfo;
    }

    public void setEventInfo(List<EventInfoIndex> eventInfo) {
        this.eventInfo = eventInfo;
    }

}

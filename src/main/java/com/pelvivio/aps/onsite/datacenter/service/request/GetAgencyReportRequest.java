package com.pelvivio.aps.onsite.datacenter.service.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GetAgencyReportRequest {

    /**
     * Sent under the key agency_id, as in RegisterAgencyRequest.
     */
    @JsonProperty("agency_id")
    private String agencyId;

    public GetAgencyReportRequest(String agencyId) {
        this.agencyId = agencyId;
    }

    public String getAgencyId() {
        return agencyId;
    }

    public void setAgencyId(String agencyId) {
        this.agencyId = agencyId;
    }
}

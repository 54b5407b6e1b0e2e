/*
 * Body for NotificationService.registerAgency. It sends the agency id under the JSON key
 * "agency_id", and the boxed Long allows a null id.
 */
package com.pelvivio.aps.onsite.datacenter.service.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RegisterAgencyRequest {

    @JsonProperty("agency_id")
    private Long agencyId;

    public RegisterAgencyRequest(Long agencyId) {
        this.agencyId = agencyId;
    }

    public Long getAgencyId() {
        return agencyId;
    }

    public void setAgencyId(Long agencyId) {
        this.agencyId = agencyId;
    }
}

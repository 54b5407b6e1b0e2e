/*
 * Reads a sub-event summary whose JSON uses the plural keys "totalRegistrations" and
 * "totalCheckins" plus "registrationsAvailable". It exposes them through the same EventSummaryBase
 * getters as the root and compact forms, so callers need not know which shape arrived. A key that
 * is absent leaves its int at 0 and its string at null.
 */
package com.pelvivio.aps.onsite.datacenter.service.pojo;

import com.pelvivio.aps.onsite.datacenter.data.EventSummaryBase;
import com.fasterxml.jackson.annotation.JsonProperty;

public class EventSummarySubEvent implements EventSummaryBase {

    @JsonProperty("eventId")
    private String eventId;
    @JsonProperty("productId")
    private String productId;
    /**
     * These keys differ from EventSummaryRootEvent's only by plural forms. Copying an annotation
     * between the two classes binds a key this payload does not carry.
     */
    @JsonProperty("totalRegistrations")
    private int totalRegistration;
    @JsonProperty("totalCheckins")
    private int totalCheckedIn;
    /**
     * "registrationsAvailable" is stored in registrationLeft, so getRegistrationLeft returns the
     * server's available count unchanged.
     */
    @JsonProperty("registrationsAvailable")
    private int registrationLeft;

    @Override
    public String getEventId() {
        return eventId;
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public int getRegistrationLeft() {
        return registrationLeft;
    }

    @Override
    public int getTotalCheckedIn() {
        return totalCheckedIn;
    }

    @Override
    public int getTotalRegistration() {
        return totalRegistration;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setRegistrationLeft(int registrationLeft) {
        this.registrationLeft = registrationLeft;
    }

    public void setTotalCheckedIn(int totalCheckedIn) {
        this.totalCheckedIn = totalCheckedIn;
    }

    public void setTotalRegistration(int totalRegistration) {
        this.totalRegistration = totalRegistration;
    }
}

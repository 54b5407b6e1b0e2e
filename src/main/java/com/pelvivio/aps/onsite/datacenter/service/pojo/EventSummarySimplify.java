/*
 * Carries the same five EventSummaryBase fields as the root and sub-event classes, bound to the
 * two-letter keys "ei", "pi", "tr", "ci" and "rl". Code reading through EventSummaryBase can
 * therefore handle the compact form like the others. A missing key leaves 0 or null.
 */
package com.pelvivio.aps.onsite.datacenter.service.pojo;

import com.pelvivio.aps.onsite.datacenter.data.EventSummaryBase;
import com.fasterxml.jackson.annotation.JsonProperty;

public class EventSummarySimplify implements EventSummaryBase {

    /**
     * Each short key must match the payload exactly; only the Java field names here can change
     * freely.
     */
    @JsonProperty("ei")
    private String eventId;
    @JsonProperty("pi")
    private String productId;
    @JsonProperty("tr")
    private int totalRegistration;
    /**
     * "ci" maps to totalCheckedIn, so getTotalCheckedIn returns this key's value.
     */
    @JsonProperty("ci")
    private int totalCheckedIn;
    @JsonProperty("rl")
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

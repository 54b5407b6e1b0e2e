/*
 * One of three EventSummaryBase classes that fill the same five summary fields from differently
 * named JSON keys. This class matches keys such as "totalRegistration" and "totalCheckin". A key
 * missing from the JSON leaves its int at 0 and its string at null, and the setters let callers
 * build an instance by hand.
 */
package com.pelvivio.aps.onsite.datacenter.service.pojo;

import com.pelvivio.aps.onsite.datacenter.data.EventSummaryBase;
import com.fasterxml.jackson.annotation.JsonProperty;

public class EventSummaryRootEvent implements EventSummaryBase {


    @JsonProperty("eventId")
    private String eventId;
    @JsonProperty("productId")
    private String productId;
    @JsonProperty("totalRegistration")
    private int totalRegistration;
    /**
     * The key is the singular "totalCheckin" even though the field is totalCheckedIn. Only the
     * Java name can be renamed freely, because the key must match the payload.
     */
    @JsonProperty("totalCheckin")
    private int totalCheckedIn;
    /**
     * Taken as sent; nothing here derives it from totalRegistration minus totalCheckedIn.
     */
    @JsonProperty("registrationLeft")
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

/*
 * Realm entity holding one sub-event's registration counts. It points to its parent through the
 * rootEventId string, not a Realm link, so finding the parent means matching rootEventId against a
 * DBRootEventSummary eventId.
 */
package com.pelvivio.aps.onsite.datacenter.db.pojo;

import io.realm.RealmObject;

public class DBSubEventSummary extends RealmObject {

    private String eventId;

    private String rootEventId;

    private String productId;

    private int totalRegistration;

    private int registrationLeft;

    private int totalCheckedIn;

    public String getEventId() {
        return eventId;
    }

    public String getProductId() {
        return productId;
    }

    public int getRegistrationLeft() {
        return registrationLeft;
    }

    public String getRootEventId() {
        return rootEventId;
    }

    public int getTotalCheckedIn() {
        return totalCheckedIn;
    }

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

    public void setRootEventId(String rootEventId) {
        this.rootEventId = rootEventId;
    }

    public void setTotalCheckedIn(int totalCheckedIn) {
        this.totalCheckedIn = totalCheckedIn;
    }

    public void setTotalRegistration(int totalRegistration) {
        this.totalRegistration = totalRegistration;
    }

    /**
     * Sets only the three identifiers. The counts stay 0 until their setters are called.
     */
    public DBSubEventSummary(String eventId, String rootEventId, String productId) {
        this.eventId = eventId;
        this.rootEventId = rootEventId;
        this.productId = productId;
    }

    /**
     * Realm requires a public no-argument constructor to create instances when reading rows.
     */
    public DBSubEventSummary() {
    }
}

/*
 * Realm entity holding one root event's registration counts together with the agency it belongs
 * to. It has the same getters as EventSummaryBase but does not implement that interface, so it
 * cannot be passed where an EventSummaryBase is expected.
 */
package com.pelvivio.aps.onsite.datacenter.db.pojo;

import io.realm.RealmObject;

public class DBRootEventSummary extends RealmObject {

    private String eventId;
    private String agencyId;
    private String productId;
    private int totalRegistration;
    private int registrationLeft;
    private int totalCheckedIn;

    public String getAgencyId() {
        return agencyId;
    }

    public String getEventId() {
        return eventId;
    }

    public String getProductId() {
        return productId;
    }

    public int getRegistrationLeft() {
        return registrationLeft;
    }

    public int getTotalCheckedIn() {
        return totalCheckedIn;
    }

    public int getTotalRegistration() {
        return totalRegistration;
    }

    public void setAgencyId(String agencyId) {
        this.agencyId = agencyId;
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

    /**
     * Sets only the identifying fields. totalRegistration, registrationLeft and totalCheckedIn
     * start at 0 until their setters are called.
     */
    public DBRootEventSummary(String eventId, String agencyId, String productId) {
        this.eventId = eventId;
        this.agencyId = agencyId;
        this.productId = productId;
    }

    /**
     * Realm requires a public no-argument constructor to build managed instances.
     */
    public DBRootEventSummary() {
    }
}

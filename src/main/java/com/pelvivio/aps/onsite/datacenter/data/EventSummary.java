/*
 * Carries the registration counts of one event in memory as the concrete EventSummaryBase. It can
 * be built empty and filled through setters, or built in one step with the full constructor.
 */
package com.pelvivio.aps.onsite.datacenter.data;

public class EventSummary implements EventSummaryBase {
    private String eventId;
    private String productId;
    private int totalRegistration;
    private int registrationLeft;
    private int totalCheckedIn;

    /**
     * Declaring the full constructor removes Java's implicit default constructor, so this one is
     * needed for code that creates an empty instance and fills it through setters.
     */
    public EventSummary() {

    }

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

    /**
     * Prints every field, for example EventSummary{eventId='e1', productId='p1',
     * totalRegistration=10, registrationLeft=4, totalCheckedIn=6}.
     */
    @Override
    public String toString() {
        return "EventSummary{" +
                "eventId='" + eventId + '\'' +
                ", productId='" + productId + '\'' +
                ", totalRegistration=" + totalRegistration +
                ", registrationLeft=" + registrationLeft +
                ", totalCheckedIn=" + totalCheckedIn +
                '}';
    }

    /**
     * Arguments follow the field order. totalRegistration, registrationLeft and totalCheckedIn are
     * all ints, so passing them in the wrong order still compiles and only the stored counts show
     * the mix-up.
     */
    public EventSummary(String eventId, String productId, int totalRegistration, int registrationLeft, int totalCheckedIn) {
        this.eventId = eventId;
        this.productId = productId;
        this.totalRegistration = totalRegistration;
        this.registrationLeft = registrationLeft;
        this.totalCheckedIn = totalCheckedIn;
    }
}

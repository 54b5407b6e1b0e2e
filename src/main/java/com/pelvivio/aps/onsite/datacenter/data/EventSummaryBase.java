/*
 * Defines a read-only view of one event's ids and registration counts.
 */
package com.pelvivio.aps.onsite.datacenter.data;

public interface EventSummaryBase {
    String getEventId();

    String getProductId();

    int getRegistrationLeft();

    int getTotalCheckedIn();

    int getTotalRegistration();
}

/*
 * Announces on the shared event bus that an agency's stored report was rewritten, carrying only
 * the agency ID; the private constructor means instances come only from post.
 */
package com.pelvivio.aps.onsite.datacenter.events;

public class AgencyReportUpdatedEvent extends DataCenterBaseEvent {

    private String agencyId;

    /**
     * Private constructor to ensure that {@link #post(String)} is used.
     */
    private AgencyReportUpdatedEvent(String agencyId) {
        this.agencyId = agencyId;
    }

    public static void post(String agencyId){
        String message = "Agency Report updated : " + agencyId;
        DataCenterEventBus.post(new AgencyReportUpdatedEvent(agencyId));
    }

    public String getAgencyId() {
        return agencyId;
    }
}

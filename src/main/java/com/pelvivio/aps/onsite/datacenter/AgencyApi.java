package com.pelvivio.aps.onsite.datacenter;

import com.pelvivio.aps.onsite.datacenter.data.AgencyReport;

import io.reactivex.Observable;

/**
 * Let users to obtain the current agency's usage report.
 */
public interface AgencyApi extends BaseApi {

    void loadAgencyEvents(String agencyId);

    /**
     * Loads the report for one agency.
     */
    Observable<AgencyReport> loadAgencyReport(String agencyId);

    /**
     * Save the agency report locally
     * @param agencyReport agency report
     */
    void persistenceAgencyReport(AgencyReport agencyReport);

    /**
     * Get agency report and update the local cache
     * @param agencyId agency id
     */
    void syncAgencyReport(String agencyId, String userId);

    /**
     * Syncs the agency's events from the given sync cursor.
     */
    void syncAgencyEvents(String agencyId, String syncCursor);

    /**
     * Takes the raw bundle of an agency update received through GCM.
     */
    void handleAgencyUpdateFromGcm(String bundle);


}

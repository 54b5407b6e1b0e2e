/*
 * Declares one Retrofit call that POSTs a GetAgencyReportRequest body and emits the parsed
 * StandardResponse wrapping an AgencyReportResult; the caller's ticket string is sent as the raw
 * Cookie header value.
 */
package com.pelvivio.aps.onsite.datacenter.service;

import com.pelvivio.aps.onsite.datacenter.service.request.GetAgencyReportRequest;
import com.pelvivio.aps.onsite.datacenter.service.response.AgencyReportResult;
import com.pelvivio.aps.onsite.datacenter.service.response.StandardResponse;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface AgencyService {

    String QUERY_ACTION_GET_AGENCY_REPORT = "onSiteAgencyReport";

    /**
     * The literal spells the same prefix as BaseServiceConstants.POST_AWE_BASE, so the path
     * resolves to "/api?target=awe&action=onSiteAgencyReport".
     */
    @POST("/api?target=awe&action=" + QUERY_ACTION_GET_AGENCY_REPORT)
    Observable<StandardResponse<AgencyReportResult>> getAgencyReport(@Body GetAgencyReportRequest getAgencyReportRequest, @Header("Cookie") String ticket);

}

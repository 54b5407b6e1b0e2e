/*
 * Declares two Retrofit POSTs for event data. Each sends a request object as the body and the
 * caller's session string as the Cookie header, and emits a StandardResponse around its typed
 * result. One fetches reports for the listed events, and the other fetches the sub-events of one
 * root event as an InventoryResult.
 */
package com.pelvivio.aps.onsite.datacenter.service;

import com.pelvivio.aps.onsite.datacenter.service.request.GetEventReportRequest;
import com.pelvivio.aps.onsite.datacenter.service.request.InventoryRequest;
import com.pelvivio.aps.onsite.datacenter.service.response.EventReportResult;
import com.pelvivio.aps.onsite.datacenter.service.response.InventoryResult;
import com.pelvivio.aps.onsite.datacenter.service.response.StandardResponse;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface EventService {

    String QUERY_ACTION_GET_REPORT_FOR_EVENT    = "newGetReportForEvent";

    @POST("/api?&target=awe&action=" + QUERY_ACTION_GET_REPORT_FOR_EVENT)
    Observable<StandardResponse<EventReportResult>> getEventReport(@Body GetEventReportRequest request, @Header("Cookie") String ticket);

    /**
     * The InventoryRequest body holds the root event id whose sub-events are fetched.
     */
    @POST("/api?action=getSubEventsForRootEvent")
    Observable<StandardResponse<InventoryResult>> getInventory(@Body InventoryRequest request,
                                                        @Header("Cookie") String cookie);

}

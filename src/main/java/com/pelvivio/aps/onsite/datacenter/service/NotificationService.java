/*
 * Wraps three notification calls: a GET that registers a device token for a user, a POST that
 * links the session to an agency, and a POST that removes a token. All three paths are built from
 * BaseServiceConstants fragments plus the local constants below. Only the two POSTs send a session
 * string as the Cookie header. The GET returns its result type directly, while the POSTs return a
 * StandardResponse wrapper.
 */
package com.pelvivio.aps.onsite.datacenter.service;

import com.pelvivio.aps.onsite.datacenter.service.request.RegisterAgencyRequest;
import com.pelvivio.aps.onsite.datacenter.service.request.UnregisterDeviceRequest;
import com.pelvivio.aps.onsite.datacenter.service.response.EmptyResult;
import com.pelvivio.aps.onsite.datacenter.service.response.NotificationRegistrationResult;
import com.pelvivio.aps.onsite.datacenter.service.response.StandardResponse;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface NotificationService {

    String QUERY_ACTION_REGISTER_AGENCY = "onSiteRegister";
    String QUERY_ACTION_REGISTER_ANDROID = "registerAndroid";
    String API_VERSION = "apiVersion=200";
    String APP_INFO = "appName=EnduranceOnSite";
    String UNREGISTER_ANDROID = "unregisterAndroid";
    String TOKEN = "registrationId";
    String AUS_ID = "ausId";



    @GET(BaseServiceConstants.PATH_NOTIFICATION + BaseServiceConstants.QUERY_KEY_ACTION + BaseServiceConstants.QUERY_EQUAL + QUERY_ACTION_REGISTER_ANDROID + BaseServiceConstants.QUERY_AND  + APP_INFO + BaseServiceConstants.QUERY_AND + API_VERSION)
    Observable<NotificationRegistrationResult> registerNotification(@Query(AUS_ID) String userId, @Query(TOKEN) String token);

    /**
     * POST_AWE_BASE plus the action gives "/api?target=awe&action=onSiteRegister". The body
     * carries only the agency id.
     */
    @POST(BaseServiceConstants.POST_AWE_BASE + QUERY_ACTION_REGISTER_AGENCY)
    Observable<StandardResponse<EmptyResult>> registerAgency(@Body RegisterAgencyRequest request, @Header("Cookie") String ticket);

    /**
     * Resolves to "/notification?action=unregisterAndroid". The token and app name go in the JSON
     * body of UnregisterDeviceRequest instead of the query string.
     */
    @POST(BaseServiceConstants.PATH_NOTIFICATION + BaseServiceConstants.QUERY_KEY_ACTION + BaseServiceConstants.QUERY_EQUAL + UNREGISTER_ANDROID)
    Observable<StandardResponse> unregisterDevice(@Body UnregisterDeviceRequest request, @Header("Cookie") String cookie);
}

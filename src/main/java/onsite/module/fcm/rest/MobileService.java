package onsite.module.fcm.rest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 *  This is the contract definition of the mobile service for
 *  notifications related operations.
 */
public interface MobileService {

    static String PATH_NOTIFICATION = "/notification?";

    static String AGENCY_ID = "ausId";
    static String TOKEN = "registrationId";
    static String APP_NAME = "OnSiteNotificationMessageVersion";
    static String API_VERSION = "200";

    static String COOKIE = "Cookie";

    /**
     * The path fixes action, appName and apiVersion, and Retrofit appends the query parameters.
     * For example, agency 12 with token "abc" gives ...&ausId=12&registrationId=abc.
     */
    @GET("/notification?action=registerAndroid&appName=" + APP_NAME + "&apiVersion=" + API_VERSION)
    Call<MobileTokenResults> registerToken(@Header(COOKIE) String cookie, @Query(AGENCY_ID) Long agencyId, @Query(TOKEN) String token);

    @POST("/api?target=awe&action=onSiteRegister")
    Call<MobileResults<Void>> registerConfigId(@Header(COOKIE) String cookie, @Body MobileTokenRequest body);

    /**
     * The token and app name travel in the JSON body, not in the query.
     */
    @POST("/secure_notification/unregisterAndroid")
    Call<MobileResults<Void>> unregisterToken(@Header(COOKIE) String cookie, @Body MobileUnTokenRequest body);

}

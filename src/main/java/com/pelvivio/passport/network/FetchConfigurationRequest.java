package com.pelvivio.passport.network;

import com.pelvivio.passport.data.Waiver;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.server.PassportError;
import com.pelvivio.passport.server.WaiverInfosParser;
import com.pelvivio.passport.utils.ActivePassportUtils;
import com.android.volley.toolbox.HttpHeaderParser;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * request that is to go to the passport server and get information about the various waivers.
 *
 */
public class FetchConfigurationRequest extends PassportRequest<JSONObject> {

    public interface ConfigurationRequestListener extends RequestListener {

        /**
         * Success response when the server returns information about the currently
         * {@link com.pelvivio.passport.data.Waiver} available
         *
         * @param waivers the waivers currently available; a failure comes up with
         *                {@link #onErrorResponse(com.android.volley.VolleyError)}
         */
        void onSuccessResponse(ArrayList<Waiver> waivers);

        void onErrorResponse(VolleyError error);
    }

    /**
     * create a request to fetch information about our {@link com.pelvivio.passport.data.Waiver}s that
     * are available
     *
     * @param params   Passport parmeters describing the user
     * @param listener listen to success or failure
     */
    public FetchConfigurationRequest(PassportParameters params,
                                     ConfigurationRequestListener listener) {
        super(params, listener, "/facade");

    }

    //
    // Volley Callbacks
    //

    @Override
    protected Response<JSONObject> parseNetworkResponse(
            NetworkResponse response) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            // Only a callback-wrapped body is accepted. An empty body, or one without
            // "handleCallback", fails before any JSON parsing is tried.
            if (jsonString.isEmpty() || !jsonString.contains("handleCallback"))
                return Response.error(new ParseError());

            // The trimmed text must parse as a JSON object. Anything else throws and becomes a
            // ParseError in the catch below.
            jsonString = ActivePassportUtils.trimCallbackString(jsonString);


            JSONObject jsonObject = new JSONObject(jsonString);

            // A body without "status" is treated as unparseable, not as a server error.
            if (!jsonObject.has("status"))
                return Response.error(new ParseError());

            String status = jsonObject.getString("status");

            // The status is compared ignoring case. The server's "message" is required here;
            // without it getString throws and the result is a ParseError.
            if (status.equalsIgnoreCase("FAILURE")) {
                return Response.error(new PassportError("FAILURE", jsonObject.getString
                        ("message")));
            }

            // "config" is read as a string and parsed a second time as its own JSON object. A
            // missing key throws and is caught below.
            String configStr = jsonObject.getString("config");

            if (configStr.isEmpty()) {
                return Response.error(new ParseError());
            }

            jsonObject = new JSONObject(configStr);
            return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {

        // The catch also covers exceptions thrown inside onSuccessResponse. Such an exception is
        // reported through onErrorResponse.
        try {
            JSONArray waiversJsonArray = response.getJSONArray("waiverInfos");
            WaiverInfosParser waiverParser = new WaiverInfosParser(waiversJsonArray);
            ((ConfigurationRequestListener) getListener()).onSuccessResponse(waiverParser
                    .getWaiverList());

        } catch (Exception e) {
            getListener().onErrorResponse(new ParseError());
        }
    }
}

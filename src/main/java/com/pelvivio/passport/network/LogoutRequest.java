package com.pelvivio.passport.network;

import com.pelvivio.passport.network.parameters.PassportParameters;
import com.android.volley.toolbox.HttpHeaderParser;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * This class is responsible for submitting a logout user request to the Passport server.
 *
 */
public class LogoutRequest extends PassportRequest<String> {

    //
    // Completion callback interface
    //

    public interface LogoutListener extends RequestListener {
        void onSuccessResponse(String location);

        void onErrorResponse(VolleyError failure);
    }

    /**
     * Create a logout request
     *
     * @param params   parameters used to logout the user
     * @param listener callback for the Location header of the response or Error response
     */
    public LogoutRequest(PassportParameters params, LogoutListener listener) {
        super(params, listener, "/logout");
    }

    //
    // Volley Request Callbacks
    //

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String location = "";

        // The body is never read; only the Location header is passed on as the result.
        try {
            String json = response.headers.get("Location");
            location = json;
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }


        return Response.success(location, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * This path always reports success. Failures arrive only through the error listener, from
     * parsing or the network layer.
     */
    @Override
    protected void deliverResponse(String response) {

        ((LogoutListener) getListener()).onSuccessResponse(response);

    }


}

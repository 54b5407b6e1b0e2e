package com.pelvivio.passport.network;

import com.pelvivio.passport.R;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.server.PassportError;
import com.pelvivio.passport.server.ServerResponseParser;
import com.android.volley.toolbox.HttpHeaderParser;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create This class to submit a forgot password request. The request is in the form of an email
 * address along with a parameter set.
 *
 */
public class ForgotPasswordRequest extends PassportRequest<JSONObject> {
    private final static String TAG = "ForgotPasswordRequest";

    /**
     * Callback interface allowing us to learn if a user was able to submit a forgot password
     * request for their account
     */

    public interface ForgotPasswordListener extends RequestListener {
        /**
         * Callback indicating the server was able to acknowledge this request to reset a user's account
         */
        public void onSuccessResponse();

        public void onErrorResponse(VolleyError failure);
    }

    /**
     * Communicate with the Passport server to know if we are able to
     * submit in a forgot password request
     *
     * @param params   outgoing parameters to the Passport server
     * @param listener an interface that will reply to success or failure
     */

    public ForgotPasswordRequest(PassportParameters params, ForgotPasswordListener listener) {
        // The forgot-password call is a GET to this path, with the email carried in the
        // parameters' query string.
        super(params, listener, "/api/forgotPassword");
    }


    //
    // Volley request Callbacks
    //

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {


        // Success here only means the body is valid JSON. Whether the server accepted the request
        // is decided in deliverResponse.
        try {
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            JSONObject jsonObject = new JSONObject(json);

            return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {

            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    /**
     * The outcome is read through ServerResponseParser rather than from the raw object.
     */
    @Override
    protected void deliverResponse(JSONObject response) {
        String message = "forget password request response = " + response;

        ServerResponseParser parser = null;


        // If the parser cannot read the response, a ParseError is delivered and no other
        // callback runs.
        try {
            parser = new ServerResponseParser(response);
        } catch (JSONException e) {
            getListener().onErrorResponse(new ParseError(e));
            return;
        }


        // Only EMAIL_ADDRESS_NOT_FOUND is mapped to a localized string resource. Every other error
        // code is passed on as the parser reports it.
        if (parser.isSuccess()) {
            ((ForgotPasswordListener) getListener()).onSuccessResponse();
        } else {
            // provide some canned error mapping
            if ("EMAIL_ADDRESS_NOT_FOUND".equals(parser.getError()))
                getListener().onErrorResponse(new PassportError("EMAIL_ADDRESS_NOT_FOUND",
                        R.string.passport_error_email_address_not_found));
            else
                getListener().onErrorResponse(new PassportError(parser));
        }
    }

}

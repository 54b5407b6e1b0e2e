package com.pelvivio.passport.network;

import com.pelvivio.passport.R;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.server.PassportError;
import com.pelvivio.passport.server.ServerResponseParser;
import com.android.volley.toolbox.HttpHeaderParser;

import f.a.b.NetworkResponse;
import f.a.b.ParseFailure;
import f.a.b.ParsedResponse;
import f.a.b.RequestFailure;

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

        public void onErrorResponse(RequestFailure failure);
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
    protected ParsedResponse<JSONObject> parseNetworkResponse(NetworkResponse response) {


        // Success here only means the body is valid JSON. Whether the server accepted the request
        // is decided in deliverResponse.
        try {
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            JSONObject jsonObject = new JSONObject(json);

            return ParsedResponse.success(jsonObject, HttpHeaderParser.parseCacheEntry(response));
        } catch (UnsupportedEncodingException e) {

            return ParsedResponse.error(new ParseFailure(e));
        } catch (JSONException je) {
            return ParsedResponse.error(new ParseFailure(je));
        }
    }

    /**
     * The outcome is read through ServerResponseParser rather than from the raw object.
     */
    @Override
    protected void deliverResponse(JSONObject response) {
        String message = "forget password request response = " + response;

        ServerResponseParser parser = null;


        // If the parser cannot read the response, a ParseFailure is delivered and no other
        // callback runs.
        try {
            parser = new ServerResponseParser(response);
        } catch (JSONException e) {
            getListener().onErrorResponse(new ParseFailure(e));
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

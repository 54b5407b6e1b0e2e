/*
 * Sends the account-creation parameters to the create-account path and reports the outcome without
 * any data. The body is decoded with the charset from the response headers and parsed as JSON. A
 * bad encoding or bad JSON becomes a ParseError. deliverResponse reads the JSON through
 * ServerResponseParser. An unsuccessful reply becomes a PassportError from the parser. A
 * successful reply whose account is pending becomes a too-young date error. Only the remaining
 * case reaches onSuccessResponse.
 */
package com.pelvivio.passport.network;

import com.pelvivio.passport.R;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.server.PassportError;
import com.pelvivio.passport.server.ServerResponseParser;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;


import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateUserRequest extends PassportRequest<JSONObject> {

    private static final String TAG = "CreateUserRequest";

    public CreateUserRequest(PassportParameters params, CreateUserListener listener) {
        super(params, listener, "/api/createAccount");
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {

        String message = "Create User response = " + response;

        ServerResponseParser parser;
        try {
            // If the parser cannot read the JSON, the listener gets a ParseError, and the return
            // stops any success callback.
            parser = new ServerResponseParser(response);
        } catch (JSONException e) {
            listener.onErrorResponse(new ParseError(e));
            return;
        }
        if (!parser.isSuccess()) {
            listener.onErrorResponse(new PassportError(parser));
        } else if (parser.isAccontPending()) {
            listener.onErrorResponse(new PassportError("DATE_IS_INVALID",
                    R.string.passport_error_too_young));
        } else {
            ((CreateUserListener) listener).onSuccessResponse();
        }
    }

    /**
     * Success carries no payload. The caller only learns that the account was created and is not
     * pending.
     */
    public interface CreateUserListener extends PassportRequest.RequestListener {
        void onSuccessResponse();

        void onErrorResponse(VolleyError error);
    }
}

/*
 * Sends a refresh-token revoke request as a GET to "/oauth2/revoke" through PassportRequest, which
 * puts the parameters into the query string, and reports the outcome to a RevokeTokenListener.
 * parseNetworkResponse decodes the body with the charset named in the response headers and parses
 * it as a JSONObject; a bad encoding or bad JSON becomes a ParseError. deliverResponse then looks
 * at that object's keys to choose the success or the error callback.
 */
package com.pelvivio.passport.network;

import com.pelvivio.passport.network.parameters.PassportParameters;
import com.android.volley.toolbox.HttpHeaderParser;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the passport server to revoke a refresh token.
 *
 */
public class RevokeRefreshTokenRequest extends PassportRequest<JSONObject> {

    private final static String TAG = "RevokeRefreshTokenRequest";


    //
    //
    // Listener callback
    public interface RevokeTokenListener extends RequestListener {
        /**
         * Receives the server's "info" string when the revoke succeeds.
         */
        public void onSuccessResponse(String response);

        public void onErrorResponse(VolleyError failure);
    }


    /**
     * The caller's parameters are the whole query string of the request; nothing is added here.
     */
    public RevokeRefreshTokenRequest(PassportParameters parameters,
                                     RevokeTokenListener listener) {
        super(parameters, listener, "/oauth2/revoke");
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            JSONObject jsonObject = new JSONObject(json);
            return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        String message = "revoke token response = " + response;

        try {
            // "info" is checked first, so a body that holds both "info" and "error" counts as a
            // success.
            if (response.has("info")) //is Success
            {
                String info = response.getString("info");
                ((RevokeTokenListener) getListener()).onSuccessResponse(info);
            } else if (response.has("error")) {
                // "error" must come with "error_description", otherwise a JSONException produces a
                // ParseError instead. The message reads "error: description", for example
                // "invalid_token: expired".
                String error = response.getString("error");
                String description = response.getString("error_description");
                getListener().onErrorResponse(new VolleyError(error + ": " + description));
            } else
                getListener().onErrorResponse(new VolleyError("Unexpected error"));
        } catch (JSONException e) {
            // Only getString can throw here, so this covers a key whose value cannot be read as a
            // string.
            getListener().onErrorResponse(new ParseError(e));
            return;
        }

    }

}

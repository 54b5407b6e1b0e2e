/*
 * Loads the logged-in user with a POST whose JSON body is the serialized Params (API version and
 * app name), and sends the session's cookies as a Cookie header. Jackson maps the reply onto
 * MobileUserResults; deliverResponse hands the mobile user and the same session to
 * UserListener.onLoadUser. Every failure, whether from Volley's error path or from an unsuccessful
 * reply, ends in onLoadUserFailed. UserListener is also the callback type that
 * UserPrimitiveRequest uses.
 */
package com.pelvivio.passport.network;

import android.util.Log;

import com.pelvivio.passport.data.MobileUser;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.network.results.MobileUserResults;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

public class UserRequest extends com.pelvivio.passport.network.AbsMobleRequest<MobileUserResults> {
    private static final String API_PATH = "/fitness/getLoggedInUser";
    private static final String LOGTAG = UserRequest.class.getSimpleName();


    private Params params;
    private String cookie;
    private UserListener userListener;
    private PassportSession session;

    public UserRequest(Params params, PassportSession session, final UserListener listener) {


        // POST is passed explicitly here; the anonymous ErrorListener forwards Volley errors,
        // including the ParseError from parseNetworkResponse, to onLoadUserFailed.
        super(Method.POST, API_PATH, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError failure) {
                listener.onLoadUserFailed(failure);
            }
        });

        this.params = params;
        // Read once here, so getHeaders sends the cookies the session had at construction.
        this.cookie = session.getCookies();
        this.session = session;
        this.userListener = listener;


    }

    @Override
    public byte[] getBody() {
        // Jackson writes Params through its public getters, giving a body such as
        // {"apiVersion":2,"appName":"x"}; by default an unset field is written as null.
        ObjectMapper mapper = new ObjectMapper();
        try {

            String s = mapper.writeValueAsString(this.params);
            String message = LOGTAG + " body: " + s;

            // The params are serialized a second time; these UTF-8 bytes are what is sent as the
            // body.
            return mapper.writeValueAsBytes(this.params);
        } catch (JsonProcessingException e) {
            Log.e(LOGTAG, "JsonProcessingException", e);
        }
        // On a serialization failure the error is logged and null is returned, so no body bytes
        // are supplied.
        return null;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        // The cookie is added to whatever header map the superclass returns.
        headers.put("Cookie", this.cookie);
        String s = LOGTAG + " getHeaders " + headers;
        return headers;
    }


    @Override
    protected Response<MobileUserResults> parseNetworkResponse(NetworkResponse response) {
        // Parse and mapping errors are logged and answered with a ParseError.
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            String s = LOGTAG + " " + json;
            ObjectMapper mapper = new ObjectMapper();
            MobileUserResults results = mapper.readValue(json, MobileUserResults.class);
            return Response.success(results, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonParseException e) {
            Log.e(LOGTAG, "JsonParseException", e);
        } catch (JsonMappingException e) {
            Log.e(LOGTAG, "JsonMappingException", e);
        } catch (IOException e) {
            Log.e(LOGTAG, "IOException", e);
        }
        // Reached only after one of the three exceptions above was caught and logged; the cause is
        // not attached to this ParseError.
        return Response.error(new ParseError());
    }

    @Override
    protected void deliverResponse(MobileUserResults response) {
        // All four checks must pass; for example, isSuccess() true with a null mobile user still
        // goes to the failure branch.
        if (response != null && response.isSuccess() && response.getResults() != null &&
                response.getResults().getMobileUser() != null) {
            this.userListener.onLoadUser(response.getResults().getMobileUser(), this.session);
        }
        else {
            // The code is always "-1"; the message is the server's error string, or null when the
            // response is null.
            this.userListener.onLoadUserFailed(new PassportError("-1",
                    response != null ? response.getErrorString() : null));
        }
    }

    //
    // Protocol
    //
    public static class Params implements Serializable {
        /**
         * A boxed Integer, so an unset version is serialized as null rather than 0.
         */
        private Integer apiVersion;
        private String appName;

        public Integer getApiVersion() {
            return apiVersion;
        }

        public String getAppName() {
            return appName;
        }

        public void setApiVersion(Integer apiVersion) {
            this.apiVersion = apiVersion;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

    }


    //
    // Async callbacks
    //
    public interface UserListener {
        /**
         * Receives the mobile user together with the session the request was built with, so the
         * caller gets back the same session object it passed in.
         */
        public void onLoadUser(MobileUser user, PassportSession session);

        /**
         * Receives either a Volley error from the transport or parse step, or a PassportError with
         * code "-1" from deliverResponse.
         */
        public void onLoadUserFailed(VolleyError failure);
    }


}

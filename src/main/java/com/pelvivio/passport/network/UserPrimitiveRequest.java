/*
 * Loads the logged-in user with a GET to a path that already carries its action in the query
 * string, sends the session's cookies as a Cookie header, and maps the JSON reply onto
 * MobileUserResults with Jackson. Failures reach the same UserListener callback by two routes:
 * Volley errors, including the ParseError from parseNetworkResponse, go through the anonymous
 * ErrorListener, and a parsed reply without success or a mobile user goes through deliverResponse.
 * The session passed in supplies the cookie and is handed back with the loaded user.
 */
package com.pelvivio.passport.network;

import android.util.Log;

import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.network.results.MobileUserResults;
import com.pelvivio.passport.server.PassportError;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.util.Map;

public class UserPrimitiveRequest extends com.pelvivio.passport.network.AbsMobleRequest<MobileUserResults> {
    private static final String API_PATH = "/api?action=getLoggedInUser";
    private static final String LOGTAG = UserPrimitiveRequest.class.getSimpleName();


    /**
     * Read once in the constructor, so getHeaders sends the cookies the session had when the
     * request was built.
     */
    private String cookie;
    private UserRequest.UserListener userListener;
    private PassportSession session;

    public UserPrimitiveRequest(PassportSession session, final UserRequest.UserListener listener) {


        // The listener is wrapped so that Volley's error path calls onLoadUserFailed; the same
        // listener is also kept in userListener for deliverResponse.
        super(com.android.volley.Request.Method.GET, API_PATH, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError failure) {
                listener.onLoadUserFailed(failure);
            }
        });


        this.cookie = session.getCookies();
        this.session = session;
        this.userListener = listener;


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
            String json = new String(response.data, com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers));
            String s = LOGTAG + " " + json;
            ObjectMapper mapper = new ObjectMapper();
            MobileUserResults results = mapper.readValue(json, MobileUserResults.class);
            return Response.success(results, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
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
        // All four checks must pass; for example, isSuccess() true with getResults() null still
        // goes to the failure branch.
        if (response != null && response.isSuccess() && response.getResults() != null &&
                response.getResults().getMobileUser() != null) {
            this.userListener.onLoadUser(response.getResults().getMobileUser(), this.session);
        }
        else {
            // Failures from this branch carry the code "-1" and the server's error string, or a
            // null message when the response itself is null.
            this.userListener.onLoadUserFailed(new PassportError("-1", response != null ? response.getErrorString() : null));
        }
    }


}

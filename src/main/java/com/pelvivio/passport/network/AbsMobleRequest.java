/*
 * Base class for requests sent to the active environment's mobile endpoint. The constructor joins
 * the environment's mobile base URL with the subclass path and installs Volley's default retry
 * policy. Every request it sends carries a JSON UTF-8 Content-Type header and no other headers.
 */
package com.pelvivio.passport.network;

import com.pelvivio.passport.ActivePassport;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public abstract class AbsMobleRequest<T> extends Request<T> {

    private final static String LOGTAG = AbsMobleRequest.class.getSimpleName();

    protected static final String HEADER_CONTENT_TYPE = "Content-Type";
    protected static final String HEADER_CONTENT_TYPE_VALUE = "application/json; charset=UTF-8";

    protected static final String HEADER_COOKIE = "Cookie";

    public AbsMobleRequest(int method, String mUrl, Response.ErrorListener listener) {
        // Plain string concatenation with no separator added, so the path has to fit directly onto
        // the base URL.
        super(method, ActivePassport.getEnvironment().getMobileUrl() + mUrl, listener);

        final String message = LOGTAG + " " + ActivePassport.getEnvironment().getMobileUrl()
                + mUrl;

        setRetryPolicy(new DefaultRetryPolicy());
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map is built on each call, so headers set here are not shared between requests.
        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_CONTENT_TYPE, HEADER_CONTENT_TYPE_VALUE);
        return headers;
    }
}

package com.pelvivio.passport.network;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.network.parameters.PassportParameters;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * <p> The abstract  PassportRequest lets us share common functionality between different types
 * of requests to the Passport service. Every request will want to wrap its parameters in a
 * PassportParameters and implement the parseNetworkResponse() method to properly handle success.
 * </p>
 * <p> </p>
 * <h1>Generics</h1>
 * The type parameter (Java generics) lets the request and callbacks know what type of callback response
 * we expect from the server.
 *
 */
public abstract class PassportRequest<T> extends Request<T> {

    /**
     * Every Passport listener shares this error callback. Subclasses cast getListener() to their
     * own listener type, so the listener passed in must be that subtype.
     */
    public interface RequestListener extends Response.ErrorListener {

        /**
         * Communicate an error during a request
         *
         * @param error
         */
        public void onErrorResponse(VolleyError error);
    }


    private static final String TAG = "PassportRequest";
    private PassportParameters paramaters;

    protected RequestListener listener;
    private String path = "";

    private int requestId = 0;
    private static int count = 0;

    /**
     * Construct a new PassportRequest.
     *
     * @param paramaters defines our url parameters
     * @param listener   callback listener to notify us when the request is complete
     * @param path       API path to post the request to
     */
    public PassportRequest(PassportParameters paramaters,
                           RequestListener listener, String path) {
        // Every Passport request but TokenRequest (a POST) is a GET built from the environment's
        // base URL, the path, "?", and the parameters' query string. For example, path "/logout"
        // yields base + "/logout?" + params.getUrl().
        super(Method.GET, ActivePassport.getEnvironment().getUrl() + path + "?" +
                paramaters.getUrl(), listener);

        String url = "URL = " + ActivePassport.getEnvironment().getUrl() + path + "?" +
                paramaters.getUrl();

        // Ids come from a static counter that starts at 0 and increments on each construction. The
        // id is also the request's tag.
        requestId = count++;
        this.setTag(this.requestId);

        this.listener = listener;

        this.paramaters = paramaters;
        this.path = path;

        // Each request gets its own new DefaultRetryPolicy instance.
        setRetryPolicy(new DefaultRetryPolicy());
    }

    /**
     * Provide the action (url path) representing this request
     *
     * @return action
     */
    public String getAction() {
        // The path is returned exactly as given to the constructor, for example "/oauth2/token".
        return this.path;
    }

    public RequestListener getListener() {
        return listener;
    }


    public PassportParameters getParamaters() {
        return paramaters;
    }

    public int getRequestId() {
        return requestId;
    }

}

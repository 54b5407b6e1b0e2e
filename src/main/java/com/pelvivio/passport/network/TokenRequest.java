package com.pelvivio.passport.network;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.toolbox.HttpHeaderParser;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.NameValuePair;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * submits a token request to the passport server along with the necessary parameters.
 * <p> </p>
 */
public class TokenRequest extends PassportRequest<JSONObject> {

    // completion callback interface
    public interface TokenListener extends RequestListener {
        public void onSuccessResponse(PassportSession session);

        public void onErrorResponse(VolleyError failure);
    }

    private final static String TAG = "TokenRequest";
    private PassportSession session;

    /**
     * The given session is the object filled in on success and handed back to the listener.
     */
    public TokenRequest(PassportSession session, PassportParameters parameters,
                        TokenListener listener) {
        super(parameters, listener, "/oauth2/token");
        this.session = session;
    }

    // The client secret and the code or refresh token go in a form body, not in the URL.
    @Override
    public int getMethod() {
        return Method.POST;
    }

    @Override
    public String getUrl() {
        return ActivePassport.getEnvironment().getUrl() + getAction();
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new LinkedHashMap<>();
        for (NameValuePair pair : getParamaters().getParams()) {
            params.put(pair.getName(), pair.getValue());
        }
        return params;
    }

    //
    // Volley Request Callbacks
    //
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Any valid JSON body counts as parsed. An error body is only recognised in
        // deliverResponse.
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response
                    .headers));

            String message = "jsonString = " + jsonString;
            return Response.success(new JSONObject(jsonString), HttpHeaderParser
                    .parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        String message = "token response = " + response;

        // On success the session passed to the constructor is updated before the listener sees it.
        // A JSONException from setJsonData is reported as a ParseError, and the success callback
        // is skipped.
        try {
            // The presence of "error" alone decides failure. The whole body is passed to
            // PassportError.
            if (response.has("error")) {
                getListener().onErrorResponse(new PassportError(response));
            } else {
                //this is the success case
                session.setJsonData(response);

                ((TokenListener) getListener()).onSuccessResponse(session);

            }
            return;

        } catch (JSONException e) {
            getListener().onErrorResponse(new ParseError(e));
            return;
        }
    }


}

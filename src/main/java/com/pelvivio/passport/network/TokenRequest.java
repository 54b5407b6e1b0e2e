package com.pelvivio.passport.network;

import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.toolbox.HttpHeaderParser;

import f.a.b.NetworkResponse;
import f.a.b.ParseFailure;
import f.a.b.ParsedResponse;
import f.a.b.RequestFailure;

import java.io.UnsupportedEncodingException;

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

        public void onErrorResponse(RequestFailure failure);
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

    //
    // Volley Request Callbacks
    //
    @Override
    protected ParsedResponse<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Any valid JSON body counts as parsed. An error body is only recognised in
        // deliverResponse.
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response
                    .headers));

            String message = "jsonString = " + jsonString;
            return ParsedResponse.success(new JSONObject(jsonString), HttpHeaderParser
                    .parseCacheEntry(response));
        } catch (UnsupportedEncodingException e) {
            return ParsedResponse.error(new ParseFailure(e));
        } catch (JSONException e) {
            return ParsedResponse.error(new ParseFailure(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        String message = "token response = " + response;

        // On success the session passed to the constructor is updated before the listener sees it.
        // A JSONException from setJsonData is reported as a ParseFailure, and the success callback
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
            getListener().onErrorResponse(new ParseFailure(e));
            return;
        }
    }


}

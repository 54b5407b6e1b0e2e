package com.pelvivio.passport.network;

import com.pelvivio.passport.R;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.server.PassportError;
import com.pelvivio.passport.server.ServerResponseParser;
import com.android.volley.toolbox.g_2;

import f.a.b.k_2;
import f.a.b.m_2;
import f.a.b.p;
import f.a.b.u;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an account at /api/createAccount. Success is reported without any session data.
 */
public class CreateUserRequest extends PassportRequest<JSONObject> {

    private static final String TAG = "CreateUserRequest";

    public CreateUserRequest(PassportParameters params, CreateUserListener listener) {
        super(params, listener, "/api/createAccount");
    }

    @Override
    protected p<JSONObject> parseNetworkResponse(k_2 response) {
        try {
            // The whole body must be JSON. Anything else ends in one of the two failures below.
            String json = new String(response.a, g_2.d(response.b));

            return p.c(new JSONObject(json), g_2.c(response));
        } catch (UnsupportedEncodingException e) {
            return p.a(new m_2(e));
        } catch (JSONException je) {
            return p.a(new m_2(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {

        String message = "Create User response = " + response;

        ServerResponseParser parser;
        try {
            // A body the parser rejects is reported before any success check.
            parser = new ServerResponseParser(response);
        } catch (JSONException e) {
            listener.onErrorResponse(new m_2(e));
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

    public interface CreateUserListener extends PassportRequest.RequestListener {
        void onSuccessResponse();

        void onErrorResponse(u error);
    }
}

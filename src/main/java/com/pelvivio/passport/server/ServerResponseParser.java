package com.pelvivio.passport.server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the answer of the Passport account APIs (/api/createAccount, /api/forgotPassword,
 * /api/fblogin): {"status":"SUCCESS"}, {"status":"PENDING"} for an account that waits (the
 * person is under age), or {"status":"FAILURE","error":"EMAIL_ADDRESS_NOT_FOUND","message":"..."}.
 * An "error" key always means failure.
 */
public class ServerResponseParser {

    private final String status;
    private final String error;
    private final String message;

    public ServerResponseParser(JSONObject response) throws JSONException {
        status = response.has("status") ? response.getString("status") : null;
        error = response.has("error") ? response.getString("error") : null;
        message = response.has("message") ? response.getString("message") : null;
    }

    public boolean isSuccess() {
        return error == null && ("SUCCESS".equalsIgnoreCase(status) || isAccontPending());
    }

    public boolean isAccontPending() {
        return "PENDING".equalsIgnoreCase(status);
    }

    /**
     * The error code, or null when the answer has none.
     */
    public String getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }
}

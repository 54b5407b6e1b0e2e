package com.pelvivio.passport.server;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.StringRes;

import com.android.volley.VolleyError;
import com.pelvivio.passport.R;

import org.json.JSONObject;

/**
 * An error the Passport server or the library reports: a code (never null) and a message, given
 * as text or as a string resource.
 */
public class PassportError extends VolleyError {

    private final String errorCode;
    private final String errorDescription;
    @StringRes
    private final int errorRes;

    public PassportError(String errorCode, String errorDescription) {
        super(errorDescription);
        this.errorCode = errorCode == null ? "" : errorCode;
        this.errorDescription = errorDescription;
        this.errorRes = 0;
    }

    public PassportError(String errorCode, @StringRes int errorRes) {
        this.errorCode = errorCode == null ? "" : errorCode;
        this.errorDescription = null;
        this.errorRes = errorRes;
    }

    /**
     * An OAuth error answer: {"error":"invalid_grant","error_description":"..."}.
     */
    public PassportError(JSONObject body) {
        this(body.optString("error", ""), body.optString("error_description", null));
    }

    public PassportError(ServerResponseParser parser) {
        this(parser.getError() != null ? parser.getError() : "FAILURE", parser.getMessage());
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * The localized text for this error, or "" when it has none (the description is then shown).
     */
    public String getErrorCodeRes(Context context) {
        if (context == null) {
            return "";
        }
        if (errorRes != 0) {
            return context.getString(errorRes);
        }
        if ("decline_email".equals(errorCode)) {
            return context.getString(R.string.passport_error_invalid_email_permission);
        }
        return "";
    }

    public String getErrorDescription(Context context) {
        if (!TextUtils.isEmpty(errorDescription)) {
            return errorDescription;
        }
        if (errorRes != 0 && context != null) {
            return context.getString(errorRes);
        }
        return "";
    }

    @Override
    public String getMessage() {
        return errorDescription;
    }

    @Override
    public String toString() {
        return "PassportError{" + errorCode + ": " + errorDescription + "}";
    }
}

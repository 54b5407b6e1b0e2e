/*
 * Signs in through the Facebook login path and delivers a session to a token listener. Success is
 * signalled only by one exact body text. In that case, every Set-Cookie header is split into
 * name/value pairs, and those pairs become the JSON passed to deliverResponse. Any other body is
 * read as server JSON and turned into a PassportError. deliverResponse rejects a map the parser
 * reports as an error. It then normalises Expires, or falls back to one month from now, and adds
 * the login marker and the Facebook token. It builds the session, attaches the Facebook user and
 * hands it to the listener.
 */
package com.pelvivio.passport.network;

import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.passport.R;
import com.pelvivio.passport.data.FacebookUser;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.server.PassportError;
import com.pelvivio.passport.server.ServerResponseParser;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;


import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginRequest extends PassportRequest<JSONObject> {

    private static final String TAG = "FacebookLoginRequest";

    /**
     * Copied into the session as EXTERNAL_TOKEN.
     */
    private String mFacebookToken = "";

    private FacebookUser mFbUser;

    public FacebookLoginRequest(PassportParameters params, String mFacebookToken, TokenRequest.TokenListener listener, final FacebookUser fbUser) {
        super(params, listener, "/api/fblogin");
        this.mFacebookToken = mFacebookToken;
        this.mFbUser = fbUser;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        String debug = "facebook login response.headers = " + response.headers;

        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            Map<String, String> map = new HashMap<>();

            // The whole body must equal the success text exactly, case-sensitively, with no extra
            // whitespace.
            if (SUC_MESSAGE.equals(json)) {
                // Every Set-Cookie header counts: the headers map keeps only the last one.
                StringBuilder setCookies = new StringBuilder();
                for (Header header : response.allHeaders) {
                    if ("Set-Cookie".equalsIgnoreCase(header.getName())) setCookies.append(header.getValue()).append(";");
                }
                // Every piece is stored, cookie attributes such as Path and Expires included. For
                // example, "ID=a; Path=/" gives ID to a and Path to /. A later piece with the same
                // name overwrites an earlier one.
                String[] cookieString = setCookies.toString().split(";");
                for (String keyValue : cookieString) {
                    String[] kv = keyValue.split("=", 2);
                    // Splitting always yields at least one element, so a piece without '=' such as
                    // "Secure" is stored with an empty value.
                    if (kv.length >= 1) {
                        // Cookie attributes joined into one header leave prefixes such as
                        // "Secure,, " on the next name. Each listed spelling is stripped so the
                        // name matches. Everything after the first '=' is the value, so "k=a=b"
                        // stores "a=b".
                        String k = kv[0].replace("Secure,, ", "").replace("HttpOnly,, ", "").replace("HTTPOnly,, ", "").replace("HTTPonly,, ", "").replace("Httponly,, ", "").trim();
                        String v = kv.length >= 2 ? kv[1] : "";
                        map.put(k, v);
                    }
                }

                return Response.success(new JSONObject(map), HttpHeaderParser.parseCacheHeaders(response));
            } else {
                // A body that is neither the success text nor valid JSON throws JSONException, and
                // the general catch below reports it as a ParseError.
                ServerResponseParser parser = new ServerResponseParser(new JSONObject(json));
                // Set the error message if there still be an error from server
                if ("EMAIL_CANNOT_BE_EMPTY".equalsIgnoreCase(parser.getError())) {
                    return Response.error(new PassportError("EMAIL_CANNOT_BE_EMPTY",
                            R.string.passport_error_fb_email_cannot_empty));
                } else {
                    return Response.error(new PassportError(parser.getError(),
                            R.string.passport_service_unavailable));
                }
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {

        String message = "token response = " + response;
        try {
            // A parser error is thrown as a PassportError and caught at the end of this method, so
            // the listener receives it instead of a session.
            ServerResponseParser parser = new ServerResponseParser(response);
            if (parser.getError() != null)
                throw new PassportError(parser.getError(), R.string.passport_error_request_reject_by_service);

            // Add expired time to json when the response carries one
            if (response.has(AuthCodeRequest.ACTIVE_COOKIE_EXPIRES)) {
                String expired = convertExpiresToActive(response.getString(AuthCodeRequest.ACTIVE_COOKIE_EXPIRES));
                // An Expires value that does not parse falls back to one month from now. A
                // response with no Expires gets neither expiry key.
                if (TextUtils.isEmpty(expired)) {
                    expired = defaultExpires();
                }
                response.put("active_expired_datetime", expired);
                response.put("AUTH_EXPIRE", expired);
            }
            response.put("LOGIN_BY", 1);

            response.put("EXTERNAL_TOKEN", mFacebookToken);
            // The session is built only after every put, so it sees the expiry, login and token
            // entries.
            PassportSession session = new PassportSession(response);
            session.setFacebookUser(mFbUser);

            ((TokenRequest.TokenListener) listener).onSuccessResponse(session);
        } catch (JSONException e) {
            listener.onErrorResponse(new ParseError(e));
        } catch (PassportError e) {
            listener.onErrorResponse(e);
        }
    }


    /**
     * Same conversion as the auth-code request: a cookie-style date is reformatted with the
     * session's expiry format. Null is returned for empty or unparseable input.
     */
    private static String convertExpiresToActive(final String expires) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss Z", Locale.US);

        if (!TextUtils.isEmpty(expires))
            try {
                final Date date = sdf.parse(expires);
                return PassportSession.ACTIVE_EXPIRES_SDF.format(date);
            } catch (ParseException e) {
                Log.w(TAG, "Expires format error", e);
            }

        return null;
    }

    /**
     * Adds one calendar month to the current time. Calendar clamps the day, so a day 31 moved into
     * a 30-day month becomes day 30.
     */
    private static String defaultExpires() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 1);

        return PassportSession.ACTIVE_EXPIRES_SDF.format(calendar.getTime());
    }

    /**
     * Compared against the entire decoded body in parseNetworkResponse.
     */
    private static final String SUC_MESSAGE = "login successfully!";

}

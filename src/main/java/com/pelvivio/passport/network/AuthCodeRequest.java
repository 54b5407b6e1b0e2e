/*
 * Requests an authorization code and reshapes the reply into a flat JSON object for building a
 * session. The body must wrap JSON in a handleCallback call. That wrapper is trimmed, and the
 * JSON's status picks either an error or the success path. On success, the code is read from the
 * loginURL query, and three values are taken from the Set-Cookie headers: the passport id, the
 * works cookie and Expires. Expires is reformatted as AUTH_EXPIRE. deliverResponse then turns the
 * object into a PassportSession for the listener, or into an error.
 */
package com.pelvivio.passport.network;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.passport.R;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.server.PassportError;
import com.pelvivio.passport.utils.ActivePassportUtils;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthCodeRequest extends PassportRequest<JSONObject> {

    private static final String TAG = "AuthCodeRequest";

    public static final String HEADER_SET_COOKIE = "set-cookie";

    public static final String ACTIVE_PASSPORT_ID_NAME = "ACTIVEPASSPORTID";
    public static final String ACTIVE_WORKS_COOKIE_NAME = "ACTIVEWORKSCOOKIE";
    public static final String ACTIVE_COOKIE_EXPIRES = "Expires";

    public AuthCodeRequest(PassportParameters params, AuthCodeListener listener) {
        super(params, listener, "/oauth2/authorize");
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        Map<String, String> map = new HashMap<>();

        try {
            String jsonString = new String(response.data, com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers));

            // A body without the handleCallback marker, including an empty one, skips parsing
            // entirely and becomes a ParseError.
            if (!jsonString.isEmpty() && jsonString.contains("handleCallback")) {
                jsonString = ActivePassportUtils.trimCallbackString(jsonString);
                JSONObject jsonObject = new JSONObject(jsonString);
                // The three named failure statuses are matched case-insensitively. Any other
                // status, including unknown ones, is treated as success and goes on to the
                // loginURL.
                if (!jsonObject.has("status")) {
                    return Response.error(new ParseError());
                } else if (jsonObject.getString("status").equalsIgnoreCase("FAILURE")) {
                    return Response.error(new PassportError("FAILURE", jsonObject.getString("message")));
                } else if (jsonObject.getString("status").equalsIgnoreCase("PSW_NOT_QUALFIED")) {
                    return Response.error(new PassportError("PSW_NOT_QUALFIED", ""));
                } else if (jsonObject.getString("status").equalsIgnoreCase("WAIVER_EXPIRED")) {
                    return Response.error(new PassportError("WAIVER_EXPIRED", ""));
                } else {
                    // If loginURL is missing, getString throws JSONException, which the catch
                    // below turns into a ParseError.
                    Uri uri = Uri.parse(jsonObject.getString("loginURL"));
                    String authCode = uri.getQueryParameter("code");
                    // For example, a loginURL ending in "?code=abc" gives "abc". A URL with no
                    // code parameter, or an empty one, fails here.
                    if (TextUtils.isEmpty(authCode))
                        return Response.error(new PassportError("ERROR_AUTHCODE_NOT_FOUND", R.string.passport_error_missing_auth_code));

                    map.put("authCode", authCode);
                    // A null result means there were no headers at all, or no Set-Cookie values to
                    // search.
                    final HashMap<String, String> results = getActiveWorksCookies(
                            response.allHeaders, ";",
                            ACTIVE_PASSPORT_ID_NAME, ACTIVE_WORKS_COOKIE_NAME, ACTIVE_COOKIE_EXPIRES);
                    if (null == results)
                        return Response.error(new PassportError("ERROR_AUTH_CODE_ERROR", R.string.passport_error_auth_code_cookie_id));
                    final String activePassportId = results.get(ACTIVE_PASSPORT_ID_NAME);
                    final String activeWorksCookie = results.get(ACTIVE_WORKS_COOKIE_NAME);
                    final String expires = results.get(ACTIVE_COOKIE_EXPIRES);
                    // Each of the three cookie values must be present and non-empty. Each one that
                    // is missing has its own message resource, so the caller can tell which it
                    // was.
                    if (TextUtils.isEmpty(activePassportId))
                        return Response.error(new PassportError("ERROR_AUTH_CODE_ERROR", R.string.passport_error_auth_code_cookie_id));

                    if (TextUtils.isEmpty(activeWorksCookie))
                        return Response.error(new PassportError("ERROR_AUTH_CODE_ERROR", R.string.passport_error_auth_code_cookie_worked));

                    if (TextUtils.isEmpty(expires))
                        return Response.error(new PassportError("ERROR_AUTH_CODE_ERROR", R.string.passport_error_auth_code_cookie_expires));

                    map.put(ACTIVE_PASSPORT_ID_NAME, activePassportId);
                    map.put(ACTIVE_WORKS_COOKIE_NAME, activeWorksCookie);
                    // Expires is reformatted with ACTIVE_EXPIRES_SDF. An unparseable date leaves
                    // AUTH_EXPIRE out instead of failing.
                    final String authExpire = convertExpiresToActive(expires);
                    if (authExpire != null) map.put("AUTH_EXPIRE", authExpire);
                }


            } else {
                return Response.error(new ParseError());
            }
        } catch (Exception e) {
            // Any exception from decoding, trimming or JSON access, including the charset lookup,
            // becomes a ParseError with the cause attached.
            return Response.error(new ParseError(e));
        }

        // The flat map becomes the delivered JSON. Cache headers come from the raw response.
        return Response.success(new JSONObject(map), com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(JSONObject json) {

        try {
            // JSON with an error key becomes a PassportError built from it. Otherwise the JSON
            // becomes the session. A JSONException from either constructor is reported as a
            // ParseError.
            if (json.has("error"))
                listener.onErrorResponse(new PassportError(json));
            else {
                ((AuthCodeListener) listener).onSuccessResponse(new PassportSession(json));
            }
        } catch (JSONException e) {
            listener.onErrorResponse(new ParseError(e));
        }
    }

    /**
     * Listener for the auth-code stage. Success carries the session built from the parsed map.
     */
    public interface AuthCodeListener extends PassportRequest.RequestListener {
        void onSuccessResponse(PassportSession response);

        void onErrorResponse(VolleyError error);
    }

    private static String convertExpiresToActive(final String expires) {
        // Locale.US lets English day and month abbreviations parse whatever the device locale is.
        // The format is built per call, so no SimpleDateFormat is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss Z", Locale.US);

        if (!TextUtils.isEmpty(expires))
            try {
                final Date date = sdf.parse(expires);
                return PassportSession.ACTIVE_EXPIRES_SDF.format(date);
            } catch (ParseException e) {
                Log.w(TAG, "Expires format error", e);
            }

        // Returned for an empty input as well as for an unparseable one.
        return null;
    }

    private HashMap<String, String> getActiveWorksCookies(final List<Header> headers,
                                                          final String delimiter,
                                                          final String... keys) {

        if (null == headers) return null;
        StringBuilder builder = new StringBuilder();
        // Header names match case-insensitively. Each value gets a trailing ";", so cookies from
        // separate headers split apart. For example, "ACTIVEPASSPORTID=a; Path=/" and
        // "ACTIVEWORKSCOOKIE=b" become "ACTIVEPASSPORTID=a; Path=/;ACTIVEWORKSCOOKIE=b;".
        for (Header header : headers) {
            if (HEADER_SET_COOKIE.equalsIgnoreCase(header.getName())) {
                builder.append(header.getValue()).append(";");
            }
        }
        return getKeyValueMapOfText(delimiter, builder.toString(), keys);
    }

    private HashMap<String, String> getKeyValueMapOfText(final String delimiter,
                                                         final String text,
                                                         final String... keys) {
        // No Set-Cookie headers leaves the text empty, so null is returned. Otherwise a map is
        // returned even when no key matched, and the caller's empty checks catch that case.
        if (TextUtils.isEmpty(text) || null == keys || 0 == keys.length) return null;
        final HashMap<String, String> matchedMap = new HashMap();
        // The delimiter is used as a regular expression. The ";" passed in has no special meaning
        // there.
        final String[] keyValues = text.split(delimiter);
        for (String keyValue : keyValues) {
            // Only pieces with an '=' are used, and everything after the first '=' is the value,
            // so "a=b=c" stores "b=c" and "a" is skipped.
            String[] arr = keyValue.trim().split("=", 2);
            if (2 == arr.length) {
                // Keys match case-insensitively but are stored under the caller's spelling. If a
                // key appears twice, for example Expires in two cookies, the later value
                // overwrites the earlier one.
                for (String key : keys) {
                    if (arr[0].equalsIgnoreCase(key)) {
                        matchedMap.put(key, arr[1]);
                    }
                }
            }
        }
        return matchedMap;
    }
}

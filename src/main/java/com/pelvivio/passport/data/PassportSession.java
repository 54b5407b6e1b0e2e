/*
 * Holds the tokens, cookies, expiry timestamps and user profiles of a login session, and moves
 * them between three forms. It reads server JSON through setJsonData, stores to SharedPreferences
 * under cache_passport_session through storeSession and getSessionFromCache, and passes sessions
 * between components as a Parcel. Expiry checks parse the stored timestamp strings with the shared
 * UTC formatter. Token refresh and revocation are passed to RefreshTokenGroup and
 * RevokeRefreshTokenGroup, and their outcomes go to an ActivePassport.PassportListener.
 * clearSessionFromCache wipes the cache and logs out of the Facebook SDK.
 */
package com.pelvivio.passport.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.groups.RefreshTokenGroup;
import com.pelvivio.passport.groups.RevokeRefreshTokenGroup;
import com.pelvivio.passport.network.RevokeRefreshTokenRequest;
import com.pelvivio.passport.network.TokenRequest;
import com.facebook.login.LoginManager;
import com.facebook.FacebookSdk;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.android.volley.VolleyError;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PassportSession implements Parcelable {

    /**
     * Server JSON carries the passport id and works cookie under ACTIVEPASSPORTID and
     * ACTIVEWORKSCOOKIE. SharedPreferences store them under ACTIVE_PASSPORT_ID and
     * ACTIVE_WORKS_COOKIE. The other field keys serve both. Renaming a preference key leaves
     * values already cached under the old name unread.
     */
    private static final String ACCESS_TOKEN = "access_token";
    private static final String ACTIVEPASSPORTID = "ACTIVEPASSPORTID";
    private static final String ACTIVEWORKSCOOKIE = "ACTIVEWORKSCOOKIE";
    private static final String ACTIVE_EID = "active_eid";
    private static final String ACTIVE_EXPIRED_DATETIME = "active_expired_datetime";
    private static final String ACTIVE_PASSPORT_ID = "activePassportId";
    private static final String ACTIVE_USERNAME = "active_username";
    private static final String ACTIVE_WORKS_COOKIE = "activeWorksCookie";
    private static final String APPLICATION_ID = "application_id";
    private static final String AUTH_CODE = "authCode";
    private static final String AUTH_EXPIRE = "AUTH_EXPIRE";
    /**
     * These two hold the same text as the JSON keys above, but getCookies uses them only as cookie
     * names.
     */
    private static final String COOKIE_ACTIVEPASSPORTID = "ACTIVEPASSPORTID";
    private static final String COOKIE_ACTIVEWORKSCOOKIE = "ACTIVEWORKSCOOKIE";
    private static final String HAS_SESSION = "hasSession";
    private static final String LOGIN_BY = "LOGIN_BY";
    private static final String MOBILE_USER = "MOBILE_USER";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String SP_NAME = "cache_passport_session";
    private static final String TAG = "PassportSession";
    private static final String TOKEN_TYPE = "token_type";
    private static final String EXTERNAL_TOKEN = "EXTERNAL_TOKEN";
    private static final String FACEBOOK_USER = "FACEBOOK_USER";

    /**
     * Pattern is day name, month name, day, 24-hour time, the literal text UTC, and year, always
     * with US English names, so parsing doesn't depend on the device locale.
     */
    public static final SimpleDateFormat ACTIVE_EXPIRES_SDF = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'UTC' yyyy", Locale.US);

    static {
        // The quoted 'UTC' in the pattern is plain literal text. Setting the zone here is what
        // makes parse and format read and write the fields as UTC.
        ACTIVE_EXPIRES_SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Values for loginBy. Email is the default for a new instance, for a cached session with no
     * LOGIN_BY entry, and for JSON that lacks the key.
     */
    public static final int LOGIN_BY_EMAIL = 0;
    public static final int LOGIN_BY_FACEBOOK = 1;

    /**
     * commit() writes synchronously and also removes HAS_SESSION, so getSessionFromCache returns
     * null afterwards. The sdkInitialize call runs only when isInitialized() is false, and always before
     * LoginManager.getInstance().logOut().
     */
    public static void clearSessionFromCache(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().commit();
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(context.getApplicationContext());
        }
        LoginManager.getInstance().logOut();
    }

    /**
     * Every field is null and loginBy is email, so isTokenExpired returns true and canRefreshToken
     * returns false.
     */
    public static PassportSession createEmptySession() {
        return new PassportSession();
    }

    public static PassportSession getSessionFromCache(Context context) {
        PassportSession session = new PassportSession();

        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Only storeSession writes HAS_SESSION, and it always writes true. A cache that is cleared
        // or was never stored therefore gives null, not an empty session.
        boolean hasSession = sharedPreferences.getBoolean(HAS_SESSION, false);
        if (!hasSession) {
            return null;
        }

        session.activePassportId = sharedPreferences.getString(ACTIVE_PASSPORT_ID, null);
        session.activeWorksCookie = sharedPreferences.getString(ACTIVE_WORKS_COOKIE, null);
        session.authCode = sharedPreferences.getString(AUTH_CODE, null);
        session.access_token = sharedPreferences.getString(ACCESS_TOKEN, null);
        session.token_type = sharedPreferences.getString(TOKEN_TYPE, null);
        session.application_id = sharedPreferences.getString(APPLICATION_ID, null);
        session.active_eid = sharedPreferences.getString(ACTIVE_EID, null);
        session.active_username = sharedPreferences.getString(ACTIVE_USERNAME, null);
        session.active_expired_datetime = sharedPreferences.getString(ACTIVE_EXPIRED_DATETIME, null);
        session.refresh_token = sharedPreferences.getString(REFRESH_TOKEN, null);
        session.loginBy = sharedPreferences.getInt(LOGIN_BY, LOGIN_BY_EMAIL);
        session.externalToken = sharedPreferences.getString(EXTERNAL_TOKEN, null);
        session.authExpire = sharedPreferences.getString(AUTH_EXPIRE, null);

        String mobileUserJsonString = sharedPreferences.getString(MOBILE_USER, null);
        // If the stored JSON fails to parse, the error is logged and mobileUser stays null. The
        // rest of the session is still returned.
        if (!TextUtils.isEmpty(mobileUserJsonString)) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                session.mobileUser = mapper.readValue(mobileUserJsonString, MobileUser.class);
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
            }
        }

        String facebookUserJsonString = sharedPreferences.getString(FACEBOOK_USER, null);
        if (!TextUtils.isEmpty(facebookUserJsonString)) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                session.facebookUser = mapper.readValue(facebookUserJsonString, FacebookUser.class);
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
            }
        }

        return session;
    }

    private String activePassportId;
    private String activeWorksCookie;
    private String authCode;
    private String access_token;
    private String token_type;
    private String application_id;
    private String active_eid;
    private String active_username;
    private String active_expired_datetime;
    private String refresh_token;
    private int loginBy = LOGIN_BY_EMAIL;
    private String externalToken;
    private String authExpire;

    private MobileUser mobileUser;
    private FacebookUser facebookUser;

    private PassportSession() {
    }

    /**
     * Fields missing from the JSON stay null. See setJsonData for the merge rules.
     */
    public PassportSession(JSONObject session) throws JSONException {
        setJsonData(session);
    }

    /**
     * Only facebookUser is set. With no tokens or expiry strings, the session counts as expired
     * and can't refresh.
     */
    public PassportSession(FacebookUser facebookUser) {
        this.facebookUser = facebookUser;
    }

    public boolean canRefreshToken() {
        // Needs a non-empty refresh token and an authExpire still in the future. A missing or
        // unparseable authExpire blocks refresh.
        return !TextUtils.isEmpty(refresh_token) && !isAuthExpired();
    }

    public void clearRefreshToken() {
        // Sets an empty string, not null. canRefreshToken and writeToParcel treat both as absent.
        // storeSession, however, saves the empty string, and getSessionFromCache reads it back as
        // an empty string.
        refresh_token = "";
    }

    public String getAccessToken() {
        return access_token;
    }

    public String getActiveEid() {
        return active_eid;
    }

    public String getActiveExpiredDatetime() {
        return active_expired_datetime;
    }

    public String getActivePassportId() {
        return activePassportId;
    }

    public String getActiveUsername() {
        return active_username;
    }

    public String getActiveWorksCookie() {
        return activeWorksCookie;
    }

    public String getApplicationId() {
        return application_id;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getAuthExpire() {
        return authExpire;
    }

    public String getCookies() {
        String cookies = "";
        // Returns null unless both values are non-empty. For example, an id "a" and a cookie "b"
        // give "ACTIVEPASSPORTID=a;ACTIVEWORKSCOOKIE=b".
        if (!TextUtils.isEmpty(getActivePassportId()) && !TextUtils.isEmpty(getActiveWorksCookie())) {
            cookies = COOKIE_ACTIVEPASSPORTID + "=" + getActivePassportId()
                    + ";" + COOKIE_ACTIVEWORKSCOOKIE + "=" + getActiveWorksCookie();
            return cookies;
        }
        return null;
    }

    public String getExternalToken() {
        return externalToken;
    }

    public FacebookUser getFacebookUser() {
        return facebookUser;
    }

    public int getLoginBy() {
        return loginBy;
    }

    public MobileUser getMobileUser() {
        return mobileUser;
    }

    public String getRefreshToken() {
        return refresh_token;
    }

    public String getTokenType() {
        return token_type;
    }

    public boolean isAuthExpired() {
        // A missing authExpire counts as expired, and so does one that fails to parse (below).
        if (authExpire == null) {
            return true;
        }
        else {
            long now = System.currentTimeMillis();
            Date expiryDate;
            try {
                expiryDate = ACTIVE_EXPIRES_SDF.parse(authExpire);
            } catch (ParseException e) {
                Log.e(TAG, "Cannot parse auth expiry date " + authExpire, e);
                return true;
            }
            // The test is strictly earlier than now, so an expiry equal to the current millisecond
            // still counts as valid.
            return expiryDate.getTime() < now;
        }
    }

    public boolean isTokenExpired() {
        // Auth expiry is checked first. The access token counts as expired when either timestamp
        // is missing, unparseable or past.
        if (isAuthExpired()) {
            return true;
        }
        else {
            if (active_expired_datetime == null) {
                return true;
            }
            else {
                long now = System.currentTimeMillis();
                Date expiryDate;
                try {
                    expiryDate = ACTIVE_EXPIRES_SDF.parse(active_expired_datetime);
                } catch (ParseException e) {
                    Log.e(TAG, "Cannot parse expiry date " + active_expired_datetime, e);
                    return true;
                }
                return expiryDate.getTime() < now;
            }
        }
    }

    /**
     * The listener may be null, and then both outcomes are dropped. The session sent to
     * onGotSession comes from the token request; this method doesn't copy it into this instance or
     * store it.
     */
    public void refreshToken(Context context, final ActivePassport.PassportListener passportListener) {
        TokenRequest.TokenListener tokenListener = new TokenRequest.TokenListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                if (passportListener != null) {
                    passportListener.onErrorResponse(e);
                }
            }

            @Override
            public void onSuccessResponse(PassportSession session) {
                if (passportListener != null) {
                    passportListener.onGotSession(session);
                }
            }
        };
        // The group object is not kept, so results reach the caller only through tokenListener.
        new RefreshTokenGroup(context, tokenListener, this);
    }

    public void revokeRefreshToken(Context context, final ActivePassport.PassportListener passportListener) {
        RevokeRefreshTokenRequest.RevokeTokenListener tokenListener = new RevokeRefreshTokenRequest.RevokeTokenListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (passportListener != null) {
                    passportListener.onErrorResponse(error);
                }
            }

            @Override
            public void onSuccessResponse(String response) {
                if (passportListener != null) {
                    passportListener.onFinishRevokeRefreshToken();
                }
            }
        };
        // Passes the refresh_token value held at call time, not this session object.
        new RevokeRefreshTokenGroup(context, tokenListener, refresh_token);
    }

    /**
     * A null date makes format throw. It is caught and stored as null, which isTokenExpired then
     * treats as expired.
     */
    public void setActiveExpiredDatetime(Date date) {
        try {
            active_expired_datetime = ACTIVE_EXPIRES_SDF.format(date);
        }
        catch (Exception e) {
            active_expired_datetime = null;
        }
    }

    public void setFacebookUser(FacebookUser facebookUser) {
        this.facebookUser = facebookUser;
    }

    /**
     * Merges rather than replaces: only keys present in the JSON overwrite fields, and a null
     * argument changes nothing. A LOGIN_BY value that can't be read as an int throws JSONException
     * after the earlier fields have already been assigned.
     */
    public void setJsonData(JSONObject passportPostResult) throws JSONException {
        if (passportPostResult == null) {
            return;
        }

        if (passportPostResult.has(ACTIVEPASSPORTID)) {
            activePassportId = passportPostResult.getString(ACTIVEPASSPORTID);
        }
        if (passportPostResult.has(ACTIVEWORKSCOOKIE)) {
            activeWorksCookie = passportPostResult.getString(ACTIVEWORKSCOOKIE);
        }
        if (passportPostResult.has(AUTH_CODE)) {
            authCode = passportPostResult.getString(AUTH_CODE);
        }
        if (passportPostResult.has(ACCESS_TOKEN)) {
            access_token = passportPostResult.getString(ACCESS_TOKEN);
        }
        if (passportPostResult.has(TOKEN_TYPE)) {
            token_type = passportPostResult.getString(TOKEN_TYPE);
        }
        if (passportPostResult.has(APPLICATION_ID)) {
            application_id = passportPostResult.getString(APPLICATION_ID);
        }
        if (passportPostResult.has(ACTIVE_EID)) {
            active_eid = passportPostResult.getString(ACTIVE_EID);
        }
        if (passportPostResult.has(ACTIVE_USERNAME)) {
            active_username = passportPostResult.getString(ACTIVE_USERNAME);
        }
        if (passportPostResult.has(ACTIVE_EXPIRED_DATETIME)) {
            active_expired_datetime = passportPostResult.getString(ACTIVE_EXPIRED_DATETIME);
        }
        if (passportPostResult.has(REFRESH_TOKEN)) {
            refresh_token = passportPostResult.getString(REFRESH_TOKEN);
        }
        if (passportPostResult.has(LOGIN_BY)) {
            loginBy = passportPostResult.getInt(LOGIN_BY);
        }
        if (passportPostResult.has(EXTERNAL_TOKEN)) {
            externalToken = passportPostResult.getString(EXTERNAL_TOKEN);
        }
        if (passportPostResult.has(AUTH_EXPIRE)) {
            authExpire = passportPostResult.getString(AUTH_EXPIRE);
        }
    }

    public void setMobileUser(MobileUser mobileUser) {
        this.mobileUser = mobileUser;
    }

    /**
     * Rewrites the whole cache in one commit. A null context is silently ignored.
     */
    public void storeSession(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // SharedPreferences applies clear() before the puts in the same editor, whatever the call
        // order. A user that is now null therefore drops any MOBILE_USER or FACEBOOK_USER saved by
        // an earlier store.
        editor.clear();
        editor.putBoolean(HAS_SESSION, true);
        editor.putString(ACTIVE_PASSPORT_ID, activePassportId);
        editor.putString(ACTIVE_WORKS_COOKIE, activeWorksCookie);
        editor.putString(AUTH_CODE, authCode);
        editor.putString(ACCESS_TOKEN, access_token);
        editor.putString(TOKEN_TYPE, token_type);
        editor.putString(APPLICATION_ID, application_id);
        editor.putString(ACTIVE_EID, active_eid);
        editor.putString(ACTIVE_USERNAME, active_username);
        editor.putString(ACTIVE_EXPIRED_DATETIME, active_expired_datetime);
        editor.putString(REFRESH_TOKEN, refresh_token);
        editor.putInt(LOGIN_BY, loginBy);
        editor.putString(EXTERNAL_TOKEN, externalToken);
        editor.putString(AUTH_EXPIRE, authExpire);

        if (mobileUser != null) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                String mobileUserJson = mapper.writeValueAsString(mobileUser);
                editor.putString(MOBILE_USER, mobileUserJson);
            } catch (JsonProcessingException e) {
                Log.e(TAG, "JsonProcessingException", e);
            }
        }

        if (facebookUser != null) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                String facebookUserJson = mapper.writeValueAsString(facebookUser);
                editor.putString(FACEBOOK_USER, facebookUserJson);
            } catch (JsonProcessingException e) {
                Log.e(TAG, "JsonProcessingException", e);
            }
        }

        // commit() writes synchronously, so getSessionFromCache sees the new values as soon as
        // this returns.
        editor.commit();
    }

    @Override
    public String toString() {
        return "PassportSession{" +
                "activePassportId='" + activePassportId + '\'' +
                ", activeWorksCookie='" + activeWorksCookie + '\'' +
                ", authCode='" + authCode + '\'' +
                ", access_token='" + access_token + '\'' +
                ", token_type='" + token_type + '\'' +
                ", application_id='" + application_id + '\'' +
                ", active_eid='" + active_eid + '\'' +
                ", active_username='" + active_username + '\'' +
                ", active_expired_datetime='" + active_expired_datetime + '\'' +
                ", refresh_token='" + refresh_token + '\'' +
                ", loginBy=" + loginBy +
                ", externalToken='" + externalToken + '\'' +
                ", authExpire='" + authExpire + '\'' +
                ", mobileUser=" + mobileUser +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor field for field. Only the strings and
        // loginBy go into the parcel, so a copy made from it has null mobileUser and facebookUser.
        writeStringToParcel(dest, activePassportId);
        writeStringToParcel(dest, activeWorksCookie);
        writeStringToParcel(dest, authCode);
        writeStringToParcel(dest, access_token);
        writeStringToParcel(dest, token_type);
        writeStringToParcel(dest, application_id);
        writeStringToParcel(dest, active_eid);
        writeStringToParcel(dest, active_username);
        writeStringToParcel(dest, active_expired_datetime);
        writeStringToParcel(dest, refresh_token);
        dest.writeInt(loginBy);
        writeStringToParcel(dest, externalToken);
        writeStringToParcel(dest, authExpire);
    }

    private boolean isStringAvailableInParcel(Parcel in) {
        // Reads the int flag that writeStringToParcel writes. A non-zero flag means a string
        // follows.
        return in.readInt() != 0;
    }

    private void writeStringToParcel(Parcel dest, String value) {
        // Empty and null strings both become a 0 flag with no string after it, so "" comes back as
        // null.
        if (TextUtils.isEmpty(value)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(value);
        }
    }

    private PassportSession(Parcel in) {
        if (isStringAvailableInParcel(in)) activePassportId = in.readString();
        if (isStringAvailableInParcel(in)) activeWorksCookie = in.readString();
        if (isStringAvailableInParcel(in)) authCode = in.readString();
        if (isStringAvailableInParcel(in)) access_token = in.readString();
        if (isStringAvailableInParcel(in)) token_type = in.readString();
        if (isStringAvailableInParcel(in)) application_id = in.readString();
        if (isStringAvailableInParcel(in)) active_eid = in.readString();
        if (isStringAvailableInParcel(in)) active_username = in.readString();
        if (isStringAvailableInParcel(in)) active_expired_datetime = in.readString();
        if (isStringAvailableInParcel(in)) refresh_token = in.readString();
        // loginBy is written as a bare int with no flag, so no flag is read before it. Moving it
        // breaks every later field.
        loginBy = in.readInt();
        if (isStringAvailableInParcel(in)) externalToken = in.readString();
        if (isStringAvailableInParcel(in)) authExpire = in.readString();
    }

    public static final Parcelable.Creator<PassportSession> CREATOR = new Parcelable.Creator<PassportSession>() {

        @Override
        public PassportSession createFromParcel(Parcel source) {
            // Used by Android, including getParcelableArrayListExtra-style lookups and intent
            // extras, to rebuild a session from the parcel.
            return new PassportSession(source);
        }

        @Override
        public PassportSession[] newArray(int size) {
            return new PassportSession[size];
        }
    };
}

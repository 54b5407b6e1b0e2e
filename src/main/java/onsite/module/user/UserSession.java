/*
 * Holds the process-wide passport session and the Person built from it. init stores the context
 * and loads the cached session, and setPassportSession replaces that session after sign-in; both
 * rebuild the Person. While no session exists, the accessors return null and the validity checks
 * return false. updateToken writes refreshed token data into the session and saves it once init
 * has supplied a context.
 */
package onsite.module.user;

import android.content.Context;
import android.text.TextUtils;

import com.pelvivio.passport.data.MobileUser;
import com.pelvivio.passport.data.PassportSession;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.log.Logger;

import onsite.module.user.passport.PassportApi;
import onsite.module.user.passport.RefreshTokenResults;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {

    private static final String TAG = UserSession.class.getSimpleName();

    private Context mContext;

    private PassportSession mPassportSession;

    private Person mPerson;


    public static UserSession getInstance() {
        return LazyLoader.SINGLETON;
    }

    /**
     * The holder's constant is initialised on the first getInstance call, which gives lazy
     * creation that class loading makes thread-safe.
     */
    private interface LazyLoader {
        UserSession SINGLETON = new UserSession();
    }

    void init(Context context) {
        mContext = context;
        mPassportSession = PassportSession.getSessionFromCache(context);
        initPerson();
    }

    private void initPerson() {
        // Returns without clearing mPerson, so an earlier Person remains when the session or its
        // user is null.
        if (mPassportSession == null) {
            return;
        }
        MobileUser user = mPassportSession.getMobileUser();
        if (user == null) {
            return;
        }
        mPerson = new Person();
        // A null user id stays null instead of becoming the string "null".
        mPerson.id = user.getUserId() == null ? null : user.getUserId().toString();
        mPerson.firstName = user.getFirstName();
        mPerson.lastName = user.getLastName();
        mPerson.enterprisePersonId = user.getEnterprisePersonUuid();
    }

    public Person getLoginedPerson() {
        // Tries the build again lazily, because init may have found no cached session or user.
        if (mPerson == null) {
            initPerson();
        }
        return mPerson;
    }

    public String getCookie() {
        return mPassportSession != null ? mPassportSession.getCookies() : null;
    }

    public String getActiveWorksCookie() {
        return mPassportSession != null ? mPassportSession.getActiveWorksCookie() : null;
    }

    public String getRefreshToken() {
        return mPassportSession != null ? mPassportSession.getRefreshToken() : null;
    }

    void setPassportSession(PassportSession session) {
        mPassportSession = session;
        initPerson();
    }

    public synchronized boolean isTokenValid() {
        if (mPassportSession == null) {
            return false;
        }
        return !mPassportSession.isTokenExpired() && !TextUtils.isEmpty(getCookie());
    }

    public synchronized boolean isAuthValid() {
        if (mPassportSession == null) {
            return false;
        }

        if (mPassportSession.getAuthExpire() == null) {
            return false;
        }

        // An auth expiry stored as the literal text "null" counts as missing, just like a Java
        // null.
        if (mPassportSession.getAuthExpire().equalsIgnoreCase("null")) {
            return false;
        }

        if (mPassportSession.isAuthExpired()) {
            return false;
        }

        // An expired token is still acceptable as long as the session can refresh it.
        if (mPassportSession.isTokenExpired() && !mPassportSession.canRefreshToken()) {
            return false;
        }

        return true;
    }

    public synchronized void updateToken(RefreshTokenResults result) {
        // The result is serialised with Jackson and then parsed again as an org.json object for
        // setJsonData. A failure in either step is logged, and the session is then not stored.
        ObjectMapper mapper = new ObjectMapper();
        String tokenData = null;
        try {
            tokenData = mapper.writeValueAsString(result);

            JSONObject json = new JSONObject(tokenData);
            mPassportSession.setJsonData(json);
            if (mContext != null) {
                mPassportSession.storeSession(mContext);
            }
        } catch (JSONException | JsonProcessingException e) {
            Logger.error(UserSession.class, e, "JSONException");
        }
    }

    public boolean refreshToken() {
        // Short-circuits, so PassportApi.refreshToken runs only when a session exists and reports
        // that it can refresh.
        return mPassportSession != null && mPassportSession.canRefreshToken() && PassportApi.refreshToken();
    }

    public String getUserName() {
        return mPassportSession != null ? mPassportSession.getActiveUsername() : null;
    }
}

/*
 * Keeps the last login's email and password hash in a lazily created singleton and saves them to
 * app-local storage. init must run before saveEmail, saveLogin or setAccessKey, which use mLogin
 * without a null check. isPasswordValid simply returns false before init. A password is checked by
 * hashing the candidate the same way and comparing the result with the stored string. Token
 * refresh is handed to UserSession.
 */
package com.pelvivio.aps.onsite.service;

import android.app.Application;
import android.util.Base64;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.util.LoginTimeStamp;

import onsite.module.user.UserModule;
import onsite.module.user.UserSession;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class UserService {

    public static class Login {

        /**
         * Both values are read from storage when Login is built, so they reflect storage at init
         * time.
         */
        String username = getLocalDataStorage().getFromAppLocal("last_login_email");
        String accessKey = getLocalDataStorage().getFromAppLocal("last_login_pass");

        Login() {}

        /**
         * Returns false when no hash has been stored, since a hash never equals null.
         */
        boolean isPasswordValid(String password) {
            return hash(password).equals(accessKey);
        }
    }

    /**
     * The singleton is created when getInstance first touches this holder. The JVM makes that
     * class initialization thread-safe.
     */
    private interface LazyLoader {
        UserService SINGLETON = new UserService();
    }

    public static UserService getInstance() {
        return LazyLoader.SINGLETON;
    }

    private Login mLogin;

    private static LocalDataStorageInterface getLocalDataStorage() {
        return OnSiteApplication.getInstance().getService().getLocalDataStorage();
    }

    public static void init(Application application) {
        UserModule.init(application);
        getInstance().initService(application);
    }

    private void initService(Application application) {
        mLogin = new Login();
    }

    public static boolean isPasswordValid(String password) {
        return getInstance().mLogin != null && getInstance().mLogin.isPasswordValid(password);
    }

    /**
     * Returns true at once if the current token is still valid, and only otherwise asks
     * UserSession to refresh.
     */
    public static boolean refreshToken() {
        boolean refreshed = UserSession.getInstance().isTokenValid();
        if (!refreshed) {
            refreshed = UserSession.getInstance().refreshToken();
        }

        return refreshed;
    }

    public static void saveEmail(String email) {
        getInstance().mLogin.username = email;
        getLocalDataStorage().saveToAppLocal("last_login_email", email);
    }

    /**
     * Saves whatever hash mLogin holds, so setAccessKey must be called first for a new password to
     * be kept. The login timestamp and session cookie are saved alongside it.
     */
    public static void saveLogin() {
        getLocalDataStorage().saveToAppLocal("last_login_pass", getInstance().mLogin.accessKey);
        getLocalDataStorage().saveToAppLocal("last_login_timestamp", LoginTimeStamp.getTimeStampString());
        getLocalDataStorage().saveToAppLocal("cookie_st", UserSession.getInstance().getActiveWorksCookie());
    }

    public static void setAccessKey(String password) {
        getInstance().mLogin.accessKey = hash(password);
    }

    /** The password is kept only as a PBKDF2 hash, salted with this installation's id. */
    private static String hash(String password) {
        try {
            // The salt is the installation id, so a saved hash verifies only while that id stays
            // the same. 10000 iterations with a 256-bit output give 32 bytes, which encode to a
            // 44-character Base64 string without line breaks.
            byte[] salt = OnSiteApplication.getInstance().getUuid().getBytes(StandardCharsets.UTF_8);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            return Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Rethrown unchecked, so callers do not handle a checked exception.
            throw new IllegalStateException(e);
        }
    }

}

/*
 * Stand-in for the Facebook SDK's LoginManager (a sign-in service; the SDK is not served here).
 * There is no login screen: a login succeeds with the token given beforehand through
 * giveToken (it becomes the current token; the permissions asked for that it lacks are
 * reported as denied), and reports cancel when none was given. The answer comes on the main
 * thread through the callback registered last.
 */
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;
    private AccessToken givenToken;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Stand-in only: the token the next login answers with; null makes it report cancel. */
    public synchronized void giveToken(AccessToken token) {
        givenToken = token;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        final FacebookCallback<LoginResult> cb = callback;
        final AccessToken token;
        synchronized (this) {
            token = givenToken;
            givenToken = null;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cb == null) {
                return;
            }
            if (token == null) {
                cb.onCancel();
                return;
            }
            Set<String> granted = new HashSet<>();
            Set<String> denied = new HashSet<>();
            for (String permission : permissions) {
                (token.getPermissions().contains(permission) ? granted : denied).add(permission);
            }
            AccessToken.setCurrentAccessToken(token);
            cb.onSuccess(new LoginResult(token, granted, denied));
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}

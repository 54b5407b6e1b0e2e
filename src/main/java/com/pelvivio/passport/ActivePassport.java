package com.pelvivio.passport;

import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.RequestQueue;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.event.PassportEvent;
import com.pelvivio.passport.event.PassportLifecycleEvent;
import com.pelvivio.passport.fragments.AbsForgotPwdFragment;
import com.pelvivio.passport.fragments.AbsJoinFragment;
import com.pelvivio.passport.fragments.AbsPassportFragment;
import com.pelvivio.passport.fragments.AbsSignInFragment;
import com.pelvivio.passport.fragments.PassportFragment;
import com.pelvivio.passport.groups.FacebookLoginGroup;
import com.pelvivio.passport.server.PassportError;

import java.util.List;

/**
 * Entry point of the Passport library. The constructor sets the library-wide state that every
 * request reads through the static getters: the request queue, the server environment and the
 * OAuth client of the app.
 */
public class ActivePassport {

    /**
     * Passport server environments. Each one has a Passport base URL (/oauth2/*, /api/*, /facade,
     * /logout, /waiver) and a mobile base URL (/api, /fitness). The built-in URLs are placeholders;
     * the app points an environment at its own servers with setUrls.
     */
    public enum ENV {
        QA("https://passport.qa.example", "https://mobile.qa.example"),
        STAGE("https://passport.stage.example", "https://mobile.stage.example"),
        INT("https://passport.int.example", "https://mobile.int.example"),
        PERF("https://passport.perf.example", "https://mobile.perf.example"),
        PROD("https://passport.example", "https://mobile.example"),
        PINT("https://passport.pint.example", "https://mobile.pint.example"),
        REG("https://passport.reg.example", "https://mobile.reg.example");

        private String url;
        private String mobileUrl;

        ENV(String url, String mobileUrl) {
            this.url = url;
            this.mobileUrl = mobileUrl;
        }

        /**
         * Null keeps the current value. Returns this for chaining.
         */
        public ENV setUrls(String url, String mobileUrl) {
            if (url != null) {
                this.url = url;
            }
            if (mobileUrl != null) {
                this.mobileUrl = mobileUrl;
            }
            return this;
        }
    }

    /**
     * The environment a request is built against: the env's URLs, read on every call, plus the
     * app's OAuth client.
     */
    public static class Environment {
        private final ENV env;
        private final String appId;
        private final String appSecret;
        private final String redirectUrl;

        Environment(ENV env, String appId, String appSecret, String redirectUrl) {
            this.env = env;
            this.appId = appId;
            this.appSecret = appSecret;
            this.redirectUrl = redirectUrl;
        }

        public ENV getEnv() {
            return env;
        }

        public String getUrl() {
            return env.url;
        }

        public String getMobileUrl() {
            return env.mobileUrl;
        }

        public String getAppId() {
            return appId;
        }

        public String getAppSecret() {
            return appSecret;
        }

        public String getRedirectUrl() {
            return redirectUrl;
        }

        /**
         * Null: the requests send the device's locale.
         */
        public String getLocale() {
            return null;
        }
    }

    private static RequestQueue queue;
    private static Environment environment;
    private static boolean needsUserInfo;
    private static String appName;
    private static Integer apiVersion;

    /**
     * @param appId         OAuth client id
     * @param appSecret     OAuth client secret
     * @param redirectUrl   OAuth redirect URI, only sent as a parameter
     * @param needsUserInfo true: a sign-in also loads the mobile user
     */
    public ActivePassport(RequestQueue queue, ENV env, String appId, String appSecret,
                          String redirectUrl, boolean needsUserInfo) {
        ActivePassport.queue = queue;
        ActivePassport.environment = new Environment(env, appId, appSecret, redirectUrl);
        ActivePassport.needsUserInfo = needsUserInfo;
    }

    public void setOptionalFacebookPermissions(List<String> permissions) {
        FacebookLoginGroup.setOptionalPermissions(permissions);
    }

    public static RequestQueue getQueue() {
        return queue;
    }

    public static Environment getEnvironment() {
        return environment;
    }

    /**
     * Null: the user is loaded with the plain getLoggedInUser request.
     */
    public static String getAppName() {
        return appName;
    }

    public static Integer getApiVersion() {
        return apiVersion;
    }

    public static boolean isNeedsUserInfo() {
        return needsUserInfo;
    }

    /**
     * Host of the legacy fragments (SignInFragment, SignUpFragment, ForgotPasswordFragment).
     */
    public interface PassportListener {
        void onGotSession(PassportSession session);

        void onErrorResponse(Exception error);

        void onFinishRevokeRefreshToken();

        void onFinishedLogout();

        void onForgotPasswordCompleted();

        /**
         * Null: back to the previous screen.
         */
        void onFragmentChanged(PassportFragment fragment);

        /**
         * A pending error for the sign-in screen to show, or null; it is cleared by the call.
         */
        PassportError consumePassportError();

        String getEmail();

        void reportError(PassportError error, String email);

        /**
         * False stops the sign-in with this email.
         */
        boolean onVerifyEmail(String email);
    }

    public interface PassportEventListener {
        void onPassportEvent(PassportEvent event);
    }

    public interface PassportUiListener {
        void showErrorDialog(Context context, String message);

        void showErrorDialogWithAction(Context context, String title, String message, String button,
                                       DialogInterface.OnClickListener listener);

        void showLoading(String purpose);

        void hideLoading();
    }

    public interface PassportUiTransitionListener {
        void pushFragment(int containerId, AbsPassportFragment fragment, String tag);
    }

    public interface PassportLifecycleListener {
        void onPassportLifecycle(PassportLifecycleEvent event);
    }

    /**
     * The arguments of the four screens, so that the screen opened next gets the others' too and
     * can navigate on.
     */
    public static class UiBinding {
        private final AbsSignInFragment.Arguments signIn;
        private final AbsJoinFragment.Arguments signUp;
        private final AbsForgotPwdFragment.Arguments forgotPwd;
        private final AbsForgotPwdFragment.Arguments resetPwd;

        public UiBinding(AbsSignInFragment.Arguments signIn, AbsJoinFragment.Arguments signUp,
                         AbsForgotPwdFragment.Arguments forgotPwd, AbsForgotPwdFragment.Arguments resetPwd) {
            this.signIn = signIn;
            this.signUp = signUp;
            this.forgotPwd = forgotPwd;
            this.resetPwd = resetPwd;
        }

        public AbsSignInFragment.Arguments bindWithSignIn() {
            if (signIn == null) {
                return null;
            }
            return signIn.addJoinArguments(signUp).addForgotPwdArguments(forgotPwd)
                    .addResetPwdArguments(resetPwd).addSelf(signIn);
        }

        public AbsJoinFragment.Arguments bindWithJoin() {
            if (signUp == null) {
                return null;
            }
            return signUp.addSignInArguments(signIn).addForgotPwdArguments(forgotPwd)
                    .addResetPwdArguments(resetPwd).addSelf(signUp);
        }
    }
}

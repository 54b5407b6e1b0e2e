/*
 * Tests the sign-in library's screens and session calls end to end against the local server that
 * StandInRule starts for each test. Host is an activity with a single FrameLayout; library
 * fragments are pushed into it, and it records every PassportEvent it receives. ListenerHost adds
 * the older listener interface and forwards its session callbacks into a SessionCalls. Helpers
 * type into fields by view id, tap buttons and, for waivers, run the activity the host started for
 * a result and return its result to the host. The session tests first sign in through the app's
 * own screen, then use the PassportSession the library cached.
 */
package com.pelvivio.passport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.pelvivio.aps.onsite.Screens;
import com.pelvivio.aps.onsite.StandInRule;
import com.pelvivio.aps.onsite.service.UserService;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.event.PassportEvent;
import com.pelvivio.passport.fragments.AbsForgotPwdFragment;
import com.pelvivio.passport.fragments.AbsJoinFragment;
import com.pelvivio.passport.fragments.AbsSignInFragment;
import com.pelvivio.passport.fragments.ActiveResetPwdFragment;
import com.pelvivio.passport.fragments.ActiveSignInFragment;
import com.pelvivio.passport.fragments.PassportFragment;
import com.pelvivio.passport.fragments.SignInFragment;
import com.pelvivio.passport.groups.LogoutGroup;
import com.pelvivio.passport.server.PassportError;
import com.pelvivio.passport.utils.FragmentTransitionsUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import onsite.module.user.UserModule;
import onsite.module.user.UserSession;
import standin.StandIn;

/**
 * The sign-in library's public calls against the stand-in server, after the app's start (its Application sets the
 * library up). Nothing in the app hosts the library's screens, so a plain screen here hosts them, as an app using
 * the library does, and takes the events they publish.
 */
@RunWith(RobolectricTestRunner.class)
public class PassportLibraryTest {

    /**
     * Tests read accounts from the server's data through standIn.server, for example to see what a
     * join stored.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();

    /** A screen of an app that uses the library: it shows the library's screens and takes their events. */
    public static class Host extends AppCompatActivity implements ActivePassport.PassportEventListener {
        /**
         * Events are kept in arrival order and never cleared, so waitForEvent always answers with
         * the earliest event of the requested type.
         */
        final List<PassportEvent> events = new ArrayList<>();
        FrameLayout container;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The library's theme is set before super.onCreate so that it applies to the views the
            // library's fragments inflate.
            setTheme(R.style.PassportTheme);
            super.onCreate(savedInstanceState);
            container = new FrameLayout(this);
            // A fixed id lets fragments be pushed into this container and found again by shown().
            container.setId(android.R.id.custom);
            setContentView(container);
        }

        @Override
        public void onPassportEvent(PassportEvent event) {
            events.add(event);
        }

        PassportEvent waitForEvent(PassportEvent.Type type) {
            // Waits up to 15000 ms and ignores the wait's result. When no event of the type
            // arrived, orElseThrow fails with every event received so far in the message.
            Screens.waitFor(15000, () -> events.stream().anyMatch(e -> e.getType() == type));
            return events.stream().filter(e -> e.getType() == type).findFirst().orElseThrow(
                    () -> new AssertionError("no " + type + " event; events: " + events));
        }

        /**
         * Returns the fragment now in the container; tests compare its tag with the library
         * fragments' TAG constants.
         */
        Fragment shown() {
            return getSupportFragmentManager().findFragmentById(container.getId());
        }
    }

    /** A screen that shows the library's older screens, which report to their host as a PassportListener. */
    public static class ListenerHost extends Host implements ActivePassport.PassportListener {
        /**
         * Only onGotSession and onErrorResponse are forwarded to calls, so a test waits on
         * calls.answered(). The other listener methods do nothing, onVerifyEmail answers true, and
         * no stored error or email is offered.
         */
        final SessionCalls calls = new SessionCalls();

        @Override public void onGotSession(PassportSession session) { calls.onGotSession(session); }
        @Override public void onErrorResponse(Exception error) { calls.onErrorResponse(error); }
        @Override public void onFinishRevokeRefreshToken() { }
        @Override public void onFinishedLogout() { }
        @Override public void onForgotPasswordCompleted() { }
        @Override public void onFragmentChanged(PassportFragment fragment) { }
        @Override public PassportError consumePassportError() { return null; }
        @Override public String getEmail() { return null; }
        @Override public void reportError(PassportError error, String email) { }
        @Override public boolean onVerifyEmail(String email) { return true; }
    }

    /** The library's callbacks of a session call (refresh, revoke) as a host gets them. */
    static class SessionCalls implements ActivePassport.PassportListener {
        /**
         * Each field holds what its callback last delivered. answered() turns true as soon as any
         * one is set, so a waiting test stops at the first outcome: a session, an error or a
         * revoke.
         */
        PassportSession session;
        Exception error;
        boolean revoked;

        @Override public void onGotSession(PassportSession session) { this.session = session; }
        @Override public void onErrorResponse(Exception error) { this.error = error; }
        @Override public void onFinishRevokeRefreshToken() { revoked = true; }
        @Override public void onFinishedLogout() { }
        @Override public void onForgotPasswordCompleted() { }
        @Override public void onFragmentChanged(PassportFragment fragment) { }
        @Override public PassportError consumePassportError() { return null; }
        @Override public String getEmail() { return null; }
        @Override public void reportError(PassportError error, String email) { }
        @Override public boolean onVerifyEmail(String email) { return true; }

        boolean answered() {
            return session != null || error != null || revoked;
        }
    }

    /**
     * Calls LoginManager's logOut after every test, whether or not the test used Facebook.
     */
    @After
    public void facebookLogsOut() {
        LoginManager.getInstance().logOut();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The host showing the library's sign-in screen, pushed as the library pushes its screens. */
    private static Host signInScreen() {
        // setup() takes the activity through create, start and resume, so the container exists
        // before the sign-in fragment is pushed. Screens.idle then runs the queued work so the
        // fragment is attached on return.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        FragmentTransitionsUtils.pushFragment(host, host.container.getId(), ActiveSignInFragment.newInstance());
        Screens.idle();
        return host;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The host showing the library's join screen, opened from the sign-in screen's join link. */
    private static Host joinScreen() {
        Host host = signInScreen();
        host.findViewById(R.id.join_txtview).performClick();
        Screens.idle();
        return host;
    }

    /** Fills in the join screen the host shows (the password in both of its fields) and taps its join button. */
    private static void join(Activity host, String firstName, String lastName, String email, String password, String dob) {
        type(host, R.id.firstname_edtxt, firstName);
        type(host, R.id.lastname_editxt, lastName);
        type(host, R.id.email_editxt_signup, email);
        type(host, R.id.pwd_editxt_signup, password);
        type(host, R.id.confirm_pwd_editxt, password);
        type(host, R.id.dob_editxt, dob);
        host.findViewById(R.id.signup_button).performClick();
    }

    /** Types the email and the password into the sign-in screen the host shows, and taps its sign-in button. */
    private static void signIn(Activity host, String email, String password) {
        type(host, R.id.email_edtxt, email);
        type(host, R.id.pwd_edtxt, password);
        host.findViewById(R.id.signin_button).performClick();
    }

    /** Agrees to each waiver of the waiver screen the host started, and hands its result back to the host. */
    private static List<String> agreeToWaivers(Host host) {
        // Waits up to 15000 ms for the host to start an activity for a result, then starts that
        // intent itself. Robolectric only records activities started this way. Each pass of the
        // loop records the URL the waiver's WebView last loaded and taps the agree menu item. The
        // loop ends when the waiver screen finishes, so the list holds one URL per page agreed to.
        Screens.waitFor(15000, () -> shadowOf(host).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull("the waiver screen opens", request);
        Activity waivers = Screens.start(request.intent);
        List<String> pages = new ArrayList<>();
        while (!waivers.isFinishing()) {
            pages.add(shadowOf((WebView) waivers.findViewById(R.id.web_view)).getLastLoadedUrl());
            shadowOf(waivers).clickMenuItem(R.id.agree);
        }
        // Returns the waiver screen's result code to the host with no data intent, then idles so
        // the host can act on it.
        shadowOf(host).receiveResult(request.intent, shadowOf(waivers).getResultCode(), null);
        Screens.idle();
        return pages;
    }

    /** The message of the dialog the screen shows (not of its progress dialog). */
    private static String dialogMessage() {
        // ProgressDialog is a subclass of AlertDialog, so a showing progress dialog could be the
        // latest dialog. The wait skips it until a message dialog is showing. The message is read
        // even when the 15000 ms wait ran out.
        Screens.waitFor(15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Signs in on the app's own screen, waits up to 10000 ms for the screen that follows, and
     * returns the session the library cached.
     */
    private static PassportSession signInFromTheApp() {
        Screens.signIn("staff@example.com", "Checkin2026");
        assertNotNull(Screens.next(10000));
        return PassportSession.getSessionFromCache(app());
    }

    @Test
    public void signInScreenSignsIn() {
        Host host = signInScreen();
        signIn(host, "staff@example.com", "Checkin2026");

        // The event's error becomes the failure message. The session must carry user id 1001 and
        // the same cookies as the session in the cache.
        PassportEvent event = host.waitForEvent(PassportEvent.Type.SignIn);
        assertFalse(String.valueOf(event.getError()), event.hasError());
        PassportSession session = ((PassportEvent.SessionEvent) event).getSession();
        assertEquals(Long.valueOf(1001), session.getMobileUser().getUserId());
        assertEquals(session.getCookies(), PassportSession.getSessionFromCache(app()).getCookies());
    }

    @Test
    public void signInScreenShowsTheServersError() {
        Host host = signInScreen();
        signIn(host, "staff@example.com", "Wrong2026");

        assertEquals("The email address or password is incorrect.", dialogMessage());
        // Besides the dialog, the sign-in event must arrive carrying an error.
        assertTrue(host.waitForEvent(PassportEvent.Type.SignIn).hasError());
    }

    @Test
    public void signInScreenOffersTheResetForAWeakPassword() {
        Host host = signInScreen();
        signIn(host, "weak@example.com", "abc");

        assertEquals(host.getString(R.string.passport_error_insufficient_pwd_strength_message), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // Confirming the weak-password dialog shows the reset fragment inside the same host rather
        // than starting a new activity.
        assertEquals(ActiveResetPwdFragment.TAG, host.shown().getTag());
    }

    @Test
    public void olderSignInScreenHandsTheSessionToItsHost() {
        // SignInFragment is added with commitNow instead of being pushed, and it reports to its
        // host through PassportListener rather than through events.
        ListenerHost host = Robolectric.buildActivity(ListenerHost.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(host.container.getId(), SignInFragment.newInstance(true)).commitNow();
        signIn(host, "staff@example.com", "Checkin2026");

        assertTrue(Screens.waitFor(15000, host.calls::answered));
        assertNull(host.calls.error);
        assertNotNull(host.calls.session.getCookies());
        assertFalse(host.calls.session.isTokenExpired());
    }

    @Test
    public void joinScreenAcceptsTheWaiversCreatesTheAccountAndSignsIn() {
        Host host = joinScreen();
        assertEquals(AbsJoinFragment.TAG, host.shown().getTag());
        // The expected order is two waiver pages, a SignUp event without an error, then a SignIn
        // event for the new account, and finally the sign-in fragment showing again.
        join(host, "Jo", "Joiner", "jo@example.com", "Joined2026", "3/7/1990");

        assertEquals(2, agreeToWaivers(host).size());
        assertFalse(host.waitForEvent(PassportEvent.Type.SignUp).hasError());
        // The date typed as 3/7/1990, month first, is expected at the server as 07/03/1990, day
        // first with two digits each.
        assertEquals("07/03/1990", standIn.server.data.account("jo@example.com").get("dob").getAsString());
        PassportEvent signedIn = host.waitForEvent(PassportEvent.Type.SignIn);
        assertFalse(String.valueOf(signedIn.getError()), signedIn.hasError());
        assertEquals("jo@example.com", ((PassportEvent.SessionEvent) signedIn).getSession().getActiveUsername());
        assertEquals(AbsSignInFragment.TAG, host.shown().getTag());
    }

    @Test
    public void joinScreenRefusesAPersonUnderThirteen() {
        Host host = joinScreen();
        // Born on January 1 twelve years before the current year, the person is twelve on every
        // day of this year. The join is refused, no waiver screen starts and no account reaches
        // the server.
        join(host, "Kid", "Young", "kid@example.com", "Young2026", "1/1/" + (Calendar.getInstance().get(Calendar.YEAR) - 12));

        assertTrue(dialogMessage().contains(host.getString(R.string.signup_overage_txt)));
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertNull(standIn.server.data.account("kid@example.com"));
    }

    @Test
    public void joinScreenRefusesAPersonADayShortOfThirteen() {
        Host host = joinScreen();
        // Going back thirteen years and forward one day puts the thirteenth birthday tomorrow.
        // Calendar.MONTH counts from 0, hence the + 1. The add rolls over month ends, so a run on
        // a month's last day types the first of the next month.
        Calendar dob = Calendar.getInstance();
        dob.add(Calendar.YEAR, -13);
        dob.add(Calendar.DAY_OF_MONTH, 1);
        join(host, "Kid", "Young", "kid@example.com", "Young2026", (dob.get(Calendar.MONTH) + 1) + "/" + dob.get(Calendar.DAY_OF_MONTH) + "/" + dob.get(Calendar.YEAR));

        assertTrue(dialogMessage().contains(host.getString(R.string.signup_overage_txt)));
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertNull(standIn.server.data.account("kid@example.com"));
    }

    @Test
    public void joinButtonWorksAgainAfterTheWaiversFailToLoad() {
        // The server answers every /facade request with 503 and the text "down". The test expects
        // the service-unavailable message and the join button enabled again.
        standIn.server.route("/facade", r -> StandIn.Response.text(503, "down"));
        Host host = joinScreen();
        join(host, "Jo", "Joiner", "jo@example.com", "Joined2026", "3/7/1990");

        assertEquals(host.getString(R.string.passport_service_unavailable), dialogMessage());
        assertTrue(host.findViewById(R.id.signup_button).isEnabled());
    }

    @Test
    public void forgotPasswordScreenSendsTheReset() {
        Host host = signInScreen();
        host.findViewById(R.id.fgtpwd_txtvw).performClick();
        Screens.idle();
        assertEquals(AbsForgotPwdFragment.TAG, host.shown().getTag());
        type(host, R.id.fgetpwd_email_edtxt, "staff@example.com");
        host.findViewById(R.id.resetPwd_button).performClick();

        assertFalse(host.waitForEvent(PassportEvent.Type.ForgotPassword).hasError());
    }

    @Test
    public void expiredWaiversAreAcceptedAgainAtSignIn() {
        Host host = signInScreen();
        // Signing in with this account starts the waiver screen before the sign-in event. The
        // screen loads waivers 501 and 502 in en_US, in that order, from the local server's port,
        // and afterwards the server records the account's waivers as accepted.
        signIn(host, "renew@example.com", "Renew2026");

        List<String> pages = agreeToWaivers(host);
        assertEquals(Arrays.asList(
                "http://127.0.0.1:" + StandIn.PORT + "/waiver?waiverId=501&waiverLocale=en_US",
                "http://127.0.0.1:" + StandIn.PORT + "/waiver?waiverId=502&waiverLocale=en_US"), pages);
        PassportEvent event = host.waitForEvent(PassportEvent.Type.SignIn);
        assertFalse(String.valueOf(event.getError()), event.hasError());
        assertTrue(standIn.server.data.account("renew@example.com").get("waiversAccepted").getAsBoolean());
    }

    @Test
    public void facebookLoginSignsInTheAccountOfTheToken() {
        // The token handed to giveToken belongs to user 1001 and expires an hour (3600_000 ms)
        // from now. The session cached after the Facebook link is tapped must be a Facebook login
        // carrying this token.
        LoginManager.getInstance().giveToken(new AccessToken("fb-token-staff-1001", "fb-1001", "Sam Staff",
                "staff@example.com", Arrays.asList("public_profile", "email", "user_friends"), null,
                new Date(System.currentTimeMillis() + 3600_000L)));
        Host host = signInScreen();
        host.findViewById(R.id.facebook_signin_txtvw).performClick();

        PassportEvent event = host.waitForEvent(PassportEvent.Type.FbSignIn);
        assertFalse(String.valueOf(event.getError()), event.hasError());
        PassportSession session = PassportSession.getSessionFromCache(app());
        assertEquals(PassportSession.LOGIN_BY_FACEBOOK, session.getLoginBy());
        assertEquals("fb-token-staff-1001", session.getExternalToken());
        assertEquals(Long.valueOf(1001), session.getMobileUser().getUserId());
    }

    @Test
    public void facebookTokenOfAnEarlierLoginSignsIn() {
        // The token of an earlier Facebook login of this app, with the permissions it asked for.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-staff-1001", "fb-1001", "Sam Staff",
                "staff@example.com", Arrays.asList("public_profile", "email", "user_friends"), null,
                new Date(System.currentTimeMillis() + 3600_000L)));
        PassportSession[] signedIn = new PassportSession[1];
        // The session lands in an array because the anonymous listener can write only to an
        // effectively final local. A failed sign-in throws inside the callback instead of leaving
        // the wait to time out.
        new ActivePassportApi(new Handler(Looper.getMainLooper())).fbTokenLogin(app(), new ActivePassportApi.SignInListener() {
            @Override
            public void onSignedIn(PassportEvent.Type eventType, PassportSession session) {
                signedIn[0] = session;
            }

            @Override
            public void onSignInFailed(PassportEvent.Type eventType, VolleyError error) {
                throw new AssertionError(error);
            }
        });

        assertTrue(Screens.waitFor(15000, () -> signedIn[0] != null));
        assertEquals(Long.valueOf(1001), signedIn[0].getMobileUser().getUserId());
        assertEquals(signedIn[0].getCookies(), PassportSession.getSessionFromCache(app()).getCookies());
    }

    @Test
    public void logoutClearsTheSession() {
        signInFromTheApp();
        List<PassportEvent> events = new ArrayList<>();
        // Nothing is called on LogoutGroup after it is built, yet events arrive, so its
        // constructor starts the logout. The first event must carry no error, and no session may
        // remain cached.
        new LogoutGroup(app(), events::add);

        assertTrue(Screens.waitFor(10000, () -> !events.isEmpty()));
        assertFalse(String.valueOf(events.get(0).getError()), events.get(0).hasError());
        assertNull(PassportSession.getSessionFromCache(app()));
    }

    @Test
    public void sessionRefreshesItsToken() {
        PassportSession signedIn = signInFromTheApp();
        String accessToken = signedIn.getAccessToken();
        SessionCalls calls = new SessionCalls();
        // The refreshed session must carry a new access token that is not expired.
        signedIn.refreshToken(app(), calls);

        assertTrue(Screens.waitFor(10000, calls::answered));
        assertNull(calls.error);
        assertNotEquals(accessToken, calls.session.getAccessToken());
        assertFalse(calls.session.isTokenExpired());
    }

    @Test
    public void appRefreshesAnExpiredTokenBeforeItsServiceCalls() throws Exception {
        PassportSession signedIn = signInFromTheApp();
        // An hour later: the access token the app stored has expired; the app starts again.
        signedIn.setActiveExpiredDatetime(new Date(System.currentTimeMillis() - 60_000L));
        signedIn.storeSession(app());
        UserModule.init(app());
        assertFalse(UserSession.getInstance().isTokenValid());

        // UserService.refreshToken returns a boolean and runs here on a thread of its own. get
        // bounds the wait at 15 seconds. It must answer true, store a new access token and keep
        // the cookies.
        FutureTask<Boolean> refresh = new FutureTask<>(UserService::refreshToken);
        new Thread(refresh).start();

        assertTrue(refresh.get(15, TimeUnit.SECONDS));
        assertTrue(UserSession.getInstance().isTokenValid());
        PassportSession stored = PassportSession.getSessionFromCache(app());
        assertNotEquals(signedIn.getAccessToken(), stored.getAccessToken());
        assertEquals(signedIn.getCookies(), stored.getCookies());
    }

    @Test
    public void revokedRefreshTokenNoLongerRefreshes() {
        PassportSession signedIn = signInFromTheApp();
        SessionCalls revoke = new SessionCalls();
        // Once the revoke answers, revoked must be set, with any error shown as the failure
        // message. A refresh of the same session must then fail with the PassportError code
        // invalid_grant.
        signedIn.revokeRefreshToken(app(), revoke);
        assertTrue(Screens.waitFor(10000, revoke::answered));
        assertTrue(String.valueOf(revoke.error), revoke.revoked);

        SessionCalls refresh = new SessionCalls();
        signedIn.refreshToken(app(), refresh);
        assertTrue(Screens.waitFor(10000, refresh::answered));
        assertEquals("invalid_grant", ((PassportError) refresh.error).getErrorCode());
    }

    @Test
    public void refreshWithoutASessionAnswersFalse() {
        // This test never signs in, so refreshToken is expected to answer false.
        assertFalse(UserService.refreshToken());
    }
}

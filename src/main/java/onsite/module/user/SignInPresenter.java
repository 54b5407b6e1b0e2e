/*
 * Runs a sign-in. doLoginAsync starts a SignInRequestGroup with the credentials and the user
 * listener, and the listener sends the result to onLoginSuccess or onLoginError. On success the
 * session is published to the UserSession singleton and stored before the view is told, so it is
 * kept even when the view is gone. Errors become view messages, except that one error code gets
 * its own weak-password callback. onDestroy cancels the running group.
 */
package onsite.module.user;

import com.pelvivio.passport.data.MobileUser;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.groups.PassportGroup;
import com.pelvivio.passport.groups.SignInRequestGroup;
import com.pelvivio.passport.network.TokenRequest;
import com.pelvivio.passport.network.UserRequest;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.VolleyError;

import common.mvp.BasePresenter;

public class SignInPresenter extends BasePresenter<SignInContracts.View>
        implements SignInContracts.Presenter {
    private static final String TAG = "SignInPresenter";


    private PassportGroup mSignInProcess;

    private TokenRequest.TokenListener mTokenListener = new TokenRequest.TokenListener() {
        @Override
        public void onSuccessResponse(PassportSession session) {
            onLoginSuccess(null, session);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            onLoginError(error);
        }
    };
    private UserRequest.UserListener mUserListener = new UserRequest.UserListener() {
        @Override
        public void onLoadUser(MobileUser user, PassportSession session) {
            onLoginSuccess(user, session);
        }

        @Override
        public void onLoadUserFailed(VolleyError error) {
            onLoginError(error);
        }
    };


    private void onLoginError(VolleyError error) {
        if (isViewSafe()) {
            if (error instanceof PassportError) {
                processPassportError((PassportError) error);
            } else {
                String msg = getContext().getString(com.pelvivio.passport.R.string.passport_service_unavailable);
                getView().onLoginError(msg);
            }
        }
    }

    private void onLoginSuccess(MobileUser user, PassportSession session) {
        // The user is attached before the session is published because
        // UserSession.setPassportSession immediately builds the Person from the session's mobile
        // user.
        session.setMobileUser(user);
        UserSession.getInstance().setPassportSession(session);
        session.storeSession(getContext());
        if (isViewSafe()) {
            getView().onLoginSuccess();
        }
    }

    private void processPassportError(PassportError error) {
        // Calling equalsIgnoreCase on the constant tolerates a null error code, and a null error
        // falls through to the default message.
        if (error != null && "PSW_NOT_QUALFIED"
                .equalsIgnoreCase(error.getErrorCode())) {
            getView().onLoginWithWeakPassword();
        } else {
            String msg = PassportErrorMessage.getErrorMessage(getContext(), error);
            getView().onLoginError(msg);
        }
    }

    @Override
    protected void onCreated() {

    }

    @Override
    protected void onViewSafe() {

    }

    @Override
    protected void onDestroy() {
        if (mSignInProcess != null) {
            mSignInProcess.cancel();
        }
        mSignInProcess = null;
    }

    @Override
    public void doLoginAsync(String username, String password) {
        // Each call replaces mSignInProcess, so onDestroy cancels only the most recently started
        // group.
        mSignInProcess = new SignInRequestGroup(getContext(),
                mUserListener, username, password, true);
    }
}

/*
 * Drives a password reset. doResetAsync passes the email to the passport API together with one
 * shared listener, and that listener's callbacks turn the outcome into view calls. onCreated must
 * run before doResetAsync because it creates the API. A success that arrives while the view is
 * unavailable is recorded in mPasswordForgotten and sent again from onViewSafe; failures are not
 * stored. onDestroy cancels any pending requests.
 */
package onsite.module.user;

import android.os.Handler;

import com.pelvivio.passport.ActivePassportApi;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.VolleyError;

import common.mvp.BasePresenter;

public class ResetPwdPresenter extends BasePresenter<ResetPwdContracts.View>
        implements ResetPwdContracts.Presenter {

    private static final String TAG = "ResetPwdPresenter";

    private ActivePassportApi mPassportApi;

    /**
     * Set once a reset succeeds and only reset in onCreated, so every later onViewSafe sends
     * onResetSuccess again.
     */
    private boolean mPasswordForgotten;

    private ActivePassportApi.ForgotPasswordListener mForgotListener
            = new ActivePassportApi.ForgotPasswordListener() {
        @Override
        public void onPasswordForgotten() {
            onCallbackPasswordForgotten();
        }

        @Override
        public void onForgotPasswordFailed(VolleyError error) {
            onCallbackPasswordError(error);
        }
    };

    private void onCallbackPasswordError(VolleyError error) {
        if (error instanceof PassportError) {
            processPassportError((PassportError) error);
        } else {
            String msg = getContext().getString(com.pelvivio.passport.R.string.passport_service_unavailable);
            getView().onResetError(msg);
        }
    }

    private void onCallbackPasswordForgotten() {
        mPasswordForgotten = true;
        if (isViewSafe()) {
            getView().onResetSuccess();
        }
    }


    private void processPassportError(PassportError error) {
        String msg = PassportErrorMessage.getErrorMessage(getContext(), error);
        getView().onResetError(msg);
    }


    @Override
    public void doResetAsync(String email) {
        mPassportApi.resetPassword(email, mForgotListener);
    }


    @Override
    protected void onCreated() {
        // The no-argument Handler binds to the calling thread's Looper, so onCreated has to run on
        // a thread that has one.
        Handler handler = new Handler();
        mPassportApi = new ActivePassportApi(handler);
        mPasswordForgotten = false;
    }

    @Override
    protected void onViewSafe() {
        if (mPasswordForgotten) {
            getView().onResetSuccess();
        }
    }

    @Override
    protected void onDestroy() {
        mPassportApi.cancelAllRequests();
    }
}

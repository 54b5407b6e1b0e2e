/*
 * Drives an email/password or Facebook sign-in form on top of the passport base fragment. A submit
 * reads the two edit texts, disables the button, shows loading and calls passportApi, with this
 * fragment as the SignInListener. The result callbacks are posted to mHandler; they store the
 * session, show errors and publish a SignInEvent. If sign-in fails with WAIVER_EXPIRED, the
 * fragment fetches configurations, shows the returned waivers in WaiverActivity, and signs in
 * again with agree set to true when onActivityResult reports WAIVER_AGREE. The nested Arguments
 * builder packs the layout, the view ids and the nested screen arguments into the Bundle that the
 * resource lookups read.
 */
package com.pelvivio.passport.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.ActivePassportApi;
import com.pelvivio.passport.R;
import com.pelvivio.passport.activity.WaiverActivity;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.data.Waiver;
import com.pelvivio.passport.event.PassportEvent;
import com.pelvivio.passport.groups.ConfigurationRequestGroup;
import com.pelvivio.passport.groups.FacebookLoginGroup;
import com.pelvivio.passport.server.PassportError;

import com.android.volley.VolleyError;

import java.util.ArrayList;

public abstract class AbsSignInFragment extends AbsPassportFragment implements ActivePassportApi.SignInListener {
    private static final String LOGTAG = AbsSignInFragment.class.getSimpleName();
    /**
     * Public alias of the log tag, usable as a fragment tag by callers.
     */
    public static final String TAG = LOGTAG;

    protected EditText mEmailEditText;
    protected EditText mPwdEditText;

    //fragment layout bundle.
    protected static final String BUNDLE_SIGN_IN_BUTTON_ID = "sign_in_button_res_id";
    protected static final String BUNDLE_FB_SIGN_IN_BUTTON_ID = "facebook_sign_in_button_res_id";
    protected static final String BUNDLE_EMAIL_EDIT_ID = "email_edit_text_res_id";
    protected static final String BUNDLE_PWD_EDIT_ID = "pwd_edit_text_res_id";
    protected static final String BUNDLE_JOIN_BUTTON_ID = "join_button_res_id";
    protected static final String BUNDLE_FORGOT_PWD_BUTTON_ID = "forgot_pwd_button_res_id";
    protected static final String BUNDLE_PRIVACY_POLICY_ID = "privacy_policy_id";
    protected static final String BUNDLE_EMAIL_VALUE = "email_value";
    protected static final String BUNDLE_PASSWORD_VALUE = "password_value";

    //sign in layout resourceId
    protected static final int DEFAULT_LAYOUT_ID = R.layout.signin_layout;
    protected static final int DEFAULT_EMAIL_ID = R.id.email_edtxt;
    protected static final int DEFAULT_PWD_ID = R.id.pwd_edtxt;
    protected static final int DEFAULT_SIGN_IN_BTN_ID = R.id.signin_button;
    protected static final int DEFAULT_FB_SIGN_IN_BTN_ID = R.id.facebook_signin_txtvw;
    protected static final int DEFAULT_JOIN_BTN_ID = R.id.join_txtview;
    protected static final int DEFAULT_FORGOT_PWD_BTN_ID = R.id.fgtpwd_txtvw;
    /**
     * With -1 as the fallback, getResourceId reports that no privacy policy view is configured.
     */
    protected static final int DEFAULT_PRIVACY_POLICY_ID = -1;

    /**
     * Used to run sign-in and failure callbacks on the thread that created the fragment.
     */
    protected Handler mHandler;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so it is bound to the main looper before any sign-in can start.
        mHandler = new Handler();
    }

    @Override
    protected void closeKeyboard() {
        closeKeyboard(mEmailEditText);
        closeKeyboard(mPwdEditText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the waiver request code is handled here; agreeing retries the sign-in with consent.
        if (requestCode == PROCESS_WAIVER) {
            switch (resultCode) {
                case WAIVER_AGREE:
                    actionSignInWithWaiverAgree(true);
                    break;
                case WAIVER_CANCEL:
                    // Cancelling the waiver leaves the user on the form, with no request and no
                    // event.
                    break;
                default:
                    break;
            }
        } else {
            // Any other request code is assumed to come from the Facebook login flow; passportApi
            // is null after onDestroy, hence the check.
            if (passportApi != null) {
                passportApi.facebookActivityResult(requestCode, resultCode, data);

            }
        }
    }

    @Override
    protected void setActionButtonEnabled(boolean state) {
        super.setActionButtonEnabled(state);
        if (this.getView() == null) {
            return;
        }

        // Looks up the button id from the arguments, falling back to the default layout's button
        // when it is unset (stored as 0).
        int resId = getResourceId(BUNDLE_SIGN_IN_BUTTON_ID, DEFAULT_SIGN_IN_BTN_ID);
        View v = this.getView().findViewById(resId);
        if (v != null) {
            v.setEnabled(state);
        }
    }

    /**
     * Fires once Facebook authentication succeeds, before the passport sign-in finishes, so
     * loading is shown while that request runs.
     */
    private FacebookLoginGroup.FbLoginListener mFbLoginListener = new FacebookLoginGroup.FbLoginListener() {
        @Override
        public void onFbLoginSucceed() {
            showLoading(getString(R.string.dialog_sign_in_dialog_title));
        }
    };

    protected void actionFacebookSignIn() {
        final String TAG = LOGTAG + " actionFacebookSignIn";

        closeKeyboard(mEmailEditText);
        closeKeyboard(mPwdEditText);
        // This fragment is passed twice, once as the host for the Facebook flow and once as the
        // SignInListener that receives onSignedIn or onSignInFailed.
        passportApi.facebookLogin(this, this, mFbLoginListener);
    }

    protected void actionSignIn() {
        final String TAG = LOGTAG + " actionSignIn";

        actionSignInWithWaiverAgree(false);
    }

    /**
     * agree is false for a normal submit and true after the user accepts the waivers or when the
     * fetched configuration has no waivers.
     */
    private void actionSignInWithWaiverAgree(Boolean agree) {
        final String TAG = LOGTAG + " actionSignInWithWaiverAgree";

        if (mEmailEditText == null || mPwdEditText == null) {
            // The layout must provide both fields; failing fast here surfaces a misconfigured
            // layout id.
            throw new RuntimeException("Null email edit text or password edit text in your sign in layout.");
        }

        closeKeyboard();
        if (isFormValidate()) {
            String email = mEmailEditText.getText().toString();
            String pwd = mPwdEditText.getText().toString();

            // The button stays disabled until onSignedIn, onSignInFailed or cancelAllRequests
            // re-enables it, which blocks duplicate submits.
            setActionButtonEnabled(false);
            showLoading(getString(R.string.dialog_sign_in_dialog_title));

            // A global flag picks between the sign-in variant that also fetches user info and the
            // plain one.
            if (ActivePassport.isNeedsUserInfo()) {
                passportApi.signInWithinUserInfo(this.getContext(), email, pwd, agree, this);
            } else {
                passportApi.signIn(this.getContext(), email, pwd, agree, this);
            }
        } else {
            // Nothing was sent, so any loading indicator still showing is dismissed.
            hideLoading();
        }
    }

    protected abstract void actionForgotPassword();

    protected abstract void actionJoin();

    protected abstract void actionResetPassword();

    //create join fragment from a join arguments.
    protected abstract ActiveJoinFragment createJoinFragment(AbsJoinFragment.Arguments args);

    protected abstract ActiveJoinFragment createJoinFragment();

    @Override
    public void onSignedIn(PassportEvent.Type from, final PassportSession session) {
        final String TAG = LOGTAG + " onSignedIn " + session;

        // UI work and session storage are posted to mHandler so they run on the main thread
        // whatever thread delivers the callback.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setActionButtonEnabled(true);
                hideLoading();

                // The session is stored before the event is published, so listeners can read it
                // right away.
                session.storeSession(AbsSignInFragment.this.getContext());


                publishEvent(PassportEvent.SignInEvent(from, session, null));
            }
        });
    }

    @Override
    public void onSignInFailed(final PassportEvent.Type from, final VolleyError ex) {
        Log.e(LOGTAG, LOGTAG + "onSignInFailed", ex);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setActionButtonEnabled(true);
                hideLoading();

                // A Facebook sign-in or sign-up cancelled by the user ends silently: no dialog and
                // no failure event.
                if ((PassportEvent.Type.FbSignIn == from || PassportEvent.Type.FbSignUp == from) &&
                        ex != null && ex instanceof PassportError) {
                    if (((PassportError) ex).getErrorCode().equals("cancel")) {
                        return;
                    }
                }

                if (getContext() != null) {
                    if (ex instanceof PassportError) {
                        String errorCode = ((PassportError) ex).getErrorCode();
                        // A password too weak for current rules gets a dialog offering reset, and
                        // the method returns without publishing a failure event.
                        if (errorCode.equals("PSW_NOT_QUALFIED")) {
                            String title = getString(R.string.passport_error_insufficient_pwd_strength_title);
                            String message = getString(R.string.passport_error_insufficient_pwd_strength_message);
                            String confirm = getString(R.string.dialog_button_reset_password);

                            showErrorDialogWithAction(getContext(), title, message, confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    actionResetPassword();
                                }
                            });

                            return;
                        } else if (errorCode.equals("WAIVER_EXPIRED")) {
                            showLoading(getString(R.string.dialog_sign_in_dialog_title));
                            passportApi.fetchConfigurations(getContext(), mFetchConfigListener);

                            return;
                        }
                    }

                    // Every other failure, including PassportErrors with other codes, shows the
                    // message chosen by getErrorMessage.
                    String errmsg = getErrorMessage(ex);
                    showErrorDialog(getContext(), errmsg);
                }

                // Published even when the fragment is detached, with a null session and the error
                // attached.
                AbsSignInFragment.this.publishEvent(PassportEvent.SignInEvent(from, null, ex));
            }
        });
    }

    /**
     * Handles the configuration fetched after a sign in failed with WAIVER_EXPIRED.
     * If there are waivers, the user has to agree to them again before signing in.
     */
    private ConfigurationRequestGroup.FetchConfigurationListener mFetchConfigListener = new ConfigurationRequestGroup.FetchConfigurationListener() {

        @Override
        public void onFetchConfigFailed(VolleyError error) {
            hideLoading();
            if (AbsSignInFragment.this.getContext() != null) {
                String errmsg = getErrorMessage(error);
                showErrorDialog(AbsSignInFragment.this.getContext(), errmsg);
            }
        }

        @Override
        public void onFetchConfigSucceed(final ArrayList<Waiver> waivers) {
            hideLoading();
            // For example, two returned waivers open WaiverActivity with them under
            // "waiver_value"; an empty list means there is nothing to accept, so sign-in is
            // retried at once with agree.
            if (waivers.size() > 0) {
                Intent intent = new Intent(AbsSignInFragment.this.getContext(), WaiverActivity.class);
                intent.putParcelableArrayListExtra("waiver_value", waivers);
                AbsSignInFragment.this.startActivityForResult(intent,
                        PROCESS_WAIVER);
            } else {
                AbsSignInFragment.this.actionSignInWithWaiverAgree(true);
            }
        }
    };

    /**
     * A chainable builder: each add method stores its value and returns this, and get() writes
     * everything into a Bundle under the keys the fragment reads.
     */
    public static class Arguments extends AbsPassportFragment.Arguments {
        private AbsForgotPwdFragment.Arguments forgotPwdArguments;
        private AbsForgotPwdFragment.Arguments resetPwdArguments;
        private AbsJoinFragment.Arguments joinArguments;
        private AbsSignInFragment.Arguments signInArguments;

        /**
         * View ids left unset stay 0, which getResourceId treats as absent, so the default layout
         * ids are used.
         */
        private int joinButtonId;
        private int signInButtonId;
        private int signInWithFbButtonId;
        private int emailEditTextId;
        private int passwordEditTextId;
        private int forgotPwdButtonId;
        private int privacyPolicyId;


        /**
         * Pass INVALID_ID to get the default sign-in layout from get().
         */
        public Arguments(int layoutId) {
            super(layoutId);
        }

        public AbsSignInFragment.Arguments addForgotPwdArguments(AbsForgotPwdFragment.Arguments args) {
            this.forgotPwdArguments = args;
            return this;
        }

        public AbsSignInFragment.Arguments addResetPwdArguments(AbsForgotPwdFragment.Arguments args) {
            this.resetPwdArguments = args;
            return this;
        }

        public AbsSignInFragment.Arguments addJoinArguments(AbsJoinFragment.Arguments args) {
            this.joinArguments = args;
            return this;
        }

        /**
         * Stores sign-in arguments nested inside these ones, written under
         * BUNDLE_SIGN_IN_ARGUMENTS.
         */
        public AbsSignInFragment.Arguments addSelf(AbsSignInFragment.Arguments args) {
            this.signInArguments = args;
            return this;
        }

        public AbsSignInFragment.Arguments addSignInButton(int resId) {
            this.signInButtonId = resId;
            return this;
        }

        public AbsSignInFragment.Arguments addSignInWithFbButton(int resId) {
            this.signInWithFbButtonId = resId;
            return this;
        }

        public AbsSignInFragment.Arguments addJoinButton(int resId) {
            this.joinButtonId = resId;
            return this;
        }

        public AbsSignInFragment.Arguments addEmailEditText(int resId) {
            this.emailEditTextId = resId;
            return this;
        }

        public AbsSignInFragment.Arguments addPasswordEditText(int resId) {
            this.passwordEditTextId = resId;
            return this;
        }

        public AbsSignInFragment.Arguments addForgotPwdButton(int resId) {
            this.forgotPwdButtonId = resId;
            return this;
        }

        public AbsSignInFragment.Arguments addPrivacyPolicy(int resId) {
            this.privacyPolicyId = resId;
            return this;
        }

        @Override
        public Bundle get() {
            Bundle bundle = new Bundle();
            // An unset layout becomes the default sign-in layout, so BUNDLE_LAYOUT_ID always holds
            // a real resource.
            if (INVALID_ID == this.layoutId) {
                bundle.putInt(BUNDLE_LAYOUT_ID, DEFAULT_LAYOUT_ID);
            } else {
                bundle.putInt(BUNDLE_LAYOUT_ID, this.layoutId);
            }
            bundle.putInt(BUNDLE_EMAIL_EDIT_ID, emailEditTextId);
            bundle.putInt(BUNDLE_PWD_EDIT_ID, passwordEditTextId);
            bundle.putInt(BUNDLE_SIGN_IN_BUTTON_ID, signInButtonId);
            bundle.putInt(BUNDLE_FB_SIGN_IN_BUTTON_ID, signInWithFbButtonId);
            bundle.putInt(BUNDLE_JOIN_BUTTON_ID, joinButtonId);
            bundle.putInt(BUNDLE_FORGOT_PWD_BUTTON_ID, forgotPwdButtonId);
            bundle.putInt(BUNDLE_PRIVACY_POLICY_ID, privacyPolicyId);
            // The nested arguments of the forgot-password, join, sign-in and reset-password
            // screens travel as serializables, so those screens can be built later from this
            // fragment's Bundle.
            bundle.putSerializable(BUNDLE_FORGOT_PWD_ARGUMENTS, forgotPwdArguments);
            bundle.putSerializable(BUNDLE_JOIN_ARGUMENTS, joinArguments);
            bundle.putSerializable(BUNDLE_SIGN_IN_ARGUMENTS, signInArguments);
            bundle.putSerializable(BUNDLE_RESET_PWD_ARGUMENTS, resetPwdArguments);
            return bundle;
        }
    }


}

/*
 * Base fragment for the sign-up screen. actionJoinNow validates the form, then calls
 * passportApi.join directly if waivers were already accepted for the same email. Otherwise it
 * first fetches the configuration waivers and, when there are any, opens WaiverActivity, joining
 * again once that activity returns acceptance. A successful sign-up publishes a SignUpEvent and
 * then hands the form credentials to the subclass's actionAutoSignIn. Sign-in and sign-up failures
 * go through processError, which shows a dialog and publishes the event unless a Facebook flow was
 * cancelled. The birth date is entered only through a date picker as month/day/year and is sent as
 * day/month/year.
 */
package com.pelvivio.passport.fragments;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public abstract class AbsJoinFragment extends AbsPassportFragment implements ActivePassportApi.SignUpListener, ActivePassportApi.SignInListener {
    private static final String LOGTAG = AbsJoinFragment.class.getSimpleName();
    public static final String TAG = LOGTAG;

    protected static final int DEFAULT_LAYOUT_ID = R.layout.signup_layout;

    protected static final int DEFAULT_SIGN_IN_BUTTON_ID = R.id.signin_txtview_signup;
    protected static final int DEFAULT_JOIN_WITH_FB_BUTTON_ID = R.id.facebook_signup_txtvw;
    protected static final int DEFAULT_JOIN_FIRST_NAME_ID = R.id.firstname_edtxt;
    protected static final int DEFAULT_JOIN_LAST_NAME_ID = R.id.lastname_editxt;
    protected static final int DEFAULT_JOIN_EMAIL_ID = R.id.email_editxt_signup;
    protected static final int DEFAULT_JOIN_PASSWORD_ID = R.id.pwd_editxt_signup;
    protected static final int DEFAULT_JOIN_CONFIRM_PASSWORD_ID = R.id.confirm_pwd_editxt;
    protected static final int DEFAULT_JOIN_BIRTHDAY_ID = R.id.dob_editxt;
    protected static final int DEFAULT_JOIN_BUTTON_ID = R.id.signup_button;
    protected static final int DEFAULT_TERMS_OF_USE_BUTTON_ID = R.id.termsofuse_txtvw;
    protected static final int DEFAULT_PRIVACY_POLICY_BUTTON_ID = R.id.privacy_txtvw;

    protected static final String BUNDLE_SIGN_IN_BUTTON_ID = "sign_in_button_id";
    protected static final String BUNDLE_JOIN_WITH_FB_BUTTON_ID = "join_with_facebook_button_id";
    protected static final String BUNDLE_JOIN_FIRST_NAME_EDITTEXT_ID = "first_name_edittext_id";
    protected static final String BUNDLE_JOIN_LAST_NAME_EDITTEXT_ID = "last_name_edittext_id";
    protected static final String BUNDLE_JOIN_EMAIL_EDITTEXT_ID = "email_address_edittext_id";
    protected static final String BUNDLE_JOIN_PASSWORD_EDITTEXT_ID = "password_edittext_id";
    protected static final String BUNDLE_JOIN_CONFIRM_PASSWORD_EDITTEXT_ID = "confirm_password_edittext_id";
    protected static final String BUNDLE_JOIN_BIRTHDAY_EDITTEXT_ID = "birthday_edittext_id";
    protected static final String BUNDLE_JOIN_BUTTON_ID = "join_button_id";
    protected static final String BUNDLE_TERMS_OF_USE_BUTTON_ID = "terms_of_use_button_id";
    protected static final String BUNDLE_PRIVACY_POLICY_BUTTON_ID = "privacy_policy_button_id";

    protected static final int SIGN_UP_AGE_LIMIT = 13;

    protected EditText mFirstNameEditText;
    protected EditText mLastNameEditText;
    protected EditText mEmailEditText;
    protected EditText mPwdEditText;
    protected EditText mPwdConfirmEditText;
    protected EditText mDobEditText;

    /**
     * Facebook login listener; shows the loading indicator once the Facebook login succeeds.
     */
    private FacebookLoginGroup.FbLoginListener mFbLoginListener = new FacebookLoginGroup.FbLoginListener() {
        @Override
        public void onFbLoginSucceed() {
            showLoading(getString(R.string.text_join_upper));
        }
    };


    /**
     * True once waivers are accepted, or none exist, for lastSignUpEmail. It is cleared when the
     * email changes and after a successful sign-up, so each new account passes the waiver check.
     */
    private Boolean waiverAccepted = false;
    /**
     * Email of the latest validated join attempt; comparing against it detects that the user
     * changed address between attempts.
     */
    private String lastSignUpEmail = null;
    private ConfigurationRequestGroup.FetchConfigurationListener mFetchConfigListener = new ConfigurationRequestGroup.FetchConfigurationListener() {
        @Override
        public void onFetchConfigFailed(VolleyError error) {
            hideLoading();
            // Re-enables the join button that actionJoinNow disabled, so the user can retry.
            setActionButtonEnabled(true);
            // The fragment may already be detached when the request fails; in that case no dialog
            // is shown.
            if (getContext() != null) {
                String errorMessage = getErrorMessage(error);
                showErrorDialog(getContext(), errorMessage);
            }
        }

        @Override
        public void onFetchConfigSucceed(ArrayList<Waiver> waivers) {
            hideLoading();
            // A non-empty list opens WaiverActivity under request code 100, which onActivityResult
            // handles. An empty list leaves nothing to accept, so the flag is set and
            // actionJoinNow runs again, this time reaching passportApi.join.
            if (waivers.size() > 0) {

                Intent intent = new Intent(getContext(), WaiverActivity.class);
                intent.putParcelableArrayListExtra("waiver_value", waivers);

                startActivityForResult(intent, 100);
            } else {
                waiverAccepted = true;
                actionJoinNow();
            }
        }
    };

    protected abstract ActiveSignInFragment createSignInFragment();

    protected abstract ActiveSignInFragment createSignInFragment(AbsSignInFragment.Arguments arguments);

    /**
     * Called from onSignedUp with the email and password still in the form, to sign in the newly
     * created account.
     */
    protected abstract void actionAutoSignIn(String email, String password);

    protected abstract void actionSignIn();

    protected void actionJoinNow() {
        String logMessage = LOGTAG + " actionJoinNow";

        // All six fields must be bound by the subclass; a missing view throws here instead of
        // failing on a null later.
        if (mFirstNameEditText == null || mLastNameEditText == null || mEmailEditText == null || mPwdEditText == null || mPwdConfirmEditText == null || mDobEditText == null) {
            throw new RuntimeException("Null EditText when sign up in your join layout.");
        }

        closeKeyboard();

        if (isFormValidate()) {
            // Stays disabled until fetch failure, waiver refusal, sign-up failure or sign-up
            // success re-enables it.
            setActionButtonEnabled(false);

            showLoading(getString(R.string.text_join_upper));
            String firstName = mFirstNameEditText.getText().toString();
            String lastName = mLastNameEditText.getText().toString();
            String email = mEmailEditText.getText().toString();
            String password = mPwdEditText.getText().toString();
            // The picker writes month/day/year; the server takes day/month/year.
            String dob = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(getCalendarOfSelectedDob().getTime());
            // A new email needs the waivers accepted again
            if (lastSignUpEmail == null || !lastSignUpEmail.equals(email)) {
                lastSignUpEmail = email;
                waiverAccepted = false;
            }
            // False on the first pass. The fetch path calls actionJoinNow again after acceptance,
            // so the form is validated and read a second time before join.
            if (waiverAccepted) {
                passportApi.join(firstName, lastName, email, password, dob, this);
            } else {
                passportApi.fetchConfigurations(getContext(), mFetchConfigListener);
            }
        }
    }

    protected void actionJoinWithFacebook() {
        closeKeyboard();
        // This fragment is passed for both listener parameters, so Facebook results reach the same
        // sign-in and sign-up callbacks as the form. The loading indicator appears only once
        // mFbLoginListener reports success.
        passportApi.facebookLogin(this, this, mFbLoginListener);
    }

    @Override
    protected void closeKeyboard() {
        // Each form field is closed in turn, since any of them may hold focus.
        closeKeyboard(mFirstNameEditText);
        closeKeyboard(mLastNameEditText);
        closeKeyboard(mEmailEditText);
        closeKeyboard(mPwdEditText);
        closeKeyboard(mPwdConfirmEditText);
        closeKeyboard(mDobEditText);
    }

    private void showDatePickerDialog() {
        closeKeyboard();

        // Seeds the picker with the date already in the field, or with today when the field is
        // empty or unparsable.
        Calendar dob = getCalendarOfSelectedDob();
        if (dob == null) {
            dob = Calendar.getInstance();
        }

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months are zero-based, hence month + 1. The text is unpadded: month
                // 1, day 3, year 2000 gives "2/3/2000".
                mDobEditText.setText("" + (month + 1) + "/" + day + "/" + year);
            }
        }, dob.get(Calendar.YEAR), dob.get(Calendar.MONTH), dob.get(Calendar.DAY_OF_MONTH));

        dialog.show();
    }

    protected Calendar getCalendarOfSelectedDob() {
        String dobText = mDobEditText.getText().toString();
        Date dob = null;

        if (!TextUtils.isEmpty(dobText)) {
            // Parses the month/day/year text the picker writes; "2/3/2000" still parses with this
            // pattern, and actionJoinNow reformats it to "03/02/2000". Locale.US keeps parsing
            // independent of the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            try {
                dob = sdf.parse(dobText);
            } catch (ParseException e) {
                // Unparsable text is logged and treated like an empty field, so the method returns
                // null.
                Log.e(LOGTAG, "ParseException", e);

                dob = null;
            }
        }

        if (dob != null) {
            Calendar c = new GregorianCalendar(Locale.US);
            c.setTime(dob);
            return c;
        } else {
            return null;
        }
    }

    protected void initDatePickerDialog() {
        // Disable keyboard input
        mDobEditText.setInputType(InputType.TYPE_NULL);
        // Both a click and gaining focus open the picker, so the dialog appears whether the field
        // is tapped or reached through focus.
        mDobEditText.setOnClickListener(new View.OnClickListener() {
            private boolean opened = false;

            @Override
            public void onClick(View v) {
                if (!opened) {
                    showDatePickerDialog();
                }
            }
        });
        mDobEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDatePickerDialog();
                }
            }
        });
    }

    /**
     * Handles the waiver activity result; other results are passed to the Facebook login.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 100 is the request code used for WaiverActivity in onFetchConfigSucceed. Result 101
        // counts as acceptance and restarts the join; any other result leaves the form unsubmitted
        // and re-enables the button.
        if (requestCode == 100) {
            if (resultCode == 101) {
                waiverAccepted = true;
                actionJoinNow();
            } else {
                setActionButtonEnabled(true);
            }

        } else if (passportApi != null) {
            // Every other request code is forwarded to the Facebook login flow started by
            // actionJoinWithFacebook.
            passportApi.facebookActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSignInFailed(PassportEvent.Type type, VolleyError error) {
        Log.e(LOGTAG, "FacebookJoinFailedException", error);

        // Session is null because sign-in failed; the Type tells listeners which flow failed.
        processError(error, PassportEvent.SignInEvent(type, null, error));
    }

    @Override
    public void onSignUpFailed(VolleyError error) {
        Log.e(LOGTAG, "SignUpFailedException", error);
        setActionButtonEnabled(true);
        // Unlike onSignInFailed, this path re-enables the join button before reporting the error.
        processError(error, PassportEvent.SignUpEvent(null, error));
    }

    @Override
    public void onSignedIn(PassportEvent.Type type, PassportSession session) {
        String logMessage = LOGTAG + " onSignedUp/onSignedIn " + session;
        // Serves both plain and Facebook sign-in results; the session is stored before the event
        // is published.
        hideLoading();
        // Persist the session.
        session.storeSession(getContext());
        publishEvent(PassportEvent.SignInEvent(type, session, null));
    }

    @Override
    public void onSignedUp(PassportSession session) {
        String logMessage = LOGTAG + " onSignedUp " + session;
        setActionButtonEnabled(true);
        hideLoading();
        // The SignUpEvent goes out before auto sign-in starts, so listeners see the sign-up first
        // and a sign-in event for the same account later.
        publishEvent(PassportEvent.SignUpEvent(session, null));

        // after signup immediately auto sign in
        actionAutoSignIn(mEmailEditText.getText().toString(), mPwdEditText.getText().toString());
        // Cleared after success so the next join, even with the same email, checks waivers again.
        waiverAccepted = false;
    }

    private void processError(VolleyError error, PassportEvent event) {
        hideLoading();

        // Only Facebook flows can end silently: a PassportError with code "cancel" returns here
        // without a dialog or an event.
        if (event.getType() == PassportEvent.Type.FbSignIn ||
                event.getType() == PassportEvent.Type.FbSignUp) {
            if (event.getError() != null) {
                if (event.getError() instanceof PassportError) {
                    PassportError passportError = (PassportError) event.getError();

                    if (passportError.getErrorCode().equals("cancel")) {
                        // Do nothing
                        return;
                    }
                }
            }
        }

        // Skipped when the fragment is detached; the event is still published.
        if (getContext() != null) {
            String errorMessage = getErrorMessage(error);
            showErrorDialog(getContext(), errorMessage);
        }

        publishEvent(event);
    }

    @Override
    protected void setActionButtonEnabled(boolean enabled) {
        super.setActionButtonEnabled(enabled);
        if (getView() != null) {
            // The join button id is looked up from the arguments Bundle, with
            // DEFAULT_JOIN_BUTTON_ID passed as the default.
            int submitButtonId = getResourceId(BUNDLE_JOIN_BUTTON_ID, DEFAULT_JOIN_BUTTON_ID);
            View submitButton = getView().findViewById(submitButtonId);
            // Layouts without that view are tolerated; only the base class state changes then.
            if (submitButton != null) {
                submitButton.setEnabled(enabled);
            }
        }
    }

    public static class Arguments extends AbsPassportFragment.Arguments {
        private int signInButtonId;
        private int joinWithFbButtonId;
        private int firstNameEditTextId;
        private int lastNameEditTextId;
        private int emailEditTextId;
        private int passwordEditTextId;
        private int confirmPasswordEditTextId;
        private int dobEditTextId;
        private int joinButtonId;
        private int termsOfUseButtonId;
        private int privacyPolicyButtonId;
        /**
         * Nested Arguments for the related screens travel in the same Bundle as Serializable
         * values.
         */
        private AbsSignInFragment.Arguments signInArguments;
        private AbsForgotPwdFragment.Arguments forgotPwdArguments;
        private AbsForgotPwdFragment.Arguments resetPwdArguments;
        private AbsJoinFragment.Arguments joinArguments;

        public Arguments(int layoutId) {
            super(layoutId);
        }

        public Arguments addSignInButton(int resId) {
            signInButtonId = resId;

            return this;
        }

        public Arguments addJoinWithFbButton(int resId) {
            joinWithFbButtonId = resId;

            return this;
        }

        public Arguments addFirstNameEditText(int resId) {
            firstNameEditTextId = resId;

            return this;
        }

        public Arguments addLastNameEditText(int resId) {
            lastNameEditTextId = resId;

            return this;
        }

        public Arguments addEmailEditText(int resId) {
            emailEditTextId = resId;

            return this;
        }

        public Arguments addPasswordEditText(int resId) {
            passwordEditTextId = resId;

            return this;
        }

        public Arguments addConfirmPasswordEditText(int resId) {
            confirmPasswordEditTextId = resId;

            return this;
        }

        public Arguments addDobEditText(int resId) {
            dobEditTextId = resId;

            return this;
        }

        public Arguments addJoinButton(int resId) {
            joinButtonId = resId;

            return this;
        }

        public Arguments addTermsOfUseButton(int resId) {
            termsOfUseButtonId = resId;

            return this;
        }

        public Arguments addPrivacyPolicyButton(int resId) {
            privacyPolicyButtonId = resId;

            return this;
        }

        public Arguments addSignInArguments(AbsSignInFragment.Arguments arguments) {
            signInArguments = arguments;

            return this;
        }

        public Arguments addForgotPwdArguments(AbsForgotPwdFragment.Arguments arguments) {
            forgotPwdArguments = arguments;

            return this;
        }

        public Arguments addResetPwdArguments(AbsForgotPwdFragment.Arguments arguments) {
            resetPwdArguments = arguments;

            return this;
        }

        public Arguments addSelf(AbsJoinFragment.Arguments arguments) {
            // get() stores these under "sign_up_fragment_arguments".
            joinArguments = arguments;

            return this;
        }

        @Override
        public Bundle get() {
            Bundle arguments = new Bundle();
            // -1 selects signup_layout. Every id never added is written as 0, and unset nested
            // arguments as null.
            if (-1 == layoutId) {
                arguments.putInt("bundle_layout_id", DEFAULT_LAYOUT_ID);
            } else {
                arguments.putInt("bundle_layout_id", layoutId);
            }

            arguments.putInt(BUNDLE_SIGN_IN_BUTTON_ID, signInButtonId);
            arguments.putInt(BUNDLE_JOIN_WITH_FB_BUTTON_ID, joinWithFbButtonId);
            arguments.putInt(BUNDLE_JOIN_FIRST_NAME_EDITTEXT_ID, firstNameEditTextId);
            arguments.putInt(BUNDLE_JOIN_LAST_NAME_EDITTEXT_ID, lastNameEditTextId);
            arguments.putInt(BUNDLE_JOIN_EMAIL_EDITTEXT_ID, emailEditTextId);
            arguments.putInt(BUNDLE_JOIN_PASSWORD_EDITTEXT_ID, passwordEditTextId);
            arguments.putInt(BUNDLE_JOIN_CONFIRM_PASSWORD_EDITTEXT_ID, confirmPasswordEditTextId);
            arguments.putInt(BUNDLE_JOIN_BIRTHDAY_EDITTEXT_ID, dobEditTextId);
            arguments.putInt(BUNDLE_JOIN_BUTTON_ID, joinButtonId);
            arguments.putInt(BUNDLE_TERMS_OF_USE_BUTTON_ID, termsOfUseButtonId);
            arguments.putInt(BUNDLE_PRIVACY_POLICY_BUTTON_ID, privacyPolicyButtonId);

            arguments.putSerializable("sign_in_fragment_arguments", signInArguments);
            arguments.putSerializable("forgot_pwd_fragment_arguments", forgotPwdArguments);
            arguments.putSerializable("sign_up_fragment_arguments", joinArguments);
            arguments.putSerializable("reset_pwd_fragment_arguments", resetPwdArguments);

            return arguments;
        }
    }
}

/*
 * Drives the sign-up screen and its hand-off to sign-in. onCreateView binds six edit texts and up
 * to five buttons whose ids are read by key with default fallbacks; a button missing from the
 * layout is left unwired. isFormValidate checks every field, gathers all problems into one dialog,
 * and requires an age of at least 13 from the chosen birth date. actionAutoSignIn moves to the
 * sign-in fragment. It reuses one already held by the fragment manager, or else builds one from
 * the serialized argument sets this fragment carries, and it passes credentials through that
 * fragment's arguments bundle when both are given.
 */
package com.pelvivio.passport.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.R;
import com.pelvivio.passport.utils.ActivePassportUtils;

import java.util.Calendar;

public class ActiveJoinFragment extends AbsJoinFragment {
    /** A constant String val is used for logging output. */
    private static final String LOGTAG = ActiveJoinFragment.class
            .getSimpleName();

    public static ActiveJoinFragment newInstance() {
        return newInstance(null);
    }

    /**
     * Always attaches a Bundle, even when args is null, so code that writes into this fragment's
     * arguments gets a Bundle.
     */
    public static ActiveJoinFragment newInstance(Arguments args) {
        ActiveJoinFragment result = new ActiveJoinFragment();
        if (args != null) {
            result.setArguments(args.get());
        } else {
            result.setArguments(new Bundle());
        }
        return result;
    }

    @Override
    public String getFragmentTag() {
        return AbsJoinFragment.TAG;
    }

    @Override
    protected boolean isFormValidate() {
        // Unlike the sign-in form, each check here runs on its own, so one submit can list several
        // problems, each on a new line.
        boolean isFormError = false;
        StringBuilder msg = new StringBuilder();
        String firstName = mFirstNameEditText.getText().toString();
        String lastName = mLastNameEditText.getText().toString();
        String email = mEmailEditText.getText().toString();
        String pwd = mPwdEditText.getText().toString();
        String confirmPwd = mPwdConfirmEditText.getText().toString();
        String dob = mDobEditText.getText().toString();

        if (TextUtils.isEmpty(firstName)) {
            isFormError = true;
            msg.append("\nFirst name ").append(
                    getResources().getString(R.string.dialog_blank_txt));
        }
        if (TextUtils.isEmpty(lastName)) {
            isFormError = true;
            msg.append("\nLast name ").append(
                    getResources().getString(R.string.dialog_blank_txt));
        }
        if (TextUtils.isEmpty(email)) {
            isFormError = true;
            msg.append("\nEmail ")
                    .append(getResources().getString(R.string.dialog_blank_txt));
        } else if (!ActivePassportUtils.isEmail(email)) {
            isFormError = true;
            msg.append("\nEmail ").append(
                    getResources().getString(R.string.dialog_novalid_txt));
        }
        if (TextUtils.isEmpty(pwd)) {
            isFormError = true;
            msg.append("\nPassword ").append(
                    getResources().getString(R.string.dialog_blank_txt));
        }
        if (TextUtils.isEmpty(confirmPwd)) {
            isFormError = true;
            msg.append("\nPassword Confirm ").append(
                    getResources().getString(R.string.dialog_blank_txt));
        }
        // This check runs even when a field is blank. With pwd "abc" and confirmPwd "", both a
        // blank line and a not-match line are added. When both fields are empty they are equal, so
        // only the two blank lines appear.
        if (!pwd.equals(confirmPwd)) {
            isFormError = true;
            msg.append("\nPassword Confirm ").append(
                    getResources().getString(R.string.dialog_pwdnotmatch_txt));
        }

        if (TextUtils.isEmpty(dob)) {
            isFormError = true;
            msg.append("\nDate of birth ").append(
                    getResources().getString(R.string.dialog_blank_txt));
        } else {
            // Check over age 13 or not
            Calendar dobCalendar = getCalendarOfSelectedDob();
            Calendar today = Calendar.getInstance();
            // The year difference is reduced by one when this year's birthday has not come yet.
            int age = today.get(Calendar.YEAR) - dobCalendar.get(Calendar.YEAR);
            // Example: birth month 5 day 20, today month 5 day 10, year gap 13. The day test is
            // true, age drops to 12 and the form fails; from day 20 on, the age stays 13.
            if (today.get(Calendar.MONTH) < dobCalendar.get(Calendar.MONTH)
                    || (today.get(Calendar.MONTH) == dobCalendar.get(Calendar.MONTH)
                    && today.get(Calendar.DAY_OF_MONTH) < dobCalendar.get(Calendar.DAY_OF_MONTH))) {
                age--;
            }
            // The limit is strict less-than, so an age of exactly 13 passes.
            if (age < 13) {
                isFormError = true;
                msg.append("\nDate of birth ").append(
                        getResources().getString(R.string.signup_overage_txt));
            }
        }

        // All collected lines go into a single dialog. True is returned only when no check failed.
        if (isFormError) {
            showErrorDialog(getContext(), msg.toString());
        }
        return !isFormError;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // getResourceId is given a key and a DEFAULT_ constant for each id, so Arguments only need
        // to name the views a custom layout changes.
        int layoutId = getResourceId("bundle_layout_id", DEFAULT_LAYOUT_ID);
        int signInBtnResId = getResourceId("sign_in_button_id",
                DEFAULT_SIGN_IN_BUTTON_ID);
        int joinWithFacebookBtnResId = getResourceId(
                "join_with_facebook_button_id", DEFAULT_JOIN_WITH_FB_BUTTON_ID);
        int firstNameEditTextResId = getResourceId("first_name_edittext_id",
                DEFAULT_JOIN_FIRST_NAME_ID);
        int lastNameEditTextResId = getResourceId("last_name_edittext_id",
                DEFAULT_JOIN_LAST_NAME_ID);
        int emailEditTextResId = getResourceId("email_address_edittext_id",
                DEFAULT_JOIN_EMAIL_ID);
        int pwdEditTextResId = getResourceId("password_edittext_id",
                DEFAULT_JOIN_PASSWORD_ID);
        int pwdConfirmEditTextResId = getResourceId("confirm_password_edittext_id",
                DEFAULT_JOIN_CONFIRM_PASSWORD_ID);
        int dobEditTextResId = getResourceId("birthday_edittext_id",
                DEFAULT_JOIN_BIRTHDAY_ID);
        // resetPwdBtnResId here holds the id read under "join_button_id", and it is wired to
        // actionJoinNow below.
        int resetPwdBtnResId = getResourceId("join_button_id",
                DEFAULT_JOIN_BUTTON_ID);
        int termsOfUseBtnResId = getResourceId("terms_of_use_button_id",
                DEFAULT_TERMS_OF_USE_BUTTON_ID);
        int privacyPolicyBtnResId = getResourceId("privacy_policy_button_id",
                DEFAULT_PRIVACY_POLICY_BUTTON_ID);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(layoutId, container, false);
        // The edit texts are cast and kept without null checks, and isFormValidate reads all six,
        // so the layout must provide each of them. The buttons below are optional and are skipped
        // when absent.
        mFirstNameEditText = (EditText) rootView
                .findViewById(firstNameEditTextResId);
        mLastNameEditText = (EditText) rootView
                .findViewById(lastNameEditTextResId);
        mEmailEditText = (EditText) rootView.findViewById(emailEditTextResId);
        mPwdEditText = (EditText) rootView.findViewById(pwdEditTextResId);
        mPwdConfirmEditText = (EditText) rootView
                .findViewById(pwdConfirmEditTextResId);
        mDobEditText = (EditText) rootView.findViewById(dobEditTextResId);

        initDatePickerDialog();

        // Sign in button
        View signInBtn = findViewById(rootView, signInBtnResId);
        if (signInBtn != null) {
            signInBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionSignIn();
                }
            });
        }

        // Facebook button
        View fbBtn = findViewById(rootView, joinWithFacebookBtnResId);
        if (fbBtn != null) {
            fbBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    actionJoinWithFacebook();
                }
            });
        }

        // Join button
        View joinBtn = findViewById(rootView, resetPwdBtnResId);
        if (joinBtn != null) {
            joinBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    actionJoinNow();
                }
            });
        }

        // Terms of use button
        View termsOfUseBtn = findViewById(rootView, termsOfUseBtnResId);
        if (termsOfUseBtn != null) {
            termsOfUseBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    actionOpenTermsOfUse();
                }
            });
        }

        // Privacy policy button
        View privacyPolicyBtn = findViewById(rootView, privacyPolicyBtnResId);
        if (privacyPolicyBtn != null) {
            privacyPolicyBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    actionOpenPrivacyPolicy();
                }
            });
        }

        return rootView;
    }

    @Override
    protected void actionAutoSignIn(String email, String password) {
        StringBuilder logMsg = new StringBuilder(LOGTAG);
        logMsg.append(" actionAutoSignIn check auto login: ").append(email)
                .append(", ").append(password);
        // Credentials are forwarded only when both email and password are non-empty. actionSignIn
        // passes nulls so it can navigate without auto login.
        boolean isAutoLogin = true;
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            isAutoLogin = false;
        }
        String tag = AbsSignInFragment.TAG;
        FragmentManager fm = getFragmentManager();
        // Looks for a sign-in fragment already registered under AbsSignInFragment.TAG. The cast
        // requires that tag to be held by an ActiveSignInFragment.
        ActiveSignInFragment signInFragment = (ActiveSignInFragment) fm
                .findFragmentByTag(tag);
        if (signInFragment != null) {
            logMsg.append(
                    " SignInFragment has stacked, then we just back");
            // Credentials go into the existing fragment's own arguments Bundle, under the keys
            // that ActiveSignInFragment.onResume reads when the fragment returns to the front.
            Bundle args = signInFragment.getArguments();
            if (isAutoLogin) {
                args.putString("email_value", email);
                args.putString("password_value", password);
            }
            switchToFragmentInStack(signInFragment);
        } else {
            logMsg.append(
                    " SignInFragment hasn't stacked, then we goto");
            // All four argument sets are read from this fragment's arguments and given to
            // UiBinding together, so bindWithSignIn can derive the sign-in arguments. A null
            // result falls back to the argument-less constructors.
            Arguments signUpArgs = (Arguments) getSerializable("sign_up_fragment_arguments");
            AbsForgotPwdFragment.Arguments forgotPwdArgs = (AbsForgotPwdFragment.Arguments) getSerializable("forgot_pwd_fragment_arguments");
            AbsSignInFragment.Arguments signInArgs = (AbsSignInFragment.Arguments) getSerializable("sign_in_fragment_arguments");
            AbsForgotPwdFragment.Arguments resetPwdArgs = (AbsForgotPwdFragment.Arguments) getSerializable("reset_pwd_fragment_arguments");
            ActivePassport.UiBinding bdb = new ActivePassport.UiBinding(signInArgs, signUpArgs, forgotPwdArgs, resetPwdArgs);
            ActiveSignInFragment signInFragmentLocal = null;
            AbsSignInFragment.Arguments signinArguments2 = bdb.bindWithSignIn();
            // createSignInFragment is tried first as a hook. Both overloads here return null, so
            // newInstance builds the fragment unless a subclass overrides them.
            if (signinArguments2 == null) {
                signInFragmentLocal = createSignInFragment();
                if (signInFragmentLocal == null) {
                    signInFragmentLocal = ActiveSignInFragment.newInstance();
                }
            } else {
                signInFragmentLocal = createSignInFragment(signinArguments2);
                if (signInFragmentLocal == null) {
                    signInFragmentLocal = ActiveSignInFragment
                            .newInstance(signinArguments2);
                }
            }
            // The null check covers fragments returned by an overriding createSignInFragment.
            // newInstance always attaches a Bundle.
            Bundle signinBundle = signInFragmentLocal.getArguments();
            if (isAutoLogin && signinBundle != null) {
                signinBundle.putString("email_value", email);
                signinBundle.putString("password_value", password);
            }
            // Pushed under the same tag that was looked up above, so a later call can find it
            // instead of creating another.
            pushFragment(signInFragmentLocal, tag);
        }
    }

    @Override
    protected void actionSignIn() {
        StringBuilder logMsg = new StringBuilder(LOGTAG);
        logMsg.append(" actionSignIn");
        // Passing nulls makes isAutoLogin false, so this only navigates to sign-in without filling
        // or submitting its form.
        actionAutoSignIn(null, null);
    }

    /**
     * Returning null makes actionAutoSignIn fall back to ActiveSignInFragment.newInstance(). An
     * override can supply another fragment, but it must still be an ActiveSignInFragment.
     */
    @Override
    protected ActiveSignInFragment createSignInFragment() {
        return null;
    }

    @Override
    protected ActiveSignInFragment createSignInFragment(
            AbsSignInFragment.Arguments args) {
        return null;
    }
}

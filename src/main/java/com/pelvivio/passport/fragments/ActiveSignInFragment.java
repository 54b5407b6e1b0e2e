/*
 * Runs the sign-in screen and routes to the forgot-password, reset-password and join fragments.
 * Each navigation action first looks for a fragment already registered under that screen's tag and
 * switches to it. Otherwise it builds one from serialized argument sets held in this fragment's
 * arguments and pushes it under that tag. isFormValidate checks the email and password fields, and
 * the Done key on the password field also triggers sign-in. onResume completes the hand-off from
 * the join screen: it fills both fields from the arguments bundle and signs in once.
 */
package com.pelvivio.passport.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.R;
import com.pelvivio.passport.utils.ActivePassportUtils;

public class ActiveSignInFragment extends AbsSignInFragment {

    /** A constant String val is used for logging output. */
    private static final String LOGTAG = ActiveSignInFragment.class
            .getSimpleName();

    public static ActiveSignInFragment newInstance() {
        return newInstance(null);
    }

    /**
     * Always attaches a Bundle, so onResume and ActiveJoinFragment.actionAutoSignIn can write and
     * remove credential keys on it.
     */
    public static ActiveSignInFragment newInstance(Arguments args) {
        ActiveSignInFragment result = new ActiveSignInFragment();
        if (args != null) {
            result.setArguments(args.get());
        } else {
            result.setArguments(new Bundle());
        }
        return result;
    }

    @Override
    protected void actionForgotPassword() {
        StringBuilder logMsg = new StringBuilder(LOGTAG);
        logMsg.append(" actionForgotPassword");
        String tag = AbsForgotPwdFragment.TAG;
        FragmentManager fm = getFragmentManager();
        AbsForgotPwdFragment forgotPwdFragment = (AbsForgotPwdFragment) fm
                .findFragmentByTag(tag);
        // Switches to the existing instance rather than creating a second one under the same tag.
        if (forgotPwdFragment != null) {
            switchToFragmentInStack(forgotPwdFragment);
        } else {
            // The screen is built from the set stored under "forgot_pwd_fragment_arguments". When
            // that is null, ActiveForgotPwdFragment.newInstance leaves the new fragment without
            // arguments.
            AbsForgotPwdFragment.Arguments forgotPwdArguments = (AbsForgotPwdFragment.Arguments) getSerializable("forgot_pwd_fragment_arguments");
            forgotPwdFragment = ActiveForgotPwdFragment.newInstance(forgotPwdArguments);
            pushFragment(forgotPwdFragment, tag);
        }
    }

    @Override
    protected void actionJoin() {
        StringBuilder logMsg = new StringBuilder(LOGTAG);
        logMsg.append(" actionJoin");
        // Of the three navigation actions here, only actionJoin closes the keyboard before moving
        // on.
        closeKeyboard();
        String tag = AbsJoinFragment.TAG;
        FragmentManager fm = getFragmentManager();
        ActiveJoinFragment joinFragment = (ActiveJoinFragment) fm
                .findFragmentByTag(tag);
        if (joinFragment != null) {
            switchToFragmentInStack(joinFragment);
        } else {
            // Mirrors ActiveJoinFragment.actionAutoSignIn in reverse. All four argument sets go to
            // UiBinding, bindWithJoin picks the join arguments, and createJoinFragment is tried
            // before newInstance.
            AbsJoinFragment.Arguments signUpArgs = (AbsJoinFragment.Arguments) getSerializable("sign_up_fragment_arguments");
            AbsForgotPwdFragment.Arguments forgotPwdArgs = (AbsForgotPwdFragment.Arguments) getSerializable("forgot_pwd_fragment_arguments");
            Arguments signInArgs = (Arguments) getSerializable("sign_in_fragment_arguments");
            AbsForgotPwdFragment.Arguments resetPwdArgs = (AbsForgotPwdFragment.Arguments) getSerializable("reset_pwd_fragment_arguments");
            ActivePassport.UiBinding bdb = new ActivePassport.UiBinding(signInArgs, signUpArgs, forgotPwdArgs, resetPwdArgs);
            joinFragment = null;
            AbsJoinFragment.Arguments joinFragmentArgs = bdb.bindWithJoin();
            if (joinFragmentArgs == null) {
                joinFragment = createJoinFragment();
                if (joinFragment == null) {
                    joinFragment = ActiveJoinFragment.newInstance();
                }
            } else {
                joinFragment = createJoinFragment(joinFragmentArgs);
                if (joinFragment == null) {
                    joinFragment = ActiveJoinFragment
                            .newInstance(joinFragmentArgs);
                }
            }
            pushFragment(joinFragment, tag);
        }
    }

    @Override
    protected void actionResetPassword() {
        StringBuilder logMsg = new StringBuilder(LOGTAG);
        logMsg.append(" actionForgotPassword");
        // The reset screen is looked up and pushed under ActiveResetPwdFragment.TAG with the
        // "reset_pwd_fragment_arguments" set, while it is typed as AbsForgotPwdFragment.
        String tag = ActiveResetPwdFragment.TAG;
        FragmentManager fm = getFragmentManager();
        AbsForgotPwdFragment resetPwdFragment = (AbsForgotPwdFragment) fm
                .findFragmentByTag(tag);
        if (resetPwdFragment != null) {
            switchToFragmentInStack(resetPwdFragment);
        } else {
            AbsForgotPwdFragment.Arguments resetPwdArguments = (AbsForgotPwdFragment.Arguments) getSerializable("reset_pwd_fragment_arguments");
            resetPwdFragment = ActiveResetPwdFragment.newInstance(resetPwdArguments);
            pushFragment(resetPwdFragment, tag);
        }
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    protected boolean isFormValidate() {
        boolean isFormError = false;
        StringBuilder msg = new StringBuilder();
        String email = mEmailEditText.getText().toString();
        String pwd = mPwdEditText.getText().toString();

        // A blank email or password gives one combined message and skips the format check. The
        // password is only checked for being non-empty, so an email with an empty password reports
        // "missing", not "invalid".
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(pwd)) {
            isFormError = true;
            msg.append("\n").append(
                    getResources().getString(R.string.dialog_missing_username_password));
        } else {
            if (!ActivePassportUtils.isEmail(email)) {
                isFormError = true;
                msg.append("\nEmail ")
                        .append(getResources().getString(R.string.dialog_novalid_txt));
            }
        }
        // The dialog appears only on failure. True is returned only when no error was found.
        if (isFormError) {
            showErrorDialog(getContext(), msg.toString());
        }
        return !isFormError;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        int layoutId = getResourceId("bundle_layout_id", DEFAULT_LAYOUT_ID);
        // Each id is read by key with a default constant, so custom Arguments only need to
        // override what differs.
        int emailEditTextResId = getResourceId("email_edit_text_res_id", DEFAULT_EMAIL_ID);
        int pwdEditTextResId = getResourceId("pwd_edit_text_res_id", DEFAULT_PWD_ID);
        int signInBtnResId = getResourceId("sign_in_button_res_id",
                DEFAULT_SIGN_IN_BTN_ID);
        int fbSignInBtnResId = getResourceId("facebook_sign_in_button_res_id",
                DEFAULT_FB_SIGN_IN_BTN_ID);
        int forgotPwdBtnResId = getResourceId("forgot_pwd_button_res_id",
                DEFAULT_FORGOT_PWD_BTN_ID);
        int joinBtnResId = getResourceId("join_button_res_id", DEFAULT_JOIN_BTN_ID);
        // Unlike the other ids, this one has no default: -1 marks it absent, and the test below
        // wires the privacy button only when a positive id is given.
        int privacyPolicyBtnResId = getResourceId("privacy_policy_id", -1);

        View rootView = inflater.inflate(layoutId, container, false);
        mEmailEditText = (EditText) findViewById(rootView, emailEditTextResId);

        mPwdEditText = (EditText) findViewById(rootView, pwdEditTextResId);
        // Only the password field gets the Done-key listener, so pressing Done there signs in
        // without tapping the button.
        mPwdEditText.setOnEditorActionListener(inputEnterListener);

        // sign in button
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
        View fbSignInBtn = findViewById(rootView, fbSignInBtnResId);
        if (fbSignInBtn != null) {
            fbSignInBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionFacebookSignIn();
                }
            });
        }

        //forgot button
        View forgotPasswordBtn = findViewById(rootView, forgotPwdBtnResId);
        if (forgotPasswordBtn != null) {
            forgotPasswordBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionForgotPassword();
                }
            });
        }

        // Join button
        View joinBtn = findViewById(rootView, joinBtnResId);
        if (joinBtn != null) {
            joinBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionJoin();
                }
            });
        }

        // Privacy policy button
        if (privacyPolicyBtnResId > 0) {
            View privacyPolicyBtn = findViewById(rootView, privacyPolicyBtnResId);
            if (privacyPolicyBtn != null) {
                privacyPolicyBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        actionOpenPrivacyPolicy();
                    };
                });
            }
        }

        return rootView;
    }

    /**
     * Both hooks return null, so actionJoin falls back to ActiveJoinFragment.newInstance unless a
     * subclass overrides them.
     */
    @Override
    protected ActiveJoinFragment createJoinFragment() {
        return null;
    }

    @Override
    protected ActiveJoinFragment createJoinFragment(AbsJoinFragment.Arguments args) {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // These are the keys ActiveJoinFragment.actionAutoSignIn writes. They are removed once
        // read, so only the first resume with both values set fills the form and signs in.
        final String email = getResourceStr("email_value");
        final String password = getResourceStr("password_value");
        StringBuilder logMsg = new StringBuilder(LOGTAG);
        logMsg.append(" onResume check auto login: ").append(email).append(", ").append(password);
        // If either value is missing, the method returns here without touching the bundle, so a
        // half-filled pair stays in the arguments.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            return;
        }
        // The keys are removed before the post. The values still reach the Runnable through the
        // captured final locals.
        Bundle args = getArguments();
        if (args != null) {
            args.remove("email_value");
            args.remove("password_value");
        }
        // Posting to mHandler defers filling the fields and signing in until after onResume has
        // returned, rather than running inside the lifecycle callback.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mEmailEditText.setText(email);
                mPwdEditText.setText(password);
                actionSignIn();
            }
        });
    }

    /**
     * Handles only IME_ACTION_DONE, and returning true consumes it. For any other action it
     * returns false, which leaves the default handling to the TextView.
     */
    protected TextView.OnEditorActionListener inputEnterListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int id, KeyEvent event) {
            if (id == EditorInfo.IME_ACTION_DONE) {
                closeKeyboard(v);
                actionSignIn();
                return true;
            }
            return false;
        }
    };
}

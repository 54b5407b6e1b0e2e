/*
 * Base fragment for the forgot-password screen. actionForgotPassword validates the form, shows a
 * loading state and asks passportApi to reset the password for the typed email, with this fragment
 * as listener. The API then calls onPasswordForgotten or onForgotPasswordFailed. Both hide the
 * loading state and publish a ForgotPasswordEvent; only the failure path logs, shows an error
 * dialog and puts the error in the event. Subclasses must bind mEmailEditText before the action
 * runs, and Arguments builds the Bundle of layout and view resource ids.
 */
package com.pelvivio.passport.fragments;

import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import com.pelvivio.passport.ActivePassportApi;
import com.pelvivio.passport.R;
import com.pelvivio.passport.event.PassportEvent;

import com.android.volley.VolleyError;

abstract public class AbsForgotPwdFragment extends AbsPassportFragment implements ActivePassportApi.ForgotPasswordListener {
    private static final String LOGTAG = AbsForgotPwdFragment.class.getSimpleName();
    public static final String TAG = LOGTAG;

    protected static final int DEFAULT_LAYOUT_ID = R.layout.fgetpwd_layout;
    protected static final int DEFAULT_EMAIL_ID = R.id.fgetpwd_email_edtxt;
    protected static final int DEFAULT_RESET_PWD_BTN_ID = R.id.resetPwd_button;

    protected static final String BUNDLE_EMAIL_EDIT_ID = "email_edit_text_res_id";
    protected static final String BUNDLE_RESET_PWD_BUTTON_ID = "forgot_and_reset_pwd_button_res_id";

    protected EditText mEmailEditText;

    protected void actionForgotPassword() {
        String logMessage = LOGTAG + " actionForgotPassword";

        // A subclass that never bound the email field fails here with a clear message, rather than
        // later on a null dereference.
        if (mEmailEditText == null) {
            throw new RuntimeException("Null Email EditText in current layoutId");
        }

        closeKeyboard();
        if (isFormValidate()) {
            showLoading(getString(R.string.fgtpwd_button_txt));
            String email = mEmailEditText.getText().toString();
            // The reset runs only after isFormValidate passes; an invalid form just closes the
            // keyboard and returns without a request.
            passportApi.resetPassword(email, this);
        }
    }

    @Override
    protected void closeKeyboard() {
        closeKeyboard(mEmailEditText);
    }

    @Override
    public void onForgotPasswordFailed(VolleyError error) {
        Log.e(LOGTAG, "ForgetPasswordException", error);

        hideLoading();

        String errorMessage = getErrorMessage(error);
        // The dialog text comes from getErrorMessage for this error, and the event carries the
        // same error, so hasError() is true for listeners.
        showErrorDialog(getContext(), errorMessage);

        publishEvent(PassportEvent.ForgotPasswordEvent(error));
    }

    @Override
    public void onPasswordForgotten() {
        String logMessage = LOGTAG + " onPasswordForgotten";
        hideLoading();

        // A null error marks success, so listeners see hasError() as false.
        publishEvent(PassportEvent.ForgotPasswordEvent(null));
    }

    public static class Arguments extends AbsPassportFragment.Arguments {
        private int emailEditTextId;
        private int resetPwdButtonId;

        public Arguments(int layoutId) {
            super(layoutId);
        }

        public Arguments addEmailEditText(int resId) {
            emailEditTextId = resId;

            return this;
        }

        public Arguments addResetPwdButton(int resId) {
            resetPwdButtonId = resId;

            return this;
        }

        @Override
        public Bundle get() {
            Bundle arguments = new Bundle();
            // -1 selects the default layout, so new Arguments(-1) yields fgetpwd_layout. Ids never
            // added are written as 0.
            if (-1 == layoutId) {
                arguments.putInt("bundle_layout_id", DEFAULT_LAYOUT_ID);
            } else {
                arguments.putInt("bundle_layout_id", layoutId);
            }
            arguments.putInt(BUNDLE_EMAIL_EDIT_ID, emailEditTextId);
            arguments.putInt(BUNDLE_RESET_PWD_BUTTON_ID, resetPwdButtonId);

            return arguments;
        }
    }
}

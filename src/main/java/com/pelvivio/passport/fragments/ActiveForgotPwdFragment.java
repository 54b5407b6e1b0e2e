/*
 * Builds the forgot-password screen. onCreateView inflates a layout, binds the email field and
 * wires a button to actionForgotPassword, and isFormValidate checks the email. Layout and view ids
 * come from getResourceId, which is given a key and a default constant, so a caller's Arguments
 * can supply its own layout. Any validation failure is shown in one error dialog.
 */
package com.pelvivio.passport.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelvivio.passport.R;
import com.pelvivio.passport.utils.ActivePassportUtils;

public class ActiveForgotPwdFragment extends AbsForgotPwdFragment {

    /** A constant String val is used for logging output. */
    private static final String LOGTAG = ActiveForgotPwdFragment.class
            .getSimpleName();

    /**
     * When args is null no arguments are set at all. The sign-in and join factories differ here:
     * they always attach an empty Bundle.
     */
    public static ActiveForgotPwdFragment newInstance(Arguments args) {
        ActiveForgotPwdFragment instance = new ActiveForgotPwdFragment();
        if (args != null) {
            instance.setArguments(args.get());
        }
        return instance;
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

        // The two checks are exclusive: an empty email reports blank and skips the format check,
        // so at most one line is added. The method returns true only when neither check applies.
        if (TextUtils.isEmpty(email)) {
            isFormError = true;
            msg.append("\nEmail ")
                    .append(getResources().getString(R.string.dialog_blank_txt));
        } else if (!ActivePassportUtils.isEmail(email)) {
            isFormError = true;
            msg.append("\nEmail ").append(
                    getResources().getString(R.string.dialog_novalid_txt));
        }
        if (isFormError) {
            showErrorDialog(getContext(), msg.toString());
        }
        return !isFormError;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        int layoutId = getResourceId("bundle_layout_id", DEFAULT_LAYOUT_ID);
        int emailEditTextResId = getResourceId("email_edit_text_res_id", DEFAULT_EMAIL_ID);
        int resetPwdBtnResId = getResourceId("forgot_and_reset_pwd_button_res_id",
                DEFAULT_RESET_PWD_BTN_ID);
        View rootView = inflater.inflate(layoutId, container, false);
        mEmailEditText = (EditText) rootView.findViewById(emailEditTextResId);
        View resetPswBtn = findViewById(rootView, resetPwdBtnResId);
        if (resetPswBtn != null) {
            resetPswBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionForgotPassword();
                }
            });
        }
        return rootView;
    }
}

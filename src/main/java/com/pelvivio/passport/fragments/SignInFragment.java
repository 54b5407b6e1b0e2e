/*
 * Shows a sign-in screen with an email/password form and a Facebook option. An email/password
 * submit is validated and may be vetoed by the listener's onVerifyEmail. It then shows progress
 * and creates a SignInRequestGroup in the inherited group field. Facebook sign-in goes through a
 * lazily created FacebookLoginGroup that shares the same tokenListener and receives forwarded
 * activity results. onResume also replays an error held by the listener through that same error
 * path.
 */
package com.pelvivio.passport.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.R;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.groups.FacebookLoginGroup;
import com.pelvivio.passport.groups.SignInRequestGroup;
import com.pelvivio.passport.network.TokenRequest;
import com.pelvivio.passport.server.PassportError;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

public class SignInFragment extends PassportFragment {

    private TextView joinLinkButton;
    private TextView facebookLinkButton;
    private EditText emailEdit;
    private EditText pwdEdit;
    private TextView signinButton;
    private TextView forgetLinkButton;
    /**
     * Created on the first Facebook tap and then reused. While it is null, activity results are
     * not forwarded.
     */
    private FacebookLoginGroup mGroup;

    /**
     * Both sign-in paths share this listener. Error code "decline_email" shows the
     * email-permission message, and code "cancel" shows nothing. Any other PassportError shows its
     * own description, NoConnectionError shows the offline text, and anything else shows invalid
     * credentials.
     */
    private TokenRequest.TokenListener tokenListener = new TokenRequest.TokenListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            dialogManager.closeDialog();
            if (!canceled) {

                if (error instanceof PassportError) {
                    PassportError passportError = (PassportError) error;

                    if ("decline_email".equals(passportError.getErrorCode())) {
                        sendErrorMessage(new Exception(getString(R.string.passport_error_invalid_email_permission)));
                    } else if (!"cancel".equals(passportError.getErrorCode())) {
                        sendErrorMessage(new Exception(passportError.getErrorDescription(getContext())));
                    }
                } else if (error instanceof NoConnectionError) {
                    sendErrorMessage(new Exception(getString(R.string.passport_error_offline)));
                } else {
                    sendErrorMessage(new Exception(getString(R.string.passport_error_invalid_credential)));
                }
            }
        }

        @Override
        public void onSuccessResponse(PassportSession token) {

            // The dialog always closes, but the session is delivered only if the user has not
            // cancelled.
            dialogManager.closeDialog();
            if (!canceled) {
                ppListener.onGotSession(token);
            }
        }
    };

    public static SignInFragment newInstance(boolean firstOne) {
        SignInFragment fragment = new SignInFragment();
        Bundle args = new Bundle();
        args.putBoolean(FIRST_ONE, firstOne);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The null checks let this run before onCreateView has built the fields.
     */
    public void clearEmailAndPasswordValue() {
        if (emailEdit != null) emailEdit.setText("");
        if (pwdEdit != null) pwdEdit.setText("");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the Facebook flow, started with this fragment, receives its activity
        // result.
        if (mGroup != null) mGroup.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signin_layout, container, false);
        joinLinkButton = (TextView) view.findViewById(R.id.join_txtview);
        joinLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first fragment of the flow opens a sign-up screen, which is marked as
                // not first; otherwise null is passed to onFragmentChanged.
                if (isFirstOne()) {
                    ppListener.onFragmentChanged(SignUpFragment.newInstance(false));
                } else {
                    ppListener.onFragmentChanged(null);
                }
            }
        });
        forgetLinkButton = (TextView) view.findViewById(R.id.fgtpwd_txtvw);
        forgetLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This follows the same rule as the join link, but opens the reset-password
                // screen.
                if (isFirstOne()) {
                    ppListener.onFragmentChanged(ForgotPasswordFragment.newInstance(false));
                } else {
                    ppListener.onFragmentChanged(null);
                }
            }

        });
        facebookLinkButton = (TextView) view.findViewById(R.id.facebook_signin_txtvw);
        facebookLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGroup == null) {
                    mGroup = new FacebookLoginGroup(SignInFragment.this, tokenListener);
                }
                mGroup.start();
            }

        });
        emailEdit = (EditText) view.findViewById(R.id.email_edtxt);
        pwdEdit = (EditText) view.findViewById(R.id.pwd_edtxt);
        // Pressing Done on the password keyboard submits through the inherited inputEnterListener.
        pwdEdit.setOnEditorActionListener(inputEnterListener);
        signinButton = (TextView) view.findViewById(R.id.signin_button);
        signinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSubmit();
            }
        });
        // Cancelling the dialog calls the inherited cancel(), which sets canceled and cancels the
        // current group.
        dialogManager = new ProgressDialogManager(getActivity(), new ProgressDialogManager.CancelListener() {
            @Override
            public void cancel() {
                SignInFragment.this.cancel();
            }
        }, getResources().getString(R.string.dialog_sign_in_dialog_title));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener's pending PassportError is consumed here. If there is one, the email field
        // is refilled from the listener, the error is mapped by tokenListener (so a "cancel" code
        // still shows nothing), and reportError receives null with that email.
        PassportError ppError = ppListener.consumePassportError();

        if (ppError != null) {
            String email = ppListener.getEmail();
            emailEdit.setText(email);
            tokenListener.onErrorResponse(ppError);
            ppListener.reportError(null, email);
        }
    }

    public void requestEditFocus() {
        if (emailEdit != null) {
            emailEdit.requestFocus();
        }
    }

    @Override
    protected void startSubmit() {

        // No header line is added here, so an error message begins with a newline.
        StringBuffer sBuffer = new StringBuffer();
        boolean valid = true;
        String email = emailEdit.getText().toString();
        String pwd = pwdEdit.getText().toString();
        if (email == null || email.equals("") || pwd == null || pwd.equals("")) {
            sBuffer.append("\nEmail " + getResources().getString(R.string.dialog_missing_username_password));
            valid = false;
        } else if (!isEmail(email)) {
            sBuffer.append("\nEmail " + getResources().getString(R.string.dialog_novalid_txt));
            valid = false;
        }
        if (valid) {
            // The listener may reject the email. A false result ends the submit silently, before
            // the dialog or any request.
            if (ppListener != null && !ppListener.onVerifyEmail(email)) {
                return;
            }
            // Cleared so an earlier cancel does not suppress this attempt's response.
            canceled = false;
            dialogManager.showDialog();
            // Stored in the inherited group field, so the base cancel() reaches this request
            // group.
            group = new SignInRequestGroup(getActivity(), tokenListener, email, pwd, Boolean.FALSE);
        } else {
            sendErrorMessage(new Exception(sBuffer.toString()));
        }
    }
}

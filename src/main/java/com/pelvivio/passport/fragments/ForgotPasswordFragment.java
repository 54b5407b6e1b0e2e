/*
 * Shows a screen that collects an email address, checks it locally, and sends a password-reset
 * request on the shared Volley queue from ActivePassport.getQueue(). The response comes back to
 * fgetListener. On success it tells the passport listener the reset is done. On failure it turns
 * the error into an Exception and passes it through sendErrorMessage. The inherited canceled flag
 * is cleared before each submit and set by cancel(), so a late response is not reported after the
 * user dismisses the progress dialog.
 */
package com.pelvivio.passport.fragments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.R;
import com.pelvivio.passport.network.ForgotPasswordRequest;
import com.pelvivio.passport.network.parameters.ForgotPasswordParametersFactory;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.server.PassportError;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

/**
 * Fragment to show the Reset password screen. Instantiate it using {@link #newInstance(boolean)}.
 */
public class ForgotPasswordFragment extends PassportFragment {

    /**
     * Holds the last reset request sent, so cancel() can stop it; it stays null until the first
     * valid submit.
     */
    private ForgotPasswordRequest request;
    private EditText emailEdit;
    /**
     * Holds the field's original background, saved before any yellow highlight, so a later valid
     * submit can restore it.
     */
    private Drawable emailBackground;
    private TextView resetPwdButton;

    /**
     * Each callback checks canceled, so a request the user backed out of reports nothing. A
     * PassportError supplies its own localized description, NoConnectionError maps to the offline
     * text, and any other error maps to the generic reset-failure text.
     */
    private ForgotPasswordRequest.ForgotPasswordListener fgetListener = new ForgotPasswordRequest.ForgotPasswordListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The dialog is closed whether or not the request was cancelled.
            dialogManager.closeDialog();
            if (!canceled) {
                if (error instanceof PassportError) {
                    sendErrorMessage(new Exception(((PassportError) error).getErrorDescription(getContext())));
                } else if (error instanceof NoConnectionError) {
                    sendErrorMessage(new Exception(getString(R.string.passport_error_offline)));
                } else {
                    sendErrorMessage(new Exception(getString(R.string.passport_error_reset_password)));
                }
            }
        }

        @Override
        public void onSuccessResponse() {
            if (!canceled) {
                dialogManager.closeDialog();
                ppListener.onForgotPasswordCompleted();
            }
        }
    };

    /**
     * Factory method to instantiate a {@link ForgotPasswordFragment}
     *
     * @return an instance of {@link ForgotPasswordFragment}
     */
    public static ForgotPasswordFragment newInstance(boolean firstOne) {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        Bundle args = new Bundle();
        // The base class reads this flag back through isFirstOne().
        args.putBoolean(FIRST_ONE, firstOne);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void cancel() {
        // This overrides the base cancel() without calling it, so it stops the single stored
        // request rather than a group. Setting canceled first makes any response that still
        // arrives be ignored.
        canceled = true;
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fgetpwd_layout, container, false);
        emailEdit = (EditText) view.findViewById(R.id.fgetpwd_email_edtxt);
        emailEdit.setOnEditorActionListener(inputEnterListener);
        emailBackground = emailEdit.getBackground();
        resetPwdButton = (TextView) view.findViewById(R.id.resetPwd_button);
        resetPwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSubmit();
            }
        });
        // Cancelling the progress dialog, by back press or outside touch, routes into cancel()
        // here.
        dialogManager = new ProgressDialogManager(getActivity(), new ProgressDialogManager.CancelListener() {
            @Override
            public void cancel() {
                ForgotPasswordFragment.this.cancel();
            }
        }, getResources().getString(R.string.fgtpwd_button_txt));
        return view;
    }

    @Override
    protected void startSubmit() {

        // The message starts with a header line and gets one line per problem. For example, an
        // empty field yields the header, then "\nEmail " and the blank-field text.
        StringBuffer sBuffer = new StringBuffer();
        sBuffer.append(getResources().getString(R.string.dialog_correct_des));
        boolean valid = true;
        String email = emailEdit.getText().toString();
        if (email == null || email.equals("")) {
            sBuffer.append("\nEmail " + getResources().getString(R.string.dialog_blank_txt));
            valid = false;
            emailEdit.setBackgroundColor(Color.YELLOW);
        } else if (!isEmail(email)) {
            sBuffer.append("\nEmail " + getResources().getString(R.string.dialog_novalid_txt));
            valid = false;
            emailEdit.setBackgroundColor(Color.YELLOW);
        }

        if (valid) {
            // Removes any yellow highlight left from an earlier failed attempt.
            emailEdit.setBackgroundDrawable(emailBackground);
            // Cleared before sending, so a cancel from a previous attempt does not silence this
            // one.
            canceled = false;
            dialogManager.showDialog();
            PassportParameters parameters =
                    ForgotPasswordParametersFactory.createForgotPasswordFactory()
                            .setEmail(email)
                            .build();
            request = new ForgotPasswordRequest(parameters, fgetListener);
            ActivePassport.getQueue().add(request);
        } else {
            sendErrorMessage(new Exception(sBuffer.toString()));
        }
    }
}

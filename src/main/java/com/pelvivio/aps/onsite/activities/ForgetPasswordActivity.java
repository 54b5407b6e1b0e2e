/*
 * Collects an e-mail address, rejects it if blank, and asks a ResetPwdPresenter to send a password
 * reset for it while a loading dialog is shown. The soft keyboard's Go action, the hardware Enter
 * key and the reset button all go through submitResetRequest. The presenter reports back through
 * onResetSuccess or onResetError. Each of these first hides the loading dialog and then shows an
 * alert with the outcome. The screen stays open after either result, and the cancel button leaves
 * it through onBackPressed.
 */
package com.pelvivio.aps.onsite.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.R;

import app.mvp.PresenterProviders;

import onsite.module.user.ResetPwdContracts;
import onsite.module.user.ResetPwdPresenter;

public class ForgetPasswordActivity extends BaseOnSiteActivity implements ResetPwdContracts.View {

    /**
     * Obtained from PresenterProviders in onCreate and bound to this activity, which receives its
     * results through the ResetPwdContracts.View callbacks at the end of the class.
     */
    private ResetPwdPresenter presenter;
    private EditText emailAddressField;
    /**
     * Created on the first submission and reused afterwards, so repeated submissions show the same
     * dialog instance.
     */
    Dialog loadingDialog;


    /**
     * Treats null and whitespace-only text as blank; for example "   " trims to length 0 and
     * counts as blank.
     */
    private boolean isBlank(String value) {
        if (value == null) {
            return true;
        }
        return value.trim().length() == 0;
    }

    /**
     * Only blankness is checked, so any non-blank text passes to the presenter. On failure the "$"
     * in the blank-field template is replaced by the localized field name, an alert is shown and
     * false is returned.
     */
    private boolean validateEmail(String email) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.login_invalid_form_title);
        builder.setPositiveButton(R.string.login_failed_dialog_ok, null);

        if (isBlank(email)) {
            builder.setMessage(getString(R.string.login_invalid_reason_field_is_blank).replace("$", getString(R.string.login_email_address)));
            builder.create().show();
            return false;
        }

        return true;
    }

    private void submitResetRequest() {
        // Trimming here means the presenter never receives leading or trailing spaces, even though
        // isBlank trims again.
        String email = emailAddressField.getText().toString().trim();
        if (validateEmail(email)) {
            // The dialog is shown before the asynchronous call, so it is already up when either
            // result callback tries to hide it.
            showLoadingDialog();
            presenter.doResetAsync(email);
        }
    }

    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = OnSiteApplication.getInstance()
                    .createLoadingDialog(this, getResources().getString(R.string.dialog_loading_msg), null);
        }
        loadingDialog.show();
    }

    /**
     * Does nothing if no request has created the dialog yet or it is already dismissed.
     */
    private void hideLoadingDialog() {
        if (null != loadingDialog && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }


    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        presenter = PresenterProviders.of(this).get(ResetPwdPresenter.class);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forget_password_layout);
        // Bound only after the layout is set, so a result callback can show dialogs over this
        // screen.
        presenter.bindView(this);
        emailAddressField = (EditText) findViewById(R.id.forgetPasswordEmailAddressEditText);
        emailAddressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent arg2) {
                // Returning true consumes the Go action; other editor actions fall through to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    submitResetRequest();
                    return true;
                }
                return false;
            }
        });
        emailAddressField.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View arg0, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter triggers a submit, so one press submits once
                // from this listener.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    submitResetRequest();
                    return true;
                }
                return false;
            }
        });

        // strip whitespace from anything typed or pasted into the e-mail field
        emailAddressField.setFilters(new InputFilter[]{new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (Character.isWhitespace(source.charAt(i))) {
                        return source.toString().trim();
                    }
                }
                return null;
            }
        }
        });

        LinearLayout okBtn = (LinearLayout) findViewById(R.id.forgetPasswordResetButton);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                submitResetRequest();
            }
        });

        TextView backBtn = (TextView) findViewById(R.id.forgetPasswordCancelButton);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // onBackPressed here only defers to the default behaviour, which closes this
                // screen.
                onBackPressed();
            }
        });
    }

    @Override
    public void onResetError(String errorMessage) {
        hideLoadingDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.Forget_password_reset_failed_title);
        // An empty or null message from the presenter falls back to the generic localized failure
        // text.
        if (TextUtils.isEmpty(errorMessage))
            builder.setMessage(R.string.Forget_password_reset_failed_message);
        else
            builder.setMessage(errorMessage);

        builder.setPositiveButton(R.string.login_failed_dialog_ok, null);
        builder.create().show();
    }

    @Override
    public void onResetSuccess() {
        // The screen is left open after success; the user leaves through the cancel button or
        // back.
        hideLoadingDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Forget_password_reset_success_title);
        builder.setMessage(R.string.Forget_password_reset_success_message);
        builder.setPositiveButton(R.string.login_failed_dialog_ok, null);
        builder.create().show();

    }
}

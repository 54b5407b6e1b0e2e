/*
 * Runs sign-in. Both fields must be non-empty. The trimmed e-mail and password are then recorded
 * through UserService and passed to SignInPresenter. The presenter answers with onLoginSuccess,
 * onLoginError or onLoginWithWeakPassword, and each first hides the shared loading dialog. Success
 * records the login and opens OrganizationListActivity. A weak password offers a button that opens
 * ForgetPasswordActivity. As an OnSiteServiceRequestListener registered with VersionUpgradeManager
 * between onResume and onStop, the screen also drives the same loading dialog from service
 * requests. The last e-mail used is prefilled from local storage, and back clears the event cache,
 * signs everything out and closes.
 */
package com.pelvivio.aps.onsite.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.service.LocalDataStorageInterface;
import com.pelvivio.aps.onsite.service.OnSiteServiceRequestListener;
import com.pelvivio.aps.onsite.service.UserService;
import com.pelvivio.aps.onsite.service.VersionUpgradeManager;

import app.mvp.PresenterProviders;

import ui.dialog.AlertDialogs;

import onsite.module.user.SignInContracts;
import onsite.module.user.SignInPresenter;

/**
 * Activity to handle user login
 *
 */
public class LoginActivity extends BaseOnSiteActivity implements
        View.OnClickListener, OnSiteServiceRequestListener, SignInContracts.View {

    private SignInPresenter presenter;
    private EditText emailAddressField, passwordField;
    /**
     * Shared by the presenter callbacks and the service request callbacks; it is created on first
     * use and reused.
     */
    private Dialog loadingDialog;

    /**
     * The order is fixed: validate, show the loading dialog, notify the service, record the e-mail
     * and password in UserService, then start the asynchronous login. All of this happens before
     * the presenter reports a result.
     */
    private void submitLogin() {
        String email = emailAddressField.getText().toString().trim();
        String pwd = passwordField.getText().toString().trim();

        if (validateFields(email, pwd)) {
            showLoadingDialog();

            OnSiteApplication.getInstance().getService().actionWhenLogin();
            UserService.saveEmail(email);
            UserService.setAccessKey(pwd);
            presenter.doLoginAsync(email, pwd);
        }
    }
    
    /**
     * With a null context no dialog is built or shown.
     */
    private void showResourceDialog(Context context, int titleResId, int messageResId, int positiveButtonTextResId, DialogInterface.OnClickListener positiveButtonClickListener) {
        if (context == null) {
            return;
        }
        AlertDialogs.createDialog(context, titleResId, messageResId, positiveButtonTextResId, positiveButtonClickListener).show();
    }
    
    private void showMessageDialog(Context context, int titleResId, String message, int positiveButtonTextResId, DialogInterface.OnClickListener positiveButtonClickListener) {
        if (context == null) {
            return;
        }
        AlertDialogs.createMessageDialog(context, titleResId, message, positiveButtonTextResId, positiveButtonClickListener).show();
    }

    /**
     * Starts a login screen with CLEAR_TOP and NEW_TASK, so any activities above an existing
     * LoginActivity in that task are closed. The calling activity is then finished.
     */
    public static void relaunch(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = OnSiteApplication.getInstance()
                    .createLoadingDialog(this, getResources().getString(R.string.login_loading_msg), null);
        }
        loadingDialog.show();
    }

    private void hideLoadingDialog() {
        if (null != loadingDialog && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    private void openForgetPassword() {
        Intent intent = new Intent(this, ForgetPasswordActivity.class);
        // CLEAR_TOP brings an existing ForgetPasswordActivity in the task forward, closing
        // whatever is above it, instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void initViews() {
        emailAddressField = (EditText) findViewById(R.id.loginEmailAddressEditText);
        passwordField = (EditText) findViewById(R.id.loginPasswordEditText);
        // Only the password field submits on Go or Enter; the e-mail field has no such handling.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    submitLogin();
                    return true;
                }
                return false;
            }
        });
        passwordField.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    submitLogin();
                    return true;
                }
                return false;
            }
        });

        this.findViewById(R.id.loginPrivacyRightsTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the privacy policy address to whichever app handles ACTION_VIEW for web
                // addresses.
                Uri webAddress = Uri.parse("https://www.vendor.example/information/privacy-policy.htm");
                Intent loginIntent = new Intent(Intent.ACTION_VIEW, webAddress);
                LoginActivity.this.startActivity(loginIntent);
            }
        });

        findViewById(R.id.loginForgetPasswordTextView).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openForgetPassword();
            }
        });

        TextView okBtn = (TextView) findViewById(R.id.loginSignInButton);
        okBtn.setOnClickListener(this);


        LocalDataStorageInterface storage = OnSiteApplication.getInstance()
                .getService().getLocalDataStorage();

        // Prefills the e-mail field with the value stored under this key.
        String lastEmailStr = storage
                .getFromAppLocal("last_login_email");
        emailAddressField.setText(lastEmailStr);

        // Clears the storage's startup flag once the login form has been set up.
        storage.setStartup(false);
    }


    /**
     * Both-empty is checked first, so the user sees both blank-field messages at once, joined by a
     * newline. Otherwise only the first missing field is reported. Each message fills the "$" in
     * the shared template with the localized field name.
     */
    private boolean validateFields(String email, String pwd) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.login_invalid_form_title);
        builder.setPositiveButton(R.string.login_failed_dialog_ok, null);

        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(pwd)) {
            builder.setMessage(getString(R.string.login_invalid_reason_field_is_blank)
                    .replace("$", getString(R.string.login_email_address)) +
                    "\n" +
                    getString(R.string.login_invalid_reason_field_is_blank)
                            .replace("$", getString(R.string.login_password)));
            builder.create().show();
            return false;
        }

        // user email cannot be blank
        if (TextUtils.isEmpty(email)) {
            builder.setMessage(getString(R.string.login_invalid_reason_field_is_blank)
                    .replace("$", getString(R.string.login_email_address)));
            builder.create().show();
            return false;
        }

        // user password cannot be blank
        if (TextUtils.isEmpty(pwd)) {
            builder.setMessage(getString(R.string.login_invalid_reason_field_is_blank)
                    .replace("$", getString(R.string.login_password)));
            builder.create().show();
            return false;
        }

        return true;
    }

    /**
     * The dialog and button arguments are unused; the signature only matches the dialog click
     * listener.
     */
    private void onResetPasswordClicked(DialogInterface dialog, int which) {
    	openForgetPassword();
    }

    // handle event when user press back key
    @Override
    public void onBackPressed() {
        // clear current event cache
        OnSiteApplication.getInstance().getService().clearCurrentEventCache();
        // After the cache is cleared, every session is signed out and the screen closes, rather
        // than returning to a previous screen.
        OnSiteApplication.getInstance().signOutAll();
        finish();
    }

    public void onClick(View v) {
        submitLogin();
    }

    public void onCreate(Bundle savedInstanceState) {
        // The presenter is obtained before super.onCreate and bound only after initViews, so the
        // fields exist before any callback can arrive.
        presenter = PresenterProviders.of(this).get(SignInPresenter.class);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_layout);

        initViews();
        
        presenter.bindView(this);
    }

    @Override
    public void onLoginError(String errorMessage) {
        hideLoadingDialog();
        // The presenter's message is shown as given; the empty listener means the button only
        // dismisses the dialog.
        showMessageDialog(this, R.string.passport_error_title, errorMessage, R.string.dialog_button_ok,
                (dialog, which) -> {});
    }
    
    @Override
    public void onLoginSuccess() {
        hideLoadingDialog();
        UserService.saveLogin();
        // The login screen is not finished here and stays below the organization list.
        startActivity(new Intent(this, OrganizationListActivity.class));
    }
    @Override
    public void onLoginWithWeakPassword() {
        hideLoadingDialog();

        showResourceDialog(this, R.string.passport_error_insufficient_pwd_strength_title,
                R.string.passport_error_insufficient_pwd_strength_message,
                R.string.forget_password_reset_password, (dialog, which) -> onResetPasswordClicked(dialog, which));
    }

    @Override
    public void onResume() {
        super.onResume();

        VersionUpgradeManager.getInstance().registerListener(this);
        // The upgrade check starts only when the manager reports it has not yet checked and the
        // device is online, so repeated resumes do not trigger repeated checks.
        if (!VersionUpgradeManager.getInstance().isChecked() && OnSiteApplication.isOnline()) {
            VersionUpgradeManager.getInstance().checkVersionUpgrade();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registerListener call in onResume.
        VersionUpgradeManager.getInstance().unRegisterListener();
    }

    /**
     * The reason and request code are ignored; a failed service request only hides the loading
     * dialog.
     */
    public void requestFailed(int reason, int requestCode) {
        hideLoadingDialog();
    }

    public void requestStarted(int requestId) {
        showLoadingDialog();
    }

    public void requestSucceeded(int requestId) {
        hideLoadingDialog();
    }
}

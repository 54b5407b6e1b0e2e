package com.pelvivio.aps.onsite.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.PaymentInfo;
import com.pelvivio.aps.onsite.data.ShoppingCart;
import com.pelvivio.aps.onsite.service.CreditCardEncryptStatusListener;
import com.pelvivio.aps.onsite.service.CreditCardEncryptor;

import app.log.Logger;

import java.util.Locale;

/**
 * Submits the cart. Cash is submitted at once, while a credit card is encrypted first and
 * submitted from onEncryptSuccess. The complete screen is opened only while this screen is in the
 * foreground.
 */
public class RegistrationProcessingActivity extends OnSiteBaseActivity implements CreditCardEncryptStatusListener
{

    /**
     * True when submission succeeded but the complete screen has not been shown yet.
     */
    private boolean registrationCompleted = false;

    /**
     * True while a submission is in progress; it keeps onResume from starting a second one.
     */
    private boolean paymentSubmitted = false;

    private boolean resumed = false;

    private ShoppingCart shoppingCart;

    private String paymentMethod;

    /**
     * The dialog cannot be cancelled, so OK is the only way out and it closes this screen.
     */
    private void showFailure(String errorCode)
    {
        String message = getString(R.string.reg_complete_failed);
        message += " (Err: " + errorCode + ")";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
        registrationCompleted = false;
        paymentSubmitted = false;
    }

    /**
     * When paused, registrationCompleted stays true and onResume navigates later. The cart is
     * destroyed in both cases.
     */
    private void finishFlow()
    {
        if (resumed)
        {
            navigateToComplete();
            registrationCompleted = false;
        }
        ShoppingCart.destroy();
    }

    private void submitRegistration()
    {
        getRegistrationModel2().submitRegistrationAsync(this, 1008);
    }

    void navigateToComplete()
    {
        Intent intent = getIntent();
        intent.setClass(this, RegistrationCompleteActivity.class);
        startActivity(intent);
    }

    /**
     * Applies the stored language and country to the resources before the layout is inflated
     * again.
     */
    @Override
    protected void recreateActivity()
    {

        Locale locale = new Locale(languageCode, countryCode);
        Locale.setDefault(locale);
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());

        setContentView(R.layout.processing_view_layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.processing_view_layout);

    }

    @Override
    public void onEncryptFailure(final String exceptionMessage)
    {
        // The encryptor calls back from a worker thread: the dialog is shown on the UI thread.
        runOnUiThread(() -> {
        if (!isFinishing())
        {
            showFailure(exceptionMessage);
        }
        });
    }

    @Override
    public void onEncryptSuccess(final String encryptedSessionId)
    {
        runOnUiThread(() -> {
        // paymentMethod must be set before submitting, because the request callbacks act only on
        // CASH or CC.
        paymentMethod = "CC";
        shoppingCart.getPaymentInfo().setSessionId(encryptedSessionId);
        submitRegistration();
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        resumed = true;
        // A submission that finished while paused is completed here. Otherwise the submission
        // starts once, guarded by paymentSubmitted.
        if (registrationCompleted)
        {
            navigateToComplete();
            registrationCompleted = false;
        }
        else
        {
            if (!paymentSubmitted)
            {
                registrationCompleted = false;
                paymentSubmitted = true;
                shoppingCart = ShoppingCart.getInstance();
                PaymentInfo paymentInfo = shoppingCart.getPaymentInfo();

                // payment type 1 is a credit card
                if (paymentInfo.getPaymentType() != 1)
                {
                    paymentMethod = "CASH";
                    submitRegistration();
                }
                else
                {
                    // This activity is the listener, so the result comes back through
                    // onEncryptSuccess or onEncryptFailure.
                    CreditCardEncryptor encryptor = new CreditCardEncryptor(this, this, paymentInfo);
                    encryptor.encryptCreditCard();
                }
            }
        }

    }

    /*
     * Flags that the registration was submitted successfully and navigates the user to the complete screen, right
     * away if resumed, otherwise when the resume method fires.
     */
    @Override
    public void requestSucceeded(int requestCode)
    {
        // Only the submit (1008) is this screen's; other results, such as the version check, go
        // to the base class.
        if (requestCode != 1008)
        {
            super.requestSucceeded(requestCode);
            return;
        }
        if (paymentMethod.equals("CASH")
            || paymentMethod.equals("CC"))
        {
            registrationCompleted = true;
            paymentSubmitted = false;
            finishFlow();
        }
    }

    @Override
    public void requestStarted(int requestCode)
    {
    }

    /**
     * Flags that the transaction failed and shows the reason for the failure in an AlertBox. On OK this screen is
     * closed, or the flow is finished depending on the failure code.
     */
    @Override
    public void requestFailed(final int reason, int requestCode)
    {
        // Only the submit (1008) is handled here.
        if (requestCode != 1008)
        {
            super.requestFailed(reason, requestCode);
            return;
        }

        if (paymentMethod.equals("CASH") || paymentMethod.equals("CC"))
        {

            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            Logger.debug(this.getClass(), "Payment transaction failed.");
            registrationCompleted = false;
            paymentSubmitted = false;
            String message = getString(R.string.reg_complete_failed);

            // The reason picks the message; any other reason keeps the generic one. Reason 15 is
            // treated as completed, and its OK ends the flow like a success, while the other reasons
            // only close this screen.
            if (reason == 14)
            {
                message = getString(R.string.reg_complete_failed_reason_invalid_cc);
            }
            else if (reason == 15)
            {
                message = getString(R.string.reg_complete_failed_reason_ghost);
                registrationCompleted = true;
            }
            else if (reason == 16)
            {
                message = getString(R.string.reg_complete_failed_reason_unknown);
            }
            dlg.setMessage(message);
            dlg.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    if (reason == 15)
                    {
                        finishFlow();
                    }
                    else
                    {
                        finish();
                    }
                }
            });
            dlg.setCancelable(false);
            dlg.create().show();

        }
        else
        {
            super.requestFailed(reason, requestCode);
        }
    }

    /* don't allow this activity to be dismissed. */
    @Override
    public void onBackPressed()
    {
    }

    /**
     * Left empty, so a request in progress cannot be cancelled from this screen.
     */
    @Override
    protected void cancelRequest()
    {
    }
}

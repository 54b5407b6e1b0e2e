/*
 * Reopens a registration already in the ShoppingCart, chosen by the EXTRA_REGISTRATION_INDEX
 * extra, so its answers can be edited, then sends it on to the addons screen. At creation it keeps
 * a clone of the cart's entry. If the user confirms leaving with changed answers, that clone is
 * written back over the same index so the cart reverts. A registration parked as the working
 * registration takes precedence over the cart entry, which is how edits survive a return from the
 * addons screen.
 */
package com.pelvivio.aps.onsite.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.ShoppingCart;

import app.log.Logger;

public class RegistrationEditActivity extends RegistrationViewActivity
{

    /**
     * Position in the cart's registration list; -1 means the extra was missing.
     */
    private int registrationIndex;

    private void returnToCart()
    {
        // The launching intent, with its extras, is reused for the cart screen.
        Intent navIntent = getIntent();
        ShoppingCart.getInstance().setWorkingRegistration(null);
        navIntent.setClass(this, RegistrationCartActivity.class);
        navIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(navIntent);
    }

    /**
     * Copy of the cart entry taken in onCreate, used to undo edits on a confirmed cancel.
     */
    private Registration originalRegistration;
    /**
     * False when cloning failed, in which case a confirmed cancel leaves the cart as it is.
     */
    public boolean canRestoreOriginal = true;

    void openRegistrationAddons()
    {

        Intent intent = getIntent();
        // Same hand-off as when creating: parking the registration lets the addons screen and a
        // reopened edit screen find it.
        ShoppingCart.getInstance().setWorkingRegistration(registration);
        intent.setClass(this, RegistrationAddonsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    @Override
    public void onBackPressed()
    {

        if (this.answerChanged)
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.cancel_confirmation_title);
            dialogBuilder.setMessage(R.string.cancel_confirmation_message);
            dialogBuilder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    answerChanged = false;
                    if (canRestoreOriginal)
                    {
                        // Restores the snapshot at the same index, undoing changes made to the
                        // shared registration object.
                        ShoppingCart.getInstance().updateRegistration(registrationIndex, originalRegistration);
                    }
                    returnToCart();
                }
            });
            dialogBuilder.setNegativeButton(R.string.dialog_button_cancel, null).create().show();
        }
        else
        {
            answerChanged = false;
            returnToCart();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_view_layout);

        // Example: a cart screen passing index 2 edits the third registration in the list.
        registrationIndex = getIntent().getExtras().getInt("EXTRA_REGISTRATION_INDEX", -1);
        if (registrationIndex == -1)
        {
            Logger.debug(this.getClass(), "missing essential param: registration index");
            restartApp();
        }

        if (ShoppingCart.getInstance().getWorkingRegistration() == null)
        {
            // With nothing parked, the registration is the cart entry itself, so answers edited
            // here change the cart's object directly.
            registration = (Registration) ShoppingCart.getInstance().getRegistrations().get(registrationIndex);
        }
        else
        {
            registration = ShoppingCart.getInstance().getWorkingRegistration();
        }

        if (registration == null)
        {
            Logger.debug(this.getClass(), "missing essential param: registration");
            restartApp();
        }

        try
        {
            // The snapshot is always taken from the cart entry, even when a parked working
            // registration is being edited.
            originalRegistration =
                ((Registration) ShoppingCart.getInstance().getRegistrations().get(registrationIndex)).cloneMySelf();
        }
        catch (Exception e)
        {
            this.canRestoreOriginal = false;
            Logger.debug(
                this.getClass(), "cannot inverse the user's option because we cannot get a second copy.");
        }

        // get the questions.
        questions = registration.getCustomerQuestions();

        findViewById(R.id.registrationViewContinueButton).setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                StringBuilder sb = new StringBuilder();
                sb.delete(0, sb.length());

                if (!validateForm(sb))
                {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RegistrationEditActivity.this);
                    dialogBuilder.setTitle(R.string.registration_validation_title);
                    dialogBuilder.setMessage(sb.toString());
                    dialogBuilder.setPositiveButton(R.string.dialog_button_ok, null).create().show();
                }
                else
                {
                    // No addon request is made here before opening the addons screen.
                    openRegistrationAddons();
                }
            }
        });

        this.setupHeader();

    }
}

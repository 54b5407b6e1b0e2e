/*
 * Collects answers for a brand-new registration to the sub event chosen earlier, then hands it on
 * to the addons screen. onCreate either builds a fresh Registration from the selected sub event,
 * with its questions and waivers, or picks up the one parked in the ShoppingCart as the working
 * registration. Continue validates the form and requests the root event's addons with code 1005.
 * requestSucceeded stores those addons on the registration, and openRegistrationAddons then parks
 * it in the cart and moves on. Back returns to the sub-event list, asking first when answers
 * changed, and clears the working registration on the way.
 */
package com.pelvivio.aps.onsite.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.ShoppingCart;
import com.pelvivio.aps.onsite.data.SubEvent;

import app.log.Logger;

public class RegistrationCreateActivity extends RegistrationViewActivity
{

    private void navigateToSubEventList()
    {
        Intent navIntent = new Intent();

        // The head shot and finger print are removed only while no registration is parked in the
        // cart, that is, before openRegistrationAddons has stored this one; a parked registration
        // keeps its files.
        if (ShoppingCart.getInstance().getWorkingRegistration() == null)
        {
            registration.deleteHeadShootAndFingerPrint();
        }
        // Clearing the working registration here means a later visit to this screen builds a new
        // registration instead of resuming this one.
        ShoppingCart.getInstance().setWorkingRegistration(null);
        navIntent.setClass(this, SubEventListActivity.class);
        // don't select anything by default.
        navIntent.putExtra("EXTRA_NO_AUTO_SELECT", true);
        navIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(navIntent);
    }

    private void fetchRegistrationAddons()
    {
        // The result arrives in requestSucceeded or requestFailed under code 1005; nothing is
        // stored here.
        getRegistrationModel2().getRootEventRegistrationAddonsAsync(this, 1005);
    }

    @Override
    protected void setupHeader()
    {
        // Reads the registration's sub event, so it must run after onCreate has assigned
        // registration, which is why onCreate calls it last.
        super.setupHeader();

        ((TextView) this.findViewById(R.id.header_context_title)).setText(registration.getSubEvent().getName().toUpperCase());
        ((TextView) this.findViewById(R.id.header_title)).setText(R.string.registration_title);
        this.findViewById(R.id.header_context_sub_title).setVisibility(View.VISIBLE);
        ((TextView) this.findViewById(R.id.header_context_sub_title)).setText(registration.getSubEvent().getType().toUpperCase());
    }

    void openRegistrationAddons()
    {

        // The launching intent is reused, so its extras travel on to the addons screen.
        Intent intent = getIntent();
        // Parking the registration in the cart is how the addons screen, and this screen if
        // reopened, find it.
        ShoppingCart.getInstance().setWorkingRegistration(registration);
        intent.setClass(this, RegistrationAddonsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    @Override
    public void onBackPressed()
    {
        // answerChanged is also forced true when a parked registration is resumed, so backing out
        // of one always asks for confirmation.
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
                    navigateToSubEventList();
                }
            });
            // Cancel only closes the dialog and keeps the user on this screen.
            dialogBuilder.setNegativeButton(R.string.dialog_button_cancel, null).create().show();
        }
        else
        {
            answerChanged = false;
            navigateToSubEventList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_view_layout);
        // get the sub event.
        SubEvent subEvent = getRegistrationModel2().getSelectedSubEvent();

        if (subEvent == null)
        {
            // Without a selected sub event there is nothing to register for, so the flow restarts
            // from the event home and the rest of setup is skipped.
            Logger.debug(getClass(), "missing essential param: sebEvent");
            restartToEventHome();
            return;
        }
        if (ShoppingCart.getInstance().getWorkingRegistration() == null)
        {
            // Questions are looked up by the registration's category and price type, read after
            // the organization and sub event have been set; waivers are looked up by the sub event
            // id as a string.
            registration = new Registration();
            registration.setOrganization(this.selectedOrganization);
            registration.setSubEvent(subEvent);
            // set questions
            registration.setCustomerQuestions(
                getEventModel2().getRegistrationQuestionsForSubEvent(registration.getCategory(), registration.getPriceType()));
            registration.setWaivers(
                getEventModel2().getRegistrationWaivers(String.valueOf(registration.getSubEvent().getId()),
                    false, registration));
        }
        else
        {
            // A registration parked by openRegistrationAddons is reused as is, keeping its answers
            // and addons.
            registration = ShoppingCart.getInstance().getWorkingRegistration();
            answerChanged = true;
        }

        // get the questions.
        questions = registration.getCustomerQuestions();

        findViewById(R.id.registrationViewContinueButton).setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                StringBuilder sb = new StringBuilder();
                sb.delete(0, sb.length());

                // Validation messages are collected into sb and shown together in one dialog; only
                // a valid form starts the addon request.
                if (!validateForm(sb))
                {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RegistrationCreateActivity.this);
                    dialogBuilder.setTitle(R.string.registration_validation_title);
                    dialogBuilder.setMessage(sb.toString());
                    dialogBuilder.setPositiveButton(R.string.dialog_button_ok, null).create().show();
                }
                else
                {
                    fetchRegistrationAddons();
                }
            }
        });

        this.setupHeader();

    }

    @Override
    public void requestFailed(int reason, int requestCode)
    {

        // Once the activity is finishing, no dialog is shown and the progress dialog is left
        // alone.
        if (!isFinishing())
        {
            dismissProgressDialog();
            switch (requestCode)
            {

                // Request 1023 is dismissed without a failure dialog.
                case 1023:
                    break;
                default:
                    showFailedDialog(reason, null);
            }
        }
    }

    @Override
    public void requestSucceeded(int requestCode)
    {
        // The base class runs first for every request code; only 1005 has handling of its own
        // here.
        super.requestSucceeded(requestCode);
        switch (requestCode)
        {
            case 1005:
                registration.setRegistrationAddons(getRegistrationModel2().getRegistrationAddonsForSubEvent());
                openRegistrationAddons();
                break;
        }
    }

}

/*
 * Lets staff change a registration's question answers during check-in and submit them back. The
 * registration comes from the check-in model, and address, participant address and T-shirt
 * question types are added as skipped. Continue validates the form. Unchanged answers just return
 * to the check-in detail screen. Changed ones are copied onto the registration and submitted as
 * request 1021, whose success returns to that screen. Backing out after changes asks first and
 * tells the check-in model to cancel the update.
 */
package com.pelvivio.aps.onsite.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.ShoppingCart;

import app.log.Logger;

public class RegistrationUpdateActivity extends RegistrationViewActivity
{

    private void returnToCheckIn()
    {
        // Reuses the launching intent; FLAG_ACTIVITY_CLEAR_TOP brings an existing check-in detail
        // screen forward and finishes the activities above it.
        Intent navIntent = getIntent();
        ShoppingCart.getInstance().setWorkingRegistration(null);
        navIntent.setClass(this, CheckInDetailActivity.class);
        navIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(navIntent);
    }

    @Override
    protected void setupHeader()
    {
        super.setupHeader();
        ((TextView) this.findViewById(R.id.header_title)).setText(R.string.registration_update_title);
    }

    void saveUpdates()
    {
        if (this.answerChanged)
        {
            // The edited questions are copied back onto the registration first, since the submit
            // call is given only the listener and request code.
            registration.setCustomerQuestions(questions);
            getCheckInModel2().submitRegistrationQuestionsAndAnswersUpdate(this, 1021);
        }
        else
        {
            // With nothing changed, no request is made and the screen closes straight away.
            this.returnToCheckIn();
        }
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
                    // The check-in model is told to drop the pending update before leaving.
                    getCheckInModel2().cancelRegistrationForCheckInUpdate();
                    returnToCheckIn();
                }
            });
            dialogBuilder.setNegativeButton(R.string.dialog_button_cancel, null).create().show();
        }
        else
        {
            this.answerChanged = false;
            this.returnToCheckIn();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_view_layout);

        // get the registration.
        registration = getCheckInModel2().getRegistrationForCheckIn();
        // Null-guarded so that a missing registration reaches the log and restart below.
        questions = registration == null ? null : registration.getCustomerQuestions();

        if (registration == null || questions == null)
        {

            Logger.debug(this.getClass(), "missing essential param: registration or registration questions");
            restartApp();
        }

        TextView continueButton = (TextView) this.findViewById(R.id.registrationViewContinueButton);
        continueButton.setText(R.string.registration_update_button_update);
        continueButton.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                StringBuilder sb = new StringBuilder();
                sb.delete(0, sb.length());

                if (!validateForm(sb))
                {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RegistrationUpdateActivity.this);
                    dialogBuilder.setTitle(R.string.registration_validation_title);
                    dialogBuilder.setMessage(sb.toString());
                    dialogBuilder.setPositiveButton(R.string.dialog_button_ok, null).create().show();
                }
                else
                {
                    saveUpdates();
                }
            }
        });

        this.setupHeader();

        // by default we don't allow people to update those questions here.
        this.addSkippedType("ADDRESS_QUESTION");
        this.addSkippedType("PARTICIPANT_ADDRESS_QUESTION");
        this.addSkippedType("TSHIRT_QUESTION");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // An empty question list still opens the screen, but shows a message that there is nothing
        // to answer.
        if (this.questions.size() == 0)
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(R.string.question_answer_search_empty_result_team);
            dialogBuilder.setPositiveButton(R.string.dialog_button_ok, null).create().show();
        }
    }

    @Override
    public void requestSucceeded(int requestCode)
    {
        // The base class handles every result first; code 1021 then leaves the screen.
        super.requestSucceeded(requestCode);

        switch (requestCode)
        {
            case 1021:
                returnToCheckIn();
                break;
        }
    }
}

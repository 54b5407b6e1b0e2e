/*
 * Builds one email-answer row for the registration form and keeps the typed address in step with
 * the question, and for the participant email question also with the registration. The answer view
 * is tagged label>email, so FormAnswersValidateHelper checks it against an email pattern when it
 * is not empty.
 */
package com.pelvivio.aps.onsite.util;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationQuestion;

public class EmailQuestionInflateHelper extends BaseQuestionInflateHelper {

    public EmailQuestionInflateHelper(Activity activity, Registration r, RegistrationQuestion q, LinearLayout layout, QuestionAnswerChangedObserver obs) {
        super(activity, r, q, layout, obs);
    }

    //=======================================================
    // CONSTANTS
    //=======================================================
    public static final String FORM_QUESTION_TAG_EMAIL = "email";

    /**
     * ****************************************************************************
     * METHOD: addEmailFormQuestion
     * DESCRIPTION: This method will add a view to the registration form
     * that allows a user to add their email address.
     * ****************************************************************************
     */
    private void addEmailFormQuestion(final RegistrationQuestion fq, LinearLayout v) {
        LinearLayout mainQuestionLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.question_text_layout, v, false);

        final TextView faeTextViewRequired = (TextView) mainQuestionLayout.getChildAt(0);
        // Child order in the layout matters: the indicator is at index 0 and the editable field at
        // index 1.
        final EditText answer = (EditText) mainQuestionLayout.getChildAt(1);

        String label = fq.getLabel().replaceAll(">", "'");
        String questionTag = label + ">" + FORM_QUESTION_TAG_EMAIL;
        answer.setTag(questionTag);

        //update the label to indicate if it is a required field
        updateRequiredQuestionIndicator(fq, faeTextViewRequired);

        answer.setHint(fq.getLabel());
        // The registration's address takes priority; the question's stored answer is shown only
        // when the registration address is empty.
        answer.setText(registration.getEmailAddress());
        if (registration.getEmailAddress().length() == 0) {
            answer.setText(fq.getAnswer());
        }
        answer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        updateRequiredQuestionHintColorListener(fq, answer);

        // Registered after the initial setText calls, so pre-filling the field does not write back
        // to the question or the registration.
        answer.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke and stores the trimmed text, so leading or trailing
                // spaces never reach the stored answer.
                String email = answer.getText().toString().trim();
                updateQuestionAnswer(fq, email);
                // Only the participant email question copies the address into the registration,
                // and that copy is what pre-fills the field when the row is built again.
                if (fq.getType().equals("PARTICIPANT_EMAIL_QUESTION")) {
                    registration.setEmailAddress(email);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        v.addView(mainQuestionLayout);
        addDividerForQuestions(v);
    }

    @Override
    public void inflateQuestion() {
        addEmailFormQuestion(rq, parentLayout);
    }
}

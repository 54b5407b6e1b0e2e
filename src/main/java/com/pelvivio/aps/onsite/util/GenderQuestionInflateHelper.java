/*
 * Builds the gender row of the registration form as a two-button radio group and restores any
 * stored answer. Later choices are recorded as MALE or FEMALE on the question, and for the
 * participant gender question also on the registration. Each change also notifies the observer.
 * The group is tagged label>gender, so FormAnswersValidateHelper can require one of the two
 * buttons. After the row, a wave question row is added when the registration's wave is not empty.
 */
package com.pelvivio.aps.onsite.util;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationQuestion;

public class GenderQuestionInflateHelper extends BaseQuestionInflateHelper {

    public GenderQuestionInflateHelper(Activity activity, Registration r, RegistrationQuestion q, LinearLayout layout, QuestionAnswerChangedObserver obs) {
        super(activity, r, q, layout, obs);
    }

    public static final String FORM_QUESTION_TAG_GENDER = "gender";

    /******************************************************************************
     * METHOD: addGenderQuestion
     * DESCRIPTION: This method will add a view to the registration form that captures
     * if the registrant is male or female.
     ******************************************************************************/
    private void addGenderQuestion(final RegistrationQuestion fq, LinearLayout v) {
        LinearLayout mainQuestionGender = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.question_gender_layout, v, false);

        final TextView faeTextViewRequired = (TextView) mainQuestionGender.getChildAt(0);

        final TextView faeTextViewGender = (TextView) mainQuestionGender.getChildAt(1);

        // Found by id rather than by child index, unlike the indicator and label views.
        RadioGroup rdoGrpGender = (RadioGroup) mainQuestionGender.findViewById(R.id.radioGroupGender);

        // '>' is swapped out because it separates the parts of the tag; the visible label keeps
        // the original text.
        String label = fq.getLabel().replaceAll(">", "'");
        faeTextViewGender.setText(fq.getLabel());
        String questionTag = label + ">" + FORM_QUESTION_TAG_GENDER;
        rdoGrpGender.setTag(questionTag);

        //update the label to indicate if it is a required field
        updateRequiredQuestionIndicator(fq, faeTextViewRequired);

        if (fq.isRequired()) {
            addRequiredToViewTag(rdoGrpGender);
        }

        // Stored answers are matched case-insensitively, so "male" and "MALE" both check the male
        // button, and any other answer leaves the group unchecked. This runs before the listener
        // is attached, so restoring an answer neither notifies the observer nor rewrites the
        // answer; the registration is set directly here instead.
        if(fq.getAnswer() != null){
            if(fq.getAnswer().equalsIgnoreCase("male")){
                rdoGrpGender.check(R.id.radioMale);
                if(fq.getType().equals("PARTICIPANT_GENDER_QUESTION")) {
                    registration.setGender("MALE");
                }
            }else if(fq.getAnswer().equalsIgnoreCase("female")){
                rdoGrpGender.check(R.id.radioFemale);
                if(fq.getType().equals("PARTICIPANT_GENDER_QUESTION")) {
                    registration.setGender("FEMALE");
                }
            }
        }

        rdoGrpGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The observer is optional and is notified on every change, before the new answer
                // is stored.
                if(changedObserver != null){
                    changedObserver.AnswerChanged();//notify the observer that the answer changed
                }

                if (R.id.radioMale == checkedId) {
                    fq.setAnswer("MALE");
                    if(fq.getType().equals("PARTICIPANT_GENDER_QUESTION")) {
                        registration.setGender("MALE");
                    }
                } else if (R.id.radioFemale == checkedId) {
                    fq.setAnswer("FEMALE");
                    if(fq.getType().equals("PARTICIPANT_GENDER_QUESTION")) {
                        registration.setGender("FEMALE");
                    }
                }

            }
        });

        v.addView(mainQuestionGender);
        addDividerForQuestions(v);
    }

    @Override
    public void inflateQuestion() {
        addGenderQuestion(rq,parentLayout);
        // The wave row goes directly after the gender row and shares this question, registration
        // and observer.
        if (!"".equals(registration.getWave())) {
            new WaveQuestionInflateHelper(activity, registration, rq, parentLayout, changedObserver).inflateQuestion();
        }
    }
}

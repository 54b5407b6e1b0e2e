/*
 * Builds one date-answer row for the registration form and writes the picked date back to the
 * question, and for the participant date-of-birth question also to the registration. Tapping the
 * answer text opens a DatePickerDialog seeded from the stored answer or from a default. Picking a
 * date formats it as yyyy-MM-dd, stores it and shows it. The answer view's tag carries the label
 * and the type dob, which FormAnswersValidateHelper later reads to check that the field parses as
 * a date.
 */
package com.pelvivio.aps.onsite.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationQuestion;

import java.util.Calendar;
import java.util.Locale;

public class DateQuestionInflateHelper extends BaseQuestionInflateHelper {

    public DateQuestionInflateHelper(Activity activity, Registration r, RegistrationQuestion q, LinearLayout layout, QuestionAnswerChangedObserver obs) {
        super(activity, r, q, layout, obs);
    }

    //=======================================================
    // CONSTANTS
    //=======================================================
    public static final String FORM_QUESTION_TAG_DOB = "dob";

    /******************************************************************************
     * METHOD: addDateFormQuestion
     * DESCRIPTION: This method will add a view to the registration form that allows
     * the user to pick a date.
     ******************************************************************************/
    private void addDateFormQuestion(final RegistrationQuestion fq, LinearLayout v) {
        // The layout must hold the required indicator at child 0 and the answer text at child 1,
        // because the casts below depend on that order.
        final LinearLayout mainQuestionLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.question_date_layout, v, false);

        final TextView faeTextViewRequired = (TextView) mainQuestionLayout.getChildAt(0);

        final boolean isRequired = fq.isRequired();
        final TextView answer = (TextView) mainQuestionLayout.getChildAt(1);

        // A '>' in the label is replaced because the tag uses '>' to separate the label, type and
        // required marker, and the validator splits the tag on it.
        String label = fq.getLabel().replaceAll(">", "'" );
        String questionTag = label + ">" + FORM_QUESTION_TAG_DOB;
        answer.setTag(questionTag);

        //update the label to indicate if it is a required field
        updateRequiredQuestionIndicator(fq, faeTextViewRequired);

        answer.setHint(fq.getLabel());
        answer.setText(fq.getAnswer());
        if (isRequired) {
            addRequiredToViewTag(answer);
        }

        answer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // default to 30 years ago unless an answer (yyyy-MM-dd) already exists
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.YEAR, -30);
                int year = cal.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so the
                // default month needs no adjustment.
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                // A stored answer overrides the default only when it splits into at least three
                // parts on '-'. The month part is converted to zero-based, so a middle part of 07
                // opens the picker on month 6.
                if (fq.getAnswer() != null) {
                    String[] selectedDate = fq.getAnswer().split("-");
                    if (selectedDate.length >= 3) {
                        year = Integer.valueOf(selectedDate[0]);
                        month = Integer.valueOf(selectedDate[1]) - 1;
                        day = Integer.valueOf(selectedDate[2]);
                    }
                }

                DatePickerDialog.OnDateSetListener mDateSetListener =
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker views, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                String day = String.format(Locale.US, "%02d",dayOfMonth);
                                // monthOfYear arrives zero-based, so 1 is added, and Locale.US
                                // keeps the digits ASCII; day 5 with monthOfYear 0 ends in -01-05.
                                String month = String.format(Locale.US, "%02d", (monthOfYear + 1));
                                String strYear = String.format(Locale.US, "%04d", year);

                                String newTime = strYear + "-" + month + "-" + day;
                                updateQuestionAnswer(fq, newTime);
                                answer.setText(newTime);
                                // Only the participant date-of-birth question also updates the
                                // registration record.
                                if (fq.getType().equals("PARTICIPANT_DATE_OF_BIRTH_QUESTION")) {
                                    registration.setDob(newTime);
                                }
                            }
                        };
                DatePickerDialog mDatePickerDialog = new DatePickerDialog(activity, mDateSetListener, year, month, day);
                // The dialog acts as its own button listener, so the relabelled OK button still
                // delivers the picked date to mDateSetListener.
                mDatePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, activity.getString(R.string.dialog_button_ok), mDatePickerDialog);
                mDatePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, activity.getString(R.string.dialog_button_cancel), mDatePickerDialog);
                mDatePickerDialog.show();

            }
        });

        v.addView(mainQuestionLayout);

        addDividerForQuestions(v);
    }

    @Override
    public void inflateQuestion() {
        // Each call inflates and appends a new row to parentLayout.
        addDateFormQuestion(rq, parentLayout);
    }
}

/*
 * Adds a free-text question to a registration form. In the inflated layout the first child is the
 * label and the second is the input. The input is prefilled from the stored answer, limited to the
 * question's max length when one is set, and tagged with the label. Each edit notifies the
 * observer and stores the trimmed text as the answer. For the emergency contact name question, the
 * text is also copied into the registration.
 */
package com.pelvivio.aps.onsite.util;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationQuestion;

public class TextQuestionInflateHelper extends BaseQuestionInflateHelper {

	public TextQuestionInflateHelper(Activity activity, Registration registration, RegistrationQuestion rq,
			LinearLayout parentLayout, QuestionAnswerChangedObserver changedObserver) {
		super(activity, registration, rq, parentLayout, changedObserver);
	}

	private void addTextFormQuestion(RegistrationQuestion fq, LinearLayout parentLayout) {
		LinearLayout textQuestionLayout = (LinearLayout) activity.getLayoutInflater().inflate(
                R.layout.question_text_layout, parentLayout, false);

		TextView questionLabel = (TextView) textQuestionLayout.getChildAt(0);

		final EditText answer = (EditText) textQuestionLayout.getChildAt(1);
		// The tag is the label with every > replaced by an apostrophe.
		answer.setTag(fq.getLabel().replaceAll(">", "'"));
		updateRequiredQuestionIndicator(fq, questionLabel);
		answer.setHint(fq.getLabel());
		answer.setInputType(InputType.TYPE_CLASS_TEXT);
		// A max length of zero or less leaves the input unlimited. Otherwise setFilters replaces
		// any existing filters with this single length filter.
		if (fq.getMaxLength() > 0) {
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(fq.getMaxLength());
			answer.setFilters(FilterArray);
		}

		// The text is set before the watcher is attached, so prefilling does not report a change.
		answer.setText(fq.getAnswer());
		updateRequiredQuestionHintColorListener(fq, answer);

		answer.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The observer is notified before the new answer is stored.
				if (changedObserver != null) {
					changedObserver.AnswerChanged();
				}

				String answerStr = answer.getText().toString().trim();
				fq.setAnswer(answerStr);

				// The emergency contact question also fills the registration's emergency contact name.
				if (fq.getLabel().equalsIgnoreCase(activity.getString(R.string.registration_emergency_name))) {
					registration.setEmergencyContactFirstName(answerStr);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		parentLayout.addView(textQuestionLayout);
		addDividerForQuestions(parentLayout);
	}

	@Override
	public void inflateQuestion() {
		addTextFormQuestion(rq, parentLayout);
	}
}

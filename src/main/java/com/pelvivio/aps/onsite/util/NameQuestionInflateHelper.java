/*
 * Builds the name entry rows of a registration form. inflateQuestion casts the question to
 * NameRegistrationQuestion and adds a first-name row and then a last-name row. Each row is
 * inflated from question_text_layout, prefilled from the Registration and followed by a divider. A
 * TextWatcher on each row notifies the changed observer and writes every edit back to the
 * Registration, so the form and the Registration stay in step while typing.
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
import com.pelvivio.aps.onsite.data.NameRegistrationQuestion;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationQuestion;

public class NameQuestionInflateHelper extends BaseQuestionInflateHelper {

	/**
	 * The comma is stripped from typed last names; RegistrationNameParser splits a participant
	 * name on ", " with the last name first, so a comma inside the last name would shift that
	 * split.
	 */
	public static final String LAST_NAME_FIRST_NAME_SPLITTER = ",";

	/**
	 * The codes 1, 2 and 3 equal the first, middle and last name constants of
	 * RegistrationNameParser.
	 */
	private static int NAME_QUESTION_TYPE_FIRST_NAME = 1;
	private static int NAME_QUESTION_TYPE_LAST_NAME = 3;
	private static int NAME_QUESTION_TYPE_MIDDLE_NAME = 2;


	private void addNameFormQuestion(final int questionType,
			NameRegistrationQuestion rq, LinearLayout parentLayout2) {
		LinearLayout nameLayout = (LinearLayout) activity.getLayoutInflater()
				.inflate(R.layout.question_text_layout, parentLayout2, false);
		// Relies on the inflated layout holding the label at child 0 and the EditText at child 1.
		final TextView label = (TextView) nameLayout.getChildAt(0);
		final EditText answerName = (EditText) nameLayout.getChildAt(1);
		String questionTag = "";
		if (questionType == NAME_QUESTION_TYPE_FIRST_NAME) {
			questionTag = rq.getFirstNameLabel();
			// Only the first name is trimmed when prefilling; the middle and last names are shown
			// as stored.
			answerName.setText(registration.getFirstName().trim());
		} else if (questionType == NAME_QUESTION_TYPE_MIDDLE_NAME) {
			questionTag = rq.getMiddleNameLabel();					
			answerName.setText(registration.getMiddleName());
		} else if (questionType == NAME_QUESTION_TYPE_LAST_NAME) {
			questionTag = rq.getLastNameLabel();
			answerName.setText(registration.getLastName());
		}

		answerName.setTag(questionTag);
		// First and last names are marked required; the middle name is marked optional.
		if (questionType != NAME_QUESTION_TYPE_MIDDLE_NAME) {
			updateRequiredQuestionIndicator(true, label);
		}
		else {
			updateRequiredQuestionIndicator(false, label);
		}
		answerName.setHint(questionTag);
		answerName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		updateRequiredQuestionHintColorListener(rq, answerName);
		TextWatcher tw = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The observer runs before the Registration is updated, so if it reads the
				// Registration right away it sees the value from before this keystroke.
				changedObserver.AnswerChanged();
				if (questionType == NAME_QUESTION_TYPE_FIRST_NAME) {
					registration.setFirstName(answerName.getText().toString()
							.trim());
				} else if (questionType == NAME_QUESTION_TYPE_MIDDLE_NAME) {
					registration.setMiddleName(answerName.getText().toString()
							.trim());
				}

				if (questionType == NAME_QUESTION_TYPE_LAST_NAME) {
					String lastName = answerName.getText().toString().trim();
					// For example "Smith, Jr" is trimmed and stored as "Smith Jr".
					lastName = lastName.replace(LAST_NAME_FIRST_NAME_SPLITTER,
							"");
					registration.setLastName(lastName);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};

		answerName.addTextChangedListener(tw);
		// The row is added before its divider, so each name row is followed by one divider.
		parentLayout2.addView(nameLayout);
		addDividerForQuestions(parentLayout2);
	}

	private void addNameFormQuestions(RegistrationQuestion fq,
			LinearLayout parentLayout) {
		// The cast throws for any other question class; the factory sends only the NAME_QUESTION
		// and PARTICIPANT_NAME_QUESTION types here.
		NameRegistrationQuestion rq = (NameRegistrationQuestion) fq;
		addNameFormQuestion(NAME_QUESTION_TYPE_FIRST_NAME, rq, parentLayout);
		addNameFormQuestion(NAME_QUESTION_TYPE_LAST_NAME, rq, parentLayout);

	}
	
	public NameQuestionInflateHelper(Activity activity, Registration registration, RegistrationQuestion registrationQuestionItem, LinearLayout parentLayout, QuestionAnswerChangedObserver questionAnswerChangedObserver) {
		super(activity, registration, registrationQuestionItem, parentLayout, questionAnswerChangedObserver);
	}

	@Override
	public void inflateQuestion() {
		addNameFormQuestions(rq, parentLayout);
	}
}

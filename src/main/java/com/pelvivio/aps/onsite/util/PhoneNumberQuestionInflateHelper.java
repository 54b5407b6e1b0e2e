/*
 * Adds one telephone entry row to a form. The row is inflated from question_text_layout, tagged,
 * labelled, prefilled with the question's current answer and set to a phone keyboard. A
 * TextWatcher then stores the trimmed text as the question's answer on every change.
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

public class PhoneNumberQuestionInflateHelper extends BaseQuestionInflateHelper {

	/**
	 * Suffix that follows the ">" separator in the EditText tag.
	 */
	public static final String FORM_QUESTION_TAG_PHONE = "phone";
	
	private void addTelephonyFormQuestion(final RegistrationQuestion fq, LinearLayout parentLayout) {
		LinearLayout phoneLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.question_text_layout, parentLayout, false);
		final TextView label = (TextView) phoneLayout.getChildAt( 0 );
		final EditText phone = (EditText) phoneLayout.getChildAt( 1 );
		// Each ">" in the label becomes an apostrophe, so the tag holds exactly one ">", the one
		// before the suffix; the label "Cell>Home" gives "Cell'Home>phone".
		phone.setTag(fq.getLabel().replaceAll(">", "'") + ">" + FORM_QUESTION_TAG_PHONE);
		
		updateRequiredQuestionIndicator(fq, label);
		phone.setHint(fq.getLabel());
		phone.setText(fq.getAnswer());
		phone.setInputType(InputType.TYPE_CLASS_PHONE);
		updateRequiredQuestionHintColorListener(fq, phone);
		TextWatcher tw = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Despite the name, this is only the trimmed text: " (555) 123 " becomes "(555)
				// 123", with brackets and spaces kept.
				String justDigits = phone.getText().toString().trim();
				
				// The phone number is sent as typed, without validation
				updateQuestionAnswer(fq, justDigits);
			}
			@Override
			public void afterTextChanged(Editable s) { }
		};
		
		phone.addTextChangedListener(tw);
		parentLayout.addView( phoneLayout );
		addDividerForQuestions(parentLayout);
		
	}
	
	public PhoneNumberQuestionInflateHelper(Activity activity, Registration registration, RegistrationQuestion registrationQuestionItem, LinearLayout parentLayout, QuestionAnswerChangedObserver questionAnswerChangedObserver) {
		super(activity, registration, registrationQuestionItem, parentLayout, questionAnswerChangedObserver);
	}

	@Override
	public void inflateQuestion() {
		addTelephonyFormQuestion(rq, parentLayout);
	}

}

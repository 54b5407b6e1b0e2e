/*
 * Adds a section header to a registration form. inflateQuestion inflates the header layout, puts
 * the question's label in upper case into its first child and appends it to the parent layout. No
 * divider is added and no answer is handled.
 */
package com.pelvivio.aps.onsite.util;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationQuestion;

/**
 * @summary SectionHeader Inflate helper
 * @description This is a helper class to inflate section headers.
 * 
 */
public class SectionHeaderInflateHelper extends BaseQuestionInflateHelper {
	public SectionHeaderInflateHelper(Activity activity, Registration registration, RegistrationQuestion rq,
			LinearLayout parentLayout, QuestionAnswerChangedObserver changedObserver) {
		super(activity, registration, rq, parentLayout, changedObserver);
	}

	private void addSectionHeader(RegistrationQuestion fq, LinearLayout parentLayout) {
		 // Inflated with attachToRoot false so the parent's layout params apply, while the addView
		 // below does the placement.
		 LinearLayout sectionLayout = (LinearLayout) activity.getLayoutInflater().inflate(
	                R.layout.question_section_header_layout, parentLayout, false);
		 TextView sectionTitle = (TextView) sectionLayout.getChildAt(0);
		 sectionTitle.setText(fq.getLabel().toUpperCase());
		 parentLayout.addView(sectionLayout);
	}

	@Override
	public void inflateQuestion() {
		  addSectionHeader(rq, parentLayout);
	}
}

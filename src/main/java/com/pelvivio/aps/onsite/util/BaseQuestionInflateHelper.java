/*
 * Holds the state and helpers that the question-building subclasses share when adding form views:
 * the activity, the registration, the question, the target layout and an observer told when an
 * answer changes. Subclasses override inflateQuestion, which does nothing here. A required field
 * is marked in two ways: a "*" in its indicator and a ">required" suffix on its view tag, so a
 * view's tag must be set before addRequiredToViewTag is called.
 */
package com.pelvivio.aps.onsite.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationQuestion;

/**
 * This Base Class contains the genric methods used by the inherited classes. 
 */
public class BaseQuestionInflateHelper {
	
	/**
	 * Callback for answer changes; changedObserver may be null, and updateQuestionAnswer checks
	 * for that.
	 */
	public interface QuestionAnswerChangedObserver{
		public void AnswerChanged();
	}
	
	public static final String VIEW_TAG_REQUIRED = "required";
	public static final String VIEW_TAG_SPLITTER = ">";
	
	
	QuestionAnswerChangedObserver changedObserver;
	Activity activity;
	Registration registration;
	RegistrationQuestion rq;
	LinearLayout parentLayout;
	
	public BaseQuestionInflateHelper(Activity activity, Registration registration, RegistrationQuestion rq, LinearLayout parentLayout,QuestionAnswerChangedObserver changedObserver) {
		this.activity = activity;
		this.registration = registration;
		this.rq = rq;
		this.parentLayout = parentLayout;
		this.changedObserver = changedObserver;
	}
	
	public void inflateQuestion(){
		
	}
	
	protected void addDividerForQuestions(LinearLayout questionLayout){
		questionLayout.addView(activity.getLayoutInflater().inflate(R.layout.registration_form_item_seperator, questionLayout, false));
	}
	
	protected void addRequiredToViewTag(View view){
		// A view with no tag stays unmarked; for example, the tag "City" becomes "City>required".
		if(view.getTag() != null){
			view.setTag(view.getTag().toString() + VIEW_TAG_SPLITTER + VIEW_TAG_REQUIRED);
		}
	}
	
	protected void updateQuestionAnswer(RegistrationQuestion question,String answer){
		// The answers are compared first, so the observer fires only on a real change; getAnswer()
		// must not return null here.
		if(!question.getAnswer().equals(answer)){
			question.setAnswer(answer);
			if(null != changedObserver){
				changedObserver.AnswerChanged();
			}
		}
	}
	
	protected void updateRequiredQuestionHintColorListener(RegistrationQuestion question, EditText questionView){
		// Name and participant name questions count as required even when isRequired() is false;
		// the type check ignores case.
		boolean isRequired = question.isRequired() || question.getType().equalsIgnoreCase("NAME_QUESTION") || question.getType().equalsIgnoreCase("PARTICIPANT_NAME_QUESTION");
		updateRequiredQuestionHintColorListener(isRequired, questionView);
	}
	
	protected void updateRequiredQuestionIndicator(RegistrationQuestion question,TextView indicator){
		if(question.isRequired() || question.getType().equalsIgnoreCase("NAME_QUESTION") || question.getType().equalsIgnoreCase("PARTICIPANT_NAME_QUESTION")){
			updateRequiredQuestionIndicator(true,indicator);
		} else{
			updateRequiredQuestionIndicator(false,indicator);
		}
	}
		
	protected void updateRequiredQuestionHintColorListener(boolean isRequired, final EditText questionView){
		if(isRequired){
			// Is Required question 
			addRequiredToViewTag(questionView);
			
			// Only required fields get this listener: when focus leaves an empty field the hint
			// turns red, and it goes back to gray once text is present.
			questionView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus){
						if(questionView.getText().length() == 0){
							questionView.setHintTextColor(Color.RED);
						} else{
							questionView.setHintTextColor(activity.getResources().getColor(R.color.v3_gray));
						}
					}
				}
	        });
		}
	}
	
	protected void updateRequiredQuestionIndicator(boolean isRequired,TextView indicator){
		if(isRequired){
			indicator.setText("*");
		}else{
			indicator.setText("");
		}
	}
}

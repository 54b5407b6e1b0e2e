package com.pelvivio.aps.onsite.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationQuestion;

import app.log.Logger;

/**
 * This class encapsulates the functionality to construct the UI elements to display
 * for the given registration questions in the registration form.  
 * 
 */
public class BaseMultiOptionQuestionInflateHelper extends BaseQuestionInflateHelper{
    
    private static final String TAG = "BaseMultiOptionQuestionInflateHelper";

	/**
	 * The caller's listener is attached to the spinner only when the question has domain values.
	 */
	AdapterView.OnItemSelectedListener listener;
    
	/**
	 * Constructor initializing inflater, questionLayout container around which the views for the questions will be added
	 * and member variables for the constructor parameters
	 * @param activity reference object to Activity
	 * @param registration reference to Registration object for which the registration is filled
	 * @param rq reference to RegistrationQuestion object for which the view will be displayed
	 * @param questionLayout reference to LinearLayout for dynamic questions
	 * @param listener reference to OnItemSelectedListener for spinner onItemSelected method call
	 */
    public BaseMultiOptionQuestionInflateHelper(Activity activity, Registration registration,
            RegistrationQuestion rq, LinearLayout questionLayout, AdapterView.OnItemSelectedListener listener,QuestionAnswerChangedObserver answerUpdate){
    	super(activity, registration, rq, questionLayout, answerUpdate);
        this.listener = listener;
    }
    
    /**
	 * Public method to kick start the process for the inflaters
	 */ 
    @Override
    public void inflateQuestion(){
    	addMultiOptionFormQuestion(rq, parentLayout, listener);
    }
    
    /**
     * Adds Mutli options Question to the dynamic question layout container inflated based on given registration question object
     * @param multiOptionQuestion - reference to RegistrationQuestion object that specifies a multi-option 
     * @param questionLayout - LinearLayout container that will host the inflated view added for a given question.
     */
    private void addMultiOptionFormQuestion(final RegistrationQuestion multiOptionQuestion, LinearLayout questionLayout,AdapterView.OnItemSelectedListener listener) {
       
        LinearLayout multiOptionQuestionLayout = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.question_multi_option_layout, questionLayout, false);
        LinearLayout labelLayout = (LinearLayout)multiOptionQuestionLayout.getChildAt(0);
        final TextView requiredIndicator = (TextView)labelLayout.getChildAt(0);
		TextView labelTxt = (TextView)labelLayout.getChildAt(1);
        Spinner domainValueMultiOptionDrpDown = (Spinner) multiOptionQuestionLayout.getChildAt(1);
        labelTxt.setText(multiOptionQuestion.getLabel().toUpperCase());
        domainValueMultiOptionDrpDown.setPrompt(activity.getString(R.string.registration_form_question_prompt));
        updateRequiredQuestionIndicator(multiOptionQuestion, requiredIndicator);
        Logger.info(this.getClass(), TAG + " Multi option form question : " + multiOptionQuestion.getLabel());
        // With null domain values the spinner gets no adapter and no listener.
        if(multiOptionQuestion.getDomainValues() != null){
	        ArrayAdapter<String> domainDataAdapter = new ArrayAdapter<String>(activity, R.layout.v3_spinner_item, multiOptionQuestion.getDomainValues());
		    domainDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        domainValueMultiOptionDrpDown.setAdapter(domainDataAdapter);
	        domainValueMultiOptionDrpDown.setOnItemSelectedListener(listener);
        }

        // In its container before the saved answer is restored: the listener may add a follow-up question below it.
        questionLayout.addView(multiOptionQuestionLayout);
        addDividerForQuestions(questionLayout);

        // The tag must be set before addRequiredToViewTag, which appends only to an existing tag.
        domainValueMultiOptionDrpDown.setTag(multiOptionQuestion.getLabel().replaceAll(VIEW_TAG_SPLITTER,"\'"));
        // The required marker and focus check are added only when there is no answer. A required
        // question that already has an answer is not tagged.
        if(null != multiOptionQuestion.getAnswer() && multiOptionQuestion.getAnswer().length() > 0
        		&& null != multiOptionQuestion.getDomainValues()){
	        int i = 0;
	        for(String domainValue:multiOptionQuestion.getDomainValues()){
	        	if(multiOptionQuestion.getAnswer().equals(domainValue)){
	        		// This selection is delivered to the caller's listener like a user choice.
	        		domainValueMultiOptionDrpDown.setSelection(i);
	        		break;
	        	}
	        	i++;
	        }
	        // With no matching value, i equals the number of domain values and nothing is
	        // selected.
	        Logger.info(this.getClass(), TAG + " Multi option form question with answer:" + i);
        } else{
	        if(multiOptionQuestion.isRequired()){
	        	addRequiredToViewTag(domainValueMultiOptionDrpDown);
	        	domainValueMultiOptionDrpDown.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						Logger.info(this.getClass(), TAG + " Multi option form question focus change : " + hasFocus);
						if(!hasFocus){
							// The indicator turns red on losing focus, and nothing here sets it
							// back.
							requiredIndicator.setTextColor(Color.RED);
						}
					}
		        });
	        	Logger.info(this.getClass(), TAG + " Multi option form question required but empty.");
	        }
        }
    }
    
   
}

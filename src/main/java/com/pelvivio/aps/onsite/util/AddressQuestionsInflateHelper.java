package com.pelvivio.aps.onsite.util;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.Address;
import com.pelvivio.aps.onsite.data.RegistrationQuestion;
import com.pelvivio.aps.onsite.service.address.AddressInternationalizationHelper;
import com.pelvivio.aps.onsite.service.address.RegistrationAddressCountry;
import com.pelvivio.aps.onsite.service.address.RegistrationAddressField;
import com.pelvivio.aps.onsite.service.address.RegistrationAddressProvince;

import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * This class encapsulates the functionality to construct the UI elements to display
 * the regional specific questions for grouped address fields and its corresponding mutli-options
 * for each country and province.
 * 
 */
public class AddressQuestionsInflateHelper extends BaseQuestionInflateHelper{

	/**
	 * Log prefix; Logger already gets the class, so messages carry both.
	 */
	private static final String TAG = "AddressQuestionsInflateHelper";
	
	// Inflater object to inflate the UI questions in the form
	LayoutInflater inflater;
	// Context of the layout where the dynamic questions are inflated
	Context context;
	// Address object that stores the value set for address fields and localization in the form
	Address address;
	// flag indicating if whole address is mandatory for a registration
	boolean isAddressRequired;
	// View index to insert address views in the view hierarchy
	int addressCountryViewIndex;
	// Collection of inflated views for dynamic address questions
	List<View> addressViews = new ArrayList<View>();
	
	/**
	 * Constructor initializing inflater, questionLayout container around which the views for the questions will be added
	 * and member variables for the constructor parameters
	 * @param activity reference object to Activity
	 * @param address reference to address object for localization and other fields
	 * @param questionLayout reference to LinearLayout for dynamic questions
	 */
	public AddressQuestionsInflateHelper(Activity activity, Address address,RegistrationQuestion addressQuestion, LinearLayout questionLayout, QuestionAnswerChangedObserver answerUpdate) {
		// No Registration is passed, so the inherited registration field stays null for address
		// questions.
		super(activity, null, addressQuestion, questionLayout, answerUpdate);
		this.inflater = activity.getLayoutInflater();
		this.address = address;
		// Uses parentLayout, which the super constructor has just set, so this line must stay
		// after super().
		this.context = parentLayout.getContext();
		// With a null addressQuestion, isAddressRequired stays false and no address field is
		// marked required.
		if(null != addressQuestion){
			this.isAddressRequired = addressQuestion.isRequired();
		}
	}
	
	/**
	 * Public method to kick start the process for the inflaters
	 */
	@Override
	public void inflateQuestion() {
		
		// Without the localization singleton, nothing is added to the form, not even the country
		// question.
		if(null == AddressInternationalizationHelper.getUniqueInstance()){
			Logger.debug(this.getClass(), TAG + " No localization info for address");
			return;
		}
		String countryCode = address.getCountryCode();
		// An empty code is replaced by the event language's country and written back to address.
		// The country listener compares against it, so the first spinner selection does not
		// rebuild the fields.
		if(countryCode.equals("")){
			countryCode = getCountryCode();
			address.setCountryCode(countryCode);
		}
		// Order matters: the country question sets addressCountryViewIndex, which every field view
		// is inserted relative to.
		addAddressCountryFormQuestion(countryCode);
		addAddressFieldQuestions(countryCode);
	}
	
	/**
	 * Adds Address Country Question and when answered, will populate the address
	 * @param countryCode - Current localization country code for the event
	 */
	private void addAddressCountryFormQuestion(String countryCode) {
		// Inflated with attachToRoot false so parent layout params apply; the view is added later
		// with addView.
		LinearLayout countryQuestionLayout = (LinearLayout)inflater.inflate(R.layout.question_multi_option_layout, parentLayout, false);
        // Expected layout shape: child 0 is a label row (indicator, label) and child 1 is the
        // Spinner. Changing the XML breaks these casts.
        LinearLayout labelLayout = (LinearLayout)countryQuestionLayout.getChildAt(0);
        TextView requiredIndicator = (TextView)labelLayout.getChildAt(0);
		TextView labelTxt = (TextView)labelLayout.getChildAt(1);
        Spinner domainValueMultiOptionDrpDown = (Spinner) countryQuestionLayout.getChildAt(1);
        updateRequiredQuestionIndicator(isAddressRequired, requiredIndicator);
        Logger.info(this.getClass(), TAG + " country form question");
        AddressInternationalizationHelper addressHelper = AddressInternationalizationHelper.getUniqueInstance();
        String language = OnSiteApplication.getInstance().getModelManager().getEventModel().getRootEventLanguage();
        final List<RegistrationAddressCountry> countryList;
        try{
        	String countryQuestionLabel = addressHelper.getCountriesLabelByLanguage(language);
        	labelTxt.setText(countryQuestionLabel.toUpperCase());
        	countryList = addressHelper.getCountriesByLanguage(language);
        } catch(JSONException je){
        	// No country localization
			Logger.debug(this.getClass(), TAG + " country will not be selected as no localization.");
			
			// Returning here adds no country view and leaves addressCountryViewIndex unchanged (0
			// on first use), so the field views that follow are inserted at the top of
			// parentLayout.
			return;
        }
       
        // An empty or null list still adds the country view, but with an empty spinner and no
        // listener.
        if(null != countryList && countryList.size()>0){
	        List<String> countryNames = new ArrayList<String>();
			for(RegistrationAddressCountry country:countryList){
				countryNames.add(country.getCountryName());
			}
	        ArrayAdapter<String> domainDataAdapter = new ArrayAdapter<String>(context, R.layout.v3_spinner_item, countryNames);
		    domainDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        
		    domainValueMultiOptionDrpDown.setAdapter(domainDataAdapter);
	        
	        // setSelection below also reaches this listener, not only user taps.
	        domainValueMultiOptionDrpDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
						Logger.info(this.getClass(), TAG + " Multi option form question selected:" + position);
						RegistrationAddressCountry country = countryList.get(position);
						String oldCountryCode = address.getCountryCode();
						address.setCountry(country.getCountryName());
						address.setCountryCode(country.getCountryCode());
						// Rebuilds only on a real country change. The order is: notify, drop the
						// old field views, clear the state code and state, then add fields for
						// the new country.
						if(!oldCountryCode.equals(address.getCountryCode())){
							changedObserver.AnswerChanged();
							removeAddressFieldQuestions();
							address.setStateCode("");
							address.setState("");
							addAddressFieldQuestions(address.getCountryCode());
						}
						
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						
					}
				});
	        // Finds the index of the current code. With no match, i ends equal to
	        // countryList.size().
	        int i=0;
	        for(RegistrationAddressCountry country:countryList){
	        	if(countryCode.equals(country.getCountryCode())){
	        		break;
	        	}
	        	i++;
	        }
	        if(i < countryList.size()){
	        	domainValueMultiOptionDrpDown.setSelection(i);
	        }
	        Logger.info(this.getClass(), TAG + " Multi option form question with answer:" + i);
        }
		parentLayout.addView(countryQuestionLayout);

		// Recorded after the country view but before its divider. Field views are inserted between
		// the two, pushing the divider below them.
		addressCountryViewIndex = parentLayout.getChildCount();
		addDividerForQuestions();
	}
	
	/**
	 * Adds the address field questions grouped in address stack.
	 * @param countryCode 
	 */
	private void addAddressFieldQuestions(String countryCode) {
		AddressInternationalizationHelper addressHelper = AddressInternationalizationHelper.getUniqueInstance();
		List<RegistrationAddressField> addressFields = null;
		try{
			String language = OnSiteApplication.getInstance().getModelManager().getEventModel().getRootEventLanguage();
			addressFields = addressHelper.getAddressFields(countryCode, language);
		}catch(JSONException je){
			Logger.debug(this.getClass(), TAG + " Translations JSON error " + je.getMessage());
			
			return;
		}
		// Fields with provinces get a spinner; all others get a free-text box.
		for(RegistrationAddressField addressField:addressFields){
			if(!addressField.isHasProvince()){
				addAddressFieldQuestion(addressField);
			} else{
				addAddressStateFieldQuestion(addressField);
			}
		}

	}
	
	private void addAddressFieldView(View view){
		// Inserting at index plus count keeps fields in the order added. Example: index 5 with 2
		// views already placed inserts at 7.
		parentLayout.addView(view, addressCountryViewIndex + addressViews.size());
		addressViews.add(view);
	}
	
	/**
	 * Adds address field if no provinces are supported for given country
	 * @param addressField - Address field for a given country
	 */
	private void addAddressFieldQuestion(final RegistrationAddressField addressField){
		LinearLayout fieldQuestionLayout = (LinearLayout)inflater.inflate(R.layout.question_text_layout, parentLayout, false);
        TextView requiredIndicator = (TextView)fieldQuestionLayout.getChildAt(0);
        final EditText addressFieldTxt = (EditText)fieldQuestionLayout.getChildAt(1);
        // The splitter is swapped for an apostrophe so the label cannot be mistaken for a tag
        // separator. ">" has no special meaning as a regex.
        String modifiedFieldLabel = addressField.getLabel().replaceAll(VIEW_TAG_SPLITTER,"\'"); 
        addressFieldTxt.setTag(modifiedFieldLabel);
        // A field with a validation regex is tagged as the zip field
        if(!addressField.getValidationRegex().equals("")){
        	// If several fields carry a regex, the last one added is the one address keeps.
        	address.setZipValidateRegex(addressField.getValidationRegex());
        	// Tag becomes, for example, "Zip Code>zip", and "Zip Code>zip>required" once the
        	// required marker is appended.
        	addressFieldTxt.setTag(modifiedFieldLabel + VIEW_TAG_SPLITTER + "zip");
        }
        // A field counts as required only when both the field and the whole address are required.
        updateRequiredQuestionIndicator(addressField.isRequired() && isAddressRequired, requiredIndicator);
        addressFieldTxt.setHint(addressField.getLabel());
        String fieldText = address.getAddressField(addressField.getAddressPart());
        // Text is set before the watcher is attached, so prefilling does not notify the observer.
        addressFieldTxt.setText(fieldText);
        // Must follow the setTag calls: the required marker is appended to whatever tag is already
        // present.
        updateRequiredQuestionHintColorListener(addressField.isRequired() && isAddressRequired, addressFieldTxt);
        
        addressFieldTxt.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable arg0) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				
				
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// Runs on every keystroke. The observer is notified before address holds the new
				// text.
				changedObserver.AnswerChanged();
				address.setAddressField(addressField.getAddressPart(),addressFieldTxt.getText().toString());
				
			}
		});
        addAddressFieldView(fieldQuestionLayout);
        addDividerForAddressQuestions();		
	}
	
	/**
	 * Add address field question if it contains province with it.
	 * @param addressField - Reference to AddressField object containing information from asset file.
	 */
	
	private void addAddressStateFieldQuestion(final RegistrationAddressField addressField) {
		LinearLayout fieldQuestionLayout = (LinearLayout)inflater.inflate(R.layout.question_multi_option_layout, parentLayout, false);
        LinearLayout labelLayout = (LinearLayout)fieldQuestionLayout.getChildAt(0);
        TextView requiredIndicator = (TextView)labelLayout.getChildAt(0);
		TextView labelTxt = (TextView)labelLayout.getChildAt(1);
        Spinner domainValueMultiOptionDrpDown = (Spinner) fieldQuestionLayout.getChildAt(1);
        // Unlike the text fields, the spinner tag is upper-cased.
        String modifiedFieldLabel = addressField.getLabel().replaceAll(VIEW_TAG_SPLITTER,"\'").toUpperCase();
        domainValueMultiOptionDrpDown.setTag(modifiedFieldLabel);
        labelTxt.setText(addressField.getLabel().toUpperCase());
        domainValueMultiOptionDrpDown.setPrompt(context.getString(R.string.registration_form_question_prompt));
        if(addressField.isRequired() && isAddressRequired){
            updateRequiredQuestionIndicator(true,requiredIndicator);
            // Works only because the tag was set above; a null tag gets no marker.
            addRequiredToViewTag(domainValueMultiOptionDrpDown);
        } else{
        	updateRequiredQuestionIndicator(false,requiredIndicator);
        }
		Logger.info(this.getClass(), TAG + " state form question");
        final List<RegistrationAddressProvince> provinceList = addressField.getProvinceList();
        // An empty province list leaves the spinner without an adapter or listener.
        if(provinceList.size() > 0){
        	List<String> provinceNames = new ArrayList<String>();
			for(RegistrationAddressProvince province : provinceList){
				provinceNames.add(province.getLabel());
			}
	        ArrayAdapter<String> domainDataAdapter = new ArrayAdapter<String>(context, R.layout.v3_spinner_item, provinceNames);
		    domainDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        
		    domainValueMultiOptionDrpDown.setAdapter(domainDataAdapter);
	        
	        domainValueMultiOptionDrpDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
					Logger.info(this.getClass(), TAG + " Multi option form question selected:" + position);
					RegistrationAddressProvince province = provinceList.get(position);
					// The state code is always overwritten. The observer and the label are updated
					// only when the label differs.
					String oldProvince = address.getState();
					address.setStateCode(province.getAbbreviation());
					if(!oldProvince.equals(province.getLabel())){
						changedObserver.AnswerChanged();
						address.setState(province.getLabel());
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
	        });
	        String state = address.getState();
	        int i=0;
	        // With no saved state, no selection is made here and the spinner keeps its default
	        // first item.
	        if(!state.equals("")){
	        	for(RegistrationAddressProvince province : provinceList){
	        		if(state.equals(province.getLabel())){
	        			domainValueMultiOptionDrpDown.setSelection(i);
	        			break;
	        		}
	        		i++;
	        	}
	        }
	        
	        // If the saved state matches no province, i equals provinceList.size().
	        Logger.info(this.getClass(), TAG + " Multi option form question with answer:" + i);
        }
        addAddressFieldView(fieldQuestionLayout);
        addDividerForAddressQuestions();
			
	}
	
	/**
	 * Adds separator between address view question
	 */
	private void addDividerForAddressQuestions(){
		View seperator = inflater.inflate(R.layout.registration_form_item_seperator, parentLayout, false);
		// Separators go into addressViews too, so they are removed together with the fields on a
		// country change.
		parentLayout.addView(seperator, addressCountryViewIndex + addressViews.size());
		addressViews.add(seperator);
	}
	
	/**
	 * Adds separator after the country question
	 */
	private void addDividerForQuestions(){
		// Appended to the end and not tracked, so this divider survives country changes.
		parentLayout.addView(inflater.inflate(R.layout.registration_form_item_seperator, parentLayout, false));
	}
	
	/**
	 * Retrieve Locale country code from current event object
	 * @return - return country code if available else US is default  
	 */
	private String getCountryCode(){
		// "en_US" gives "US". "en" or "en_US_POSIX" do not split into exactly two parts, so they
		// fall back to "US".
		String[] locale = OnSiteApplication.getInstance().getModelManager().getEventModel().getRootEventLanguage().split("_");
		if(locale.length == 2){
			return locale[1];
		} else {
			return "US";
		}
	}
	
	/**
	 * Removes address views corresponding to given address localized country. 
	 */
	private void removeAddressFieldQuestions(){
		for(View v:addressViews){
			// removeViewInLayout does not request a layout pass; the addView calls made afterwards
			// in the country listener do.
			parentLayout.removeViewInLayout(v);
		}
		addressViews.clear();
	}
}

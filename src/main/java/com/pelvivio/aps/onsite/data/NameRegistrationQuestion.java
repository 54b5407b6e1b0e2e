/*
 * Extends a registration question with labels for the first, middle and last name and a flag
 * saying whether a middle name is included, all read from JSON. setValue hands every key to the
 * parent first and then checks the four public tag constants, so keys the parent knows still reach
 * it.
 */
package com.pelvivio.aps.onsite.data;

import org.json.JSONException;
import org.json.JSONObject;

public class NameRegistrationQuestion extends RegistrationQuestion {

	protected String firstNameLabel;
	protected String middleNameLabel;
	protected String lastNameLabel;
	protected boolean hasMiddleName;
	
	public static final String TAG_FIRST_NAME = "firstName";
	public static final String TAG_MIDDLE_NAME = "middleName";
	public static final String TAG_LAST_NAME = "lastName";
	/**
	 * The JSON key for the hasMiddleName flag differs from the field name.
	 */
	public static final String TAG_HAS_MIDDLE_NAME = "isIncludedMiddleName";
	
	public NameRegistrationQuestion(JSONObject jSonObject) throws JSONException {
		super(jSonObject);
	}
	
	/**
	 * @return the firstNameLabel
	 */
	public String getFirstNameLabel() {
		return nullSafeGet(firstNameLabel);
	}
	/**
	 * @return the lastNameLabel
	 */
	public String getLastNameLabel() {
		return nullSafeGet(lastNameLabel);
	}
	/**
	 * @return the middleNameLabel
	 */
	public String getMiddleNameLabel() {
		return nullSafeGet(middleNameLabel);
	}
	/**
	 * @return the hasMiddleName
	 */
	public boolean hasMiddleName() {
		return hasMiddleName;
	}

	@Override
	protected void setValue(String aTag, JSONObject jSonObject)
			throws JSONException {
		// Runs before the checks below so the parent handles its own keys; a key known to both
		// classes is read by both.
		super.setValue(aTag, jSonObject);
		
		if (aTag.equals(TAG_FIRST_NAME)){
			firstNameLabel = jSonObject.getString(TAG_FIRST_NAME);
		}else if (aTag.equals(TAG_LAST_NAME)){
			lastNameLabel = jSonObject.getString(TAG_LAST_NAME);
		}else if (aTag.equals(TAG_MIDDLE_NAME)){
			middleNameLabel = jSonObject.getString(TAG_MIDDLE_NAME);
		}else if (aTag.equals(TAG_HAS_MIDDLE_NAME)){
			hasMiddleName = jSonObject.getBoolean(TAG_HAS_MIDDLE_NAME);
		}
	}
}

/*
 * Holds an event's on-site options as flags, plus a merchandise id list and a summary text, filled
 * from JSON through setValue or set to defaults by init. setValue receives each key together with
 * the object that holds it. The "checkin" and "registration" keys set parseCheckIn and pass their
 * nested object back to parseJson, so the picture and fingerprint keys inside them land in either
 * the check-in field or the registration field. equals and hashCode look at the same ten flags and
 * ignore the rest. isFastMerchandiseFulfillment combines its flag with the id list.
 */
package com.pelvivio.aps.onsite.data;

import app.log.Logger;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventConfig extends ActiveJSON implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Records which nested section is being parsed: true inside "checkin", false inside
	 * "registration". Only the takePictureOfRegistrant and allowFingerPrintSignature keys read it.
	 */
	boolean parseCheckIn=false;
	private boolean fastCheckIn;
	private boolean useBibNum;
	private boolean waiverCheck;
	private boolean requireBibNumAssignedBeforeCheckin;
	private boolean allowReviewAndSignDigitalWaivers;
	private boolean autoCheckIn;
	private boolean allowCashPurchases;
	private boolean showDigitalWaivers;
	private boolean allowFingerPrintSignature;
	private boolean allowFingerPrintSignatureForCheckIn;
	private boolean takePictureOfRegistrant;
	private boolean takePictureOfRegistrantForCheckIn;
	private boolean fastMerchandiseFulfillment;
    private boolean strongRequireBibNum;
    private boolean strongRequireWaivers;
    private ArrayList<Long> merchandiseIds;
	private String summary;

	public EventConfig(){
		super();
		init();
	}
	
	public EventConfig(JSONObject json) throws JSONException{
		super(json);
	}
	
	/**
	 * Compare Config objects
	 * 
	 * @return true if objects are equivalent
	 */
    @Override
    public boolean equals(Object obj) {
        if (this == obj){
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())){
            return false;
        }
        EventConfig config = (EventConfig)obj;
    	// Checks ten flags one by one. The fingerprint, picture and fast fulfillment flags, the
    	// summary and the merchandise ids do not affect equality, so two configs that differ only
    	// in those compare equal.
    	if (fastCheckIn != config.fastCheckIn){
    		return false;
    	}
    	if (useBibNum != config.useBibNum){
    		return false;
    	}
    	if (waiverCheck != config.waiverCheck){
    		return false;
    	}
    	if (requireBibNumAssignedBeforeCheckin != config.requireBibNumAssignedBeforeCheckin){
    		return false;
    	}
    	if (allowReviewAndSignDigitalWaivers != config.allowReviewAndSignDigitalWaivers){
    		return false;
    	}
    	if (autoCheckIn != config.autoCheckIn){
    		return false;
    	}
    	if (allowCashPurchases != config.allowCashPurchases){
    		return false;
    	}
    	if (strongRequireBibNum != config.strongRequireBibNum){
    		return false;
    	}
    	if (strongRequireWaivers != config.strongRequireWaivers){
    		return false;
    	}
    	if (showDigitalWaivers != config.showDigitalWaivers){
    		return false;
    	}
    	//NB: Merchandise ids is not included
        return true;
    }
    

	/**
	 * Returns the list held by this object, not a copy, so adding or removing ids through it
	 * changes what isFastMerchandiseFulfillment reports.
	 */
	public ArrayList<Long> getMerchandiseIds() {
		return merchandiseIds;
	}

	public String getSummary() {
		return summary;
	}
	
	public int hashCode(){
		int result = 0;
        // Folds the same ten flags used by equals, each as 0 or 1, in base 31, so equal configs
        // hash alike. A flag added to equals must also be added here. For example, all flags false
        // gives 0, only strongRequireWaivers true gives 1, and only strongRequireBibNum true gives
        // 31.
        result = 31 * result + (fastCheckIn ? 1:0);
        result = 31 * result + (useBibNum ? 1:0);
        result = 31 * result + (waiverCheck ? 1:0);
        result = 31 * result + (requireBibNumAssignedBeforeCheckin ? 1:0);
        result = 31 * result + (allowReviewAndSignDigitalWaivers ? 1:0);
        result = 31 * result + (autoCheckIn? 1:0);
        result = 31 * result + (allowCashPurchases? 1:0);
        result = 31 * result + (showDigitalWaivers? 1:0);
        result = 31 * result + (strongRequireBibNum? 1:0);
        result = 31 * result + (strongRequireWaivers? 1:0);
        //NB: Merchandise ids is not included
        return result;
	}

	
	/**
	 * Turns on bib numbers, waiver check, bib before check-in and cash purchases. Flags not listed
	 * here stay false, and summary stays null.
	 */
	protected void init(){
		fastCheckIn = false;
		useBibNum = true;
		waiverCheck = true;
		requireBibNumAssignedBeforeCheckin = true;
		allowReviewAndSignDigitalWaivers = false;
		autoCheckIn = false;
		allowCashPurchases = true;
		showDigitalWaivers = false;
		// 20 is only the starting capacity; the list begins empty and grows as ids are added.
		merchandiseIds = new ArrayList<Long>(20);
	}

	public boolean isAllowCashPurchases() {
		return allowCashPurchases;
	}

	public boolean isAllowFingerPrintSignature() {
		return allowFingerPrintSignature;
	}
    
	public boolean isAllowFingerPrintSignatureForCheckIn() {
		return allowFingerPrintSignatureForCheckIn;
	}

	public boolean isAllowReviewAndSignDigitalWaivers() {
		return allowReviewAndSignDigitalWaivers;
	}

	public boolean isAutoCheckIn() {
		return autoCheckIn;
	}

	public boolean isFastCheckIn() {
		return fastCheckIn;
	}

	/**
	 * Fast fulfillment only takes place if flag enabled
	 * and Merchandise Ids have been specified
	 */
	public boolean isFastMerchandiseFulfillment() {
		//Check to see if an enabled flag with an empty list
		if ((merchandiseIds == null || merchandiseIds.size() == 0) && fastMerchandiseFulfillment){
			// Only logs; the method still answers false in this case.
			Logger.debug( getClass(), "EventConfig: " + "fast fulfillment with empty list");
		}
		// A true result needs both the flag and at least one id. With the flag on, ids [7] give
		// true, while an empty or null list gives false.
		return (fastMerchandiseFulfillment && merchandiseIds != null && merchandiseIds.size() > 0);
	}

	public boolean isRequireBibNumAssignedBeforeCheckin() {
		return requireBibNumAssignedBeforeCheckin;
	}

	public boolean isShowDigitalWaivers() {
		return showDigitalWaivers;
	}

    public boolean isStrongRequireBibNum(){
        return strongRequireBibNum;
    }

    public boolean isStrongRequireWaivers(){
        return strongRequireWaivers;
    }

    public boolean isTakePictureOfRegistrant() {
		return takePictureOfRegistrant;
	}

	public boolean isTakePictureOfRegistrantForCheckIn() {
		return takePictureOfRegistrantForCheckIn;
	}

	public boolean isUseBibNum() {
		return useBibNum;
	}

	public boolean isWaiverCheck() {
		return waiverCheck;
	}

	@Override
	protected void setValue(String tag, JSONObject jSonObject)
			throws JSONException {
		
		// Each branch matches one key exactly, case included, and keys that match none are
		// ignored. Note that "fastCheckin" and "autoCheckin" use a lowercase i, unlike their field
		// names.
		if (tag.equals("checkin")){
			// Set before the nested object is parsed, so that its picture and fingerprint keys go
			// to the check-in fields.
			parseCheckIn = true;
			super.parseJson(jSonObject.getJSONObject("checkin"));
		}else if (tag.equals("registration")){
			parseCheckIn = false;
			super.parseJson(jSonObject.getJSONObject("registration"));
		}else if (tag.equals("fastCheckin")) {
			fastCheckIn = jSonObject.getBoolean(tag);
		} else if (tag.equals("useBibNum")) {
			useBibNum = jSonObject.getBoolean(tag);
		} else if (tag.equals("waiverCheck")) {
			waiverCheck= jSonObject.getBoolean(tag);
		} else if (tag.equals("requireBibNumAssignedBeforeCheckin")) {
			requireBibNumAssignedBeforeCheckin = jSonObject.getBoolean(tag);
		} else if (tag.equals("allowReviewAndSignDigitalWaivers")) {
			allowReviewAndSignDigitalWaivers = jSonObject.getBoolean(tag);
		} else if (tag.equals("autoCheckin")) {
			autoCheckIn = jSonObject.getBoolean(tag);
		} else if (tag.equals("allowCashPurchases")) {
			allowCashPurchases = jSonObject.getBoolean(tag);
		} else if (tag.equals("showDigitalWaivers")) {
			showDigitalWaivers = jSonObject.getBoolean(tag);
		} else if (tag.equals("takePictureOfRegistrant")) {
			// The same key fills a different field depending on the section being parsed: inside
			// "checkin" it sets takePictureOfRegistrantForCheckIn, and inside "registration" it
			// sets takePictureOfRegistrant.
			if(parseCheckIn){
				takePictureOfRegistrantForCheckIn = jSonObject.getBoolean(tag);
			}else{
				takePictureOfRegistrant = jSonObject.getBoolean(tag);
			}
		}
		
		else if (tag.equals("allowFingerPrintSignature")) {
			if(parseCheckIn){
				allowFingerPrintSignatureForCheckIn = jSonObject.getBoolean(tag);
			}else{
			 allowFingerPrintSignature = jSonObject.getBoolean(tag);
			}
		}
		
		else if (tag.equals("fastMerchandiseFulfillment")) {
			fastMerchandiseFulfillment = jSonObject.getBoolean(tag);
		} else if (tag.equals("merchandiseIds")) {
			// Clearing first means the JSON array replaces the list rather than adding to it.
			merchandiseIds.clear();
			JSONArray merchandiseIdsX = jSonObject.getJSONArray(tag);
			for (int i = 0, size = merchandiseIdsX.length(); i < size; i++)
			{
				// getLong throws JSONException for an element that can't be read as a number,
				// leaving the list holding only the ids read before it.
				merchandiseIds.add(merchandiseIdsX.getLong(i));
			}
		} else if (tag.equals("summary")) {
			summary= jSonObject.getString(tag);
		} else if (tag.equals("strongRequireBibNum")) {
			strongRequireBibNum = jSonObject.getBoolean(tag);
		} else if  (tag.equals("strongRequireWaivers")) {
			strongRequireWaivers = jSonObject.getBoolean(tag);
		}
	}
	
	
}

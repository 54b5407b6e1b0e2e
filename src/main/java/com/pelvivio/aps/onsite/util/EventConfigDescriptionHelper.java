/*
 * Turns an event configuration into a short comma-separated summary of its check-in and
 * registration options, using localized strings from the context. The check-in part and the
 * registration part are built separately, each by appending labels in a fixed order. The two parts
 * are joined with a comma only when both are non-empty, and a null config yields an empty string.
 */
package com.pelvivio.aps.onsite.util;

import android.content.Context;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.EventConfig;

public class EventConfigDescriptionHelper {

    public EventConfigDescriptionHelper(EventConfig config, Context context){
        this.config = config;
        this.context = context;
    }

    EventConfig config;
    Context context;

    /**
     * Adds a separator only when text is already present: appendString("", id) gives just the
     * label, while appendString("Bib", id) gives "Bib, " followed by the label.
     */
    private String appendString(String input, int textResourceId){
        String result = input;
        if(result != null && result.length() > 0) {
            result += ", ";
        }
        result += context.getString(textResourceId);
        return result;
    }

    /**
     * Joins the two parts: both empty gives "", exactly one non-empty gives that one, and both
     * non-empty gives "check-in, registration".
     */
    private String connectDescription(String checkInDescription, String registrationDescription){
        String result = checkInDescription;
        if(result.equals("") && registrationDescription.equals("")){
            result = "";
        }else if(result.equals("")){
            result = registrationDescription;
        }else if(!registrationDescription.equals("")){
            result += ", ";
            result += registrationDescription;
        }
        return result;
    }

    private String getCheckInConfigDescription(){

        // Fast check-in and fast merchandise fulfilment each replace the whole check-in summary,
        // and fast check-in wins when both are set.
        if(config.isFastCheckIn()){
            return context.getString(R.string.config_check_in_fast_check_in);
        }else if(config.isFastMerchandiseFulfillment()){
            return context.getString(R.string.config_check_in_fast_merchandise);
        }else {
            String result = "";

            // A required bib number is reported instead of plain bib use, never together with it.
            if(config.isRequireBibNumAssignedBeforeCheckin()){
                result = appendString("",R.string.config_check_in_bib_number_required);
            }else {
                if(config.isUseBibNum()){
                    result = appendString("",R.string.config_check_in_bib_number);
                }
            }

            // In the same way, digital waiver review replaces the plain waiver-required label.
            if(config.isAllowReviewAndSignDigitalWaivers()){
                result = appendString(result,R.string.config_check_in_digital_waiver);
            }else{
                if(config.isWaiverCheck()){
                    result = appendString(result,R.string.config_check_in_waiver_required);
                }
            }

            return result;
        }
    }

    private String getRegistrationConfigDescription(){
        String Result = "";

        if(config.isAutoCheckIn()){
            Result = appendString(Result,R.string.config_registration_auto_check_in);
        }

        if(config.isAllowCashPurchases()){
            Result = appendString(Result,R.string.config_registration_cash);
        }

        // The head shot and fingerprint labels, one or both, suppress the digital waiver label.
        if(config.isTakePictureOfRegistrant() || config.isAllowFingerPrintSignature()){

            if(config.isTakePictureOfRegistrant()){
                Result = appendString(Result,R.string.config_registration_waiver_head_shot);
            }

            if(config.isAllowFingerPrintSignature()){
                Result = appendString(Result,R.string.config_registration_waiver_finger_print);
            }

        }else{
            if(config.isShowDigitalWaivers()){
                Result = appendString(Result,R.string.config_registration_digital_waiver);
            }
        }

        return Result;
    }


    public String getConfigDescription(){

        if(config == null){
            return "";
        }

        String checkInDescription = getCheckInConfigDescription();
        String registrationDescription = getRegistrationConfigDescription();

        return connectDescription(checkInDescription,registrationDescription);
    }
}

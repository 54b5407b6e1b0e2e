/*
 * Shared constants: server path fragments, an intent action string, key names for the registration
 * and check-in totals, and a numeric report registration limit.
 */
package com.pelvivio.aps.onsite.util;

public class Constants {
    
    public static final String API_PATH = "/api"; 
    public static final String SSO_RESTLET_PATH = "/auth/tickets/";
    public static final String SSO_VALIDATION_PATH = "/auth/serviceValidate";
    public static final String GET_SECURITY_INFO_PATH = "/rest/common/";
    
    public static final String INTENT_ACTION_CALL_STATE = "com.gdseed.mobilereader.CALL_STATE";
    
    public static final String KEY_TOTAL_REGISTRATION = "key_total_registration";
    public static final String KEY_TOTAL_CHECKIN = "key_total_checkin";
    
    public static final int REPORT_REGISTRATION_LIMIT = 900000;
}

/*
 * Declares the service layer's contract and the shared constants its parts exchange: server action
 * names, event-name strings, failure-reason codes and request status values. ServiceImp implements
 * the methods, and ServiceDataImp.processServiceResponse dispatches on the ACTION_ strings and
 * returns the FAILED_REASON_ codes. Every async request method takes a requestId, and most also
 * take a listener.
 */
package com.pelvivio.aps.onsite.service;

import com.pelvivio.aps.onsite.service.sync.RegistrationsCache;

import org.json.JSONObject;

public interface ServiceInterface {

	/**
	 * Server action names. processServiceResponse compares the incoming action with these, and an
	 * action without a branch there, such as ACTION_ASSIGN_BIB, gets FAILED_REASON_ERROR_NONE
	 * without any parsing.
	 */
	public static final String ACTION_GET_SESSION_ID = "getSessionId"; 
	public static final String ACTION_GET_AGENCIES_FOR_USERNAME = "getRacedayAgenciesForUsername"; 
	public static final String ACTION_GET_FTP_INOF = "getSecurityInfo";
	public static final String ACTION_GET_EVENTS_FOR_AGENCY = "getRacedayEventsForAgency2"; 
	public static final String ACTION_GET_REPORT_FOR_EVENT = "newGetReportForEvent"; 
	public static final String ACTION_GET_MOBILE_QUESTIONS_FOR_EVENT = "getMobileQuestionsForEventV2"; 					
	public static final String ACTION_GET_EVENT_ADDONS_FOR_EVENT = "findRegistrationAddOnsV2";
	public static final String ACTION_GET_REGISTRATION_DETAILS = "getSearchViewDetailsResultForEvent"; 
	/**
	 * Coupon and pricing responses share one parser in processServiceResponse, which returns a
	 * failure code instead of a boolean.
	 */
	public static final String ACTION_APPLY_COUPON = "applyCoupon"; 								
	public static final String ACTION_PRICE_REGISTRATION = "priceMobileRegistration"; 
	public static final String ACTION_SUBMIT_REGISTRATION = "submitRegistration"; 	
	public static final String ACTION_GET_PUBLIC_KEY_TOKEN = "getPublicKeyToken";
	public static final String ACTION_PREDICTIVE_SEARCH = "searchParticipantAndTeam"; 
	public static final String ACTION_GET_TEAM_MEMBERS = "getTeamById"; 
	public static final String ACTION_UPDATE_REGISTRATIONS_STATUS = "updateRegistrationStatus";
	public static final String ACTION_FIND_REGISTRATION_SIGNED_WAIVER = "findRegistrationSignedWaiver";
	public static final String ACTION_SUBMIT_CHECK_IN = "checkin";
	public static final String ACTION_SUBMIT_UN_CHECK_IN = "uncheckin";
	public static final String ACTION_GET_PACKAGE_GROUP_MEMBERS = "getPackageGroup";
	public static final String ACTION_ASSIGN_BIB = "assignBib";
	public static final String ACTION_GET_EVENT_PRIMARY_INFO = "findEventPrimaryInfo";
	public static final String ACTION_FIND_MOBILE_WAIVER = "findMobileWaiverInfoV2";
	public static final String ACTION_FIND_MOBILE_CONFIG = "findMobileConfig";
	public static final String ACTION_GET_EVENT_CONFIGS = "findMobileConfigs";
	public static final String ACTION_GET_IMAGES_FOR_OFFLINE_MODE = "getImagesForOfflineMode";
	public static final String ACTION_GET_REGISTRATIONS_FOR_OFFLINE_MODE = "getRegistrationsForOfflineMode";
	public static final String ACTION_IS_VERSION_SUPPORTED = "isVersionSupported";
	
	/**
	 * Event-name strings in two groups: server request start, success and failure, and
	 * registration and pricing outcomes.
	 */
	public static final String FLURRY_EVENT_SERVER_REQUEST_STARTED = "server_request_started"; 									
	public static final String FLURRY_EVENT_SERVER_REQUEST_SUCCESS = "server_request_success"; 									
	public static final String FLURRY_EVENT_SERVER_REQUEST_FAILED = "server_request_failed"; 	
	public static final String FLURRY_EVENT_SERVER_REQUEST_REG = "Registration"; 									
	public static final String FLURRY_EVENT_SERVER_REQUEST_REG_SUCCESS = "SuccessRegistration"; 									
	public static final String FLURRY_EVENT_SERVER_REQUEST_PRICING_SUCCESS = "pricingDidSuccess"; 									
	public static final String FLURRY_EVENT_SERVER_REQUEST_PRICING_FAILED = "pricingDidFail"; 									
	
	/**
	 * Zero means success; processServiceResponse returns it when parsing succeeds or when the
	 * action has no branch. The codes are not contiguous, so checks should use the constants
	 * rather than numeric ranges.
	 */
	public static final int FAILED_REASON_ERROR_NONE = 0;
	public static final int FAILED_REASON_NETWORK_NOT_AVAILABLE = 1;
	public static final int FAILED_REASON_SERVER_NOT_AVAILABLE = 2;
	public static final int FAILED_REASON_BAD_REQUEST = 3;
	/**
	 * The fallback code that processServiceResponse uses when a boolean parser returns false
	 * without setting a code.
	 */
	public static final int FAILED_REASON_JSON_ERROR = 4;
	public static final int FAILED_REASON_INVALID_SESSION = 5;
	public static final int FAILED_REASON_USER_CANCEL = 7;
	public static final int FAILED_REASON_INVALID_BIB = 9;
	public static final int FAILED_REASON_SFTP_ERROR = 10;
	public static final int FAILED_REASON_NO_ADDON = 11;
	public static final int FAILED_REASON_ADD_ALREADY_FULFILLED = 12;
	public static final int FAILED_REASON_ADD_ON_ERROR = 13;
	public static final int FAILED_REASON_REGISTER_INVALID_CC = 14;
	public static final int FAILED_REASON_REGISTER_GHOST_REGISTRATION = 15;
	public static final int FAILED_REASON_REGISTER_OTHER = 16;
	public static final int FAILED_REASON_SERVER_ERROR = 32;
	
	// special status handling
	public static final int FAILED_REASON_SOLD_OUT = 100001;

	/**
	 * Request status values, kept apart from the failure codes; 100 stands apart from the values 1
	 * to 3.
	 */
	public static final int STATUS_IN_PROGRESS = 1;
	public static final int STATUS_FAILED = 2;
	public static final int STATUS_SUCCESS = 3;
	public static final int STATUS_OPERATION_PERFORMANCE_CALCULATION = 100;
	
	public void getAgencyOrganizationsAsync(OnSiteServiceRequestListener listener, int requestId);

	public void getAgencyEventsAsync(OnSiteServiceRequestListener listener, long agencyId, int requestId);
	
	/**
	 * Unlike most requests here, this one and getIsVersionSupported take no listener; ServiceImp
	 * routes both online or offline by connectivity.
	 */
	public void getRootEventReportAsync(int requestId);

	public ServiceOnlineTaskRunnable createOnlineTask(String action, JSONObject requestObject);

	public void getRootEventRegistrationQuestionsAsync(OnSiteServiceRequestListener listener, int requestId);

	public void getRootEventRegistrationAddonsAsync(OnSiteServiceRequestListener listener, int requestId);

	public void getPriceInformationAsync(OnSiteServiceRequestListener listener, int requestId);

	public void submitRegistrationAsync(OnSiteServiceRequestListener listener, int requestId);

	public void getCreditPaymentPublicKeyTokenAsync(OnSiteServiceRequestListener listener, int requestId);

	public void getSessionIdAsync(OnSiteServiceRequestListener listener, int requestId);

	public void getEventConfigsAsync(int requestId);

	public void clearCache();
	
	public void clearCurrentEventCache();

	public void stopRequest(OnSiteServiceRequestListener listener, int requestId);

	public void uploadAllUpdatedRegistrations(int serviceRequestId);
	
	public void actionWhenLogin();

	/**
	 * ServiceImp returns the existing cache for a null or empty id and replaces the cache when the
	 * id differs.
	 */
	public RegistrationsCache getRegistrationsCache(String latestRootEventId);
	
	public LocalDataStorageInterface getLocalDataStorage();

	public ServiceDataInterface getServiceData();
	
	public void signOut();

	/**
	 * Interface methods are implicitly public, so this one matches the others even without the
	 * modifier.
	 */
	void getIsVersionSupported(int requestId);
}

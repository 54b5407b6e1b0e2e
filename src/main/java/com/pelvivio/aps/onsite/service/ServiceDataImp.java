/*
 * Turns raw JSON responses from server actions into state held by the application's models, and
 * keeps a few service-wide flags. processServiceResponse picks a parser by comparing the action
 * name with ServiceInterface constants. It hands most cases to a model fetched from the
 * application's model manager and maps the outcome to a ServiceInterface failure code. The
 * version-support response is the one parsed here directly, with its result stored in
 * isVersionSupported. The upload count and the version-checked flag are plain values that are set
 * and read through the interface.
 */
package com.pelvivio.aps.onsite.service;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.service.diagnostics.DiagnosticsEngine;
import com.pelvivio.aps.onsite.service.model.AgencyModel;
import com.pelvivio.aps.onsite.service.model.CheckInModel.CheckInModel;
import com.pelvivio.aps.onsite.service.model.ConfigModel;
import com.pelvivio.aps.onsite.service.model.EventModel;
import com.pelvivio.aps.onsite.service.model.RegistrationModel;

import app.log.Logger;

import onsite.module.user.Person;
import onsite.module.user.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDataImp implements ServiceDataInterface{

	protected static final String TAG = "ServiceDataImp";
	
	private LocalDataManager dataManager;
	/**
	 * Changed only through setUploadAllRegistrationsCount and read only through
	 * getUploadAllRegistrationsCount.
	 */
	private int uploadAllRegistrationsCount;
	
	private boolean isVersionChecked;
	/**
	 * Starts true and only parseIsVersionSupported can clear it; nothing in this class sets it
	 * back to true.
	 */
	private boolean isVersionSupported;
	
	public ServiceDataImp(LocalDataManager dataManager) {
		super();
		
		isVersionChecked = false;
		isVersionSupported = true;
		
		// Rejects null, so dataManager is never null when the object is built through this
		// constructor.
		if (dataManager == null)
			throw new RuntimeException("Can not init with null LocalDataManager.");
		this.dataManager = dataManager;
	}
	
	/**
	 * Leaves dataManager null; the methods of this class never read it.
	 */
	public ServiceDataImp() {
		isVersionChecked = false;
		isVersionSupported = true;
	}
	
	@Override
	public void resetEventRelatedCache() {
		// Asks each event-related model to drop its cached data; the models are looked up afresh
		// on every call.
		Logger.info(getClass(), TAG + " resetEventRelatedCache called");
		getConfigModel().resetEventRelatedCache();
		getEventModel().resetEventRelatedCache();
		getConfigModel().resetEventRelatedCache();
		getRegistrationModel().resetEventRelatedCache();
		getCheckInModel().resetEventRelatedCache();
		Logger.info(getClass(), TAG + " resetEventRelatedCache done");
	}
	
	
	/**
	 * Each model getter looks the model up from the application singleton on every call instead of
	 * caching it, so callers reach whatever model manager the application holds at that moment.
	 */
	private AgencyModel getAgencyModel() {
		return OnSiteApplication.getInstance().getModelManager().getAgencyModel();
	}

	private RegistrationModel getRegistrationModel() {
		return OnSiteApplication.getInstance().getModelManager().getRegistrationModel();
	}
	
	private ConfigModel getConfigModel() {
		return OnSiteApplication.getInstance().getModelManager().getConfigModel();
	}
	
	private EventModel getEventModel() {
		return OnSiteApplication.getInstance().getModelManager().getEventModel();
	}

	private CheckInModel getCheckInModel() {
		return OnSiteApplication.getInstance().getModelManager().getCheckInModel();
	}
	
	private DiagnosticsEngine getDiagnosticsEngine() {
		return DiagnosticsEngine.getInstance();
	}

	@Override
	public Person getAgencyPersonInfo() {
		return UserSession.getInstance().getLoginedPerson();
	}

	@Override
	public int getUploadAllRegistrationsCount() {
		return uploadAllRegistrationsCount;
	}

	@Override
	public boolean isVersionChecked() {
		return isVersionChecked;
	}

	@Override
	public boolean isVersionSupported() {
		return isVersionSupported;
	}
	
	@Override
	public int processServiceResponse(String action, String jsonString) {
		Logger.info(getClass(), TAG + " http response handling action" + action);
		Logger.info(getClass(), TAG + " http response handling json" + jsonString);
		// Starts as success. Parsers that return an int overwrite it, while boolean parsers only
		// set succeeded, and the step after the chain turns a bare false into a JSON error code.
		int failedReason = ServiceInterface.FAILED_REASON_ERROR_NONE;
		boolean succeeded = true;
		
		// Matching calls equals on action, so a null action throws NullPointerException; an action
		// with no branch falls through and returns FAILED_REASON_ERROR_NONE.
		if (action.equals(ServiceInterface.ACTION_GET_AGENCIES_FOR_USERNAME)) { 
			succeeded = parseAgencyOrganizations(jsonString);
		} else if (action.equals(ServiceInterface.ACTION_GET_EVENTS_FOR_AGENCY)) {
			succeeded = parseAgencyEvents(jsonString);
		} else if (action.equals(ServiceInterface.ACTION_GET_REPORT_FOR_EVENT)) {
			succeeded = parseRootEventReport(jsonString);
		} else if (action.equals(ServiceInterface.ACTION_GET_MOBILE_QUESTIONS_FOR_EVENT)) {
			succeeded = parseRegistrationQuestions(jsonString);
		} else if (action.equals(ServiceInterface.ACTION_GET_EVENT_ADDONS_FOR_EVENT)) {
			succeeded = parseRegistrationAddons(jsonString);
		} else if (action.equals(ServiceInterface.ACTION_PRICE_REGISTRATION) ||
				action.equals(ServiceInterface.ACTION_APPLY_COUPON)) {
				// Pricing and coupon responses share one parser that returns a failure code
				// directly; any non-zero code also marks the call as failed.
				failedReason = parseRegistrationPrices (jsonString);
				if (failedReason != ServiceInterface.FAILED_REASON_ERROR_NONE)
					succeeded = false;
		} else if (action.equals(ServiceInterface.ACTION_SUBMIT_REGISTRATION)) {
			// The submit result's code is returned unchanged and succeeded stays true, so a zero
			// here counts as success.
			failedReason = getRegistrationModel().parseSubmitRegistrationResult(jsonString);
		} else if (action.equals(ServiceInterface.ACTION_GET_PUBLIC_KEY_TOKEN)) {
			succeeded = parseCreditPaymentPublicKeyToken (jsonString);
		} else if (action.equals(ServiceInterface.ACTION_GET_EVENT_PRIMARY_INFO)) {
			succeeded = parseRootEventPrimaryInfo (jsonString);
		} else if (action.equals(ServiceInterface.ACTION_GET_EVENT_CONFIGS)) {
			succeeded = parseEventConfig(jsonString);
		} else if (action.equals(ServiceInterface.ACTION_IS_VERSION_SUPPORTED)) {
			succeeded = parseIsVersionSupported(jsonString);
		} else if (action.equals(ServiceInterface.ACTION_FIND_MOBILE_WAIVER)) {
			succeeded = parseRegistrationWaivers(jsonString);
		} else if (action.equals(ServiceInterface.ACTION_GET_FTP_INOF)) {
			succeeded = getDiagnosticsEngine().parseFptInfo(jsonString);
		} else if (action.equals(ServiceInterface.ACTION_GET_SESSION_ID)) {
			succeeded = parseSessionId(jsonString);
		}
		
		// Turns a plain boolean failure into a code. For example, parseAgencyEvents returning
		// false while failedReason is still 0 yields FAILED_REASON_JSON_ERROR (4), whereas a
		// non-zero code from pricing is kept as it is.
		if (!succeeded && failedReason == ServiceInterface.FAILED_REASON_ERROR_NONE)
			failedReason = ServiceInterface.FAILED_REASON_JSON_ERROR;
		
		return failedReason;
	}

	
	@Override
	public void setIsVersionChecked(boolean isVersionChecked) {
		this.isVersionChecked = isVersionChecked;
	}
	
	@Override
	public void setUploadAllRegistrationsCount(int uploadAllRegistrationsCount) {
		this.uploadAllRegistrationsCount = uploadAllRegistrationsCount;
	}

	
	/**
	 * Returns the response's success flag, or false when the JSON is malformed or lacks success,
	 * or lacks results or result while success is true. Example:
	 * {"success":true,"results":{"result":"false"}} clears isVersionSupported and returns true.
	 * Any other result string leaves the flag as it was.
	 */
	private boolean parseIsVersionSupported(String httpResult) {
		boolean succeeded = false;
		try {
			JSONObject rootObject = new JSONObject(httpResult);
			boolean success = rootObject.getBoolean("success");
			if (success) {
				// check results
				JSONObject resultsObject = rootObject.getJSONObject("results");
				String versionResult = resultsObject.getString("result");
				if (versionResult != null && !versionResult.isEmpty()) {
					if (versionResult.equals("false")) {
						isVersionSupported = false;
					}
				}
			}
			succeeded = success;
		} catch (JSONException e) {
			Logger.debug(getClass(), TAG + " Parse currency failed for reason " + e.getMessage());
		}

		return succeeded;
	}

	private boolean parseRootEventPrimaryInfo(String httpResult) {
		return getEventModel().parseRootEventPrimaryInfo(httpResult);
	}

	/**
	 * Synchronized on this instance, like parseRootEventReport, so two waiver or report parses
	 * through this object never overlap; the other parsers take no lock.
	 */
	private synchronized boolean parseRegistrationWaivers(String httpResult) {
		return getEventModel().parseRegistrationWaivers(httpResult);
	}
	
	private boolean parseEventConfig(String httpResult) {
		return getConfigModel().parseEventConfig(httpResult);
	}

	private boolean parseRegistrationAddons(String httpResult) {
		return getRegistrationModel().parseRegistrationAddons(httpResult);
	}

	private int parseRegistrationPrices(String httpResult) {
		return getRegistrationModel().parseRegistrationPrices(httpResult);
	}

	private boolean parseRegistrationQuestions(String httpResult) {
		return getEventModel().parseRegistrationQuestions(httpResult);
	}
	
	private boolean parseSessionId(String result) {
		return getRegistrationModel().parseSessionId(result);
	}

	private boolean parseCreditPaymentPublicKeyToken(String result) {
		return getRegistrationModel().parseCreditPaymentPublicKeyToken(result);
	}

	private boolean parseAgencyOrganizations(String httpResult){
		return getAgencyModel().parseAgencyOrganizations(httpResult);
	}
	
	private boolean parseAgencyEvents(String httpResult) {
		return getAgencyModel().parseAgencyEvents(httpResult);
	}
	
	private synchronized boolean parseRootEventReport(String httpResult) {
		return getEventModel().parseRootEventReport(httpResult);
	}
	
}

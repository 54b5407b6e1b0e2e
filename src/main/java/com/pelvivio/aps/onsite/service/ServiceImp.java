/*
 * Front end of the service layer, which wires together local storage, response handling and the
 * online and offline request paths, then forwards each request to one of them. The constructor
 * builds the LocalDataManager first and hands it to ServiceDataImp and to both request paths. It
 * then either restores quick-launch state into the agency and config models or clears the saved
 * event keys. Only the root event report and the version check choose between online and offline,
 * by OnSiteApplication.isOnline; every other request goes online. It also holds at most one
 * RegistrationsCache, tied to a single event id.
 */
package com.pelvivio.aps.onsite.service;

import android.content.Context;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.service.model.AgencyModel;
import com.pelvivio.aps.onsite.service.model.ConfigModel;
import com.pelvivio.aps.onsite.service.sync.RegistrationsCache;
import com.pelvivio.aps.onsite.service.sync.RegistrationsCacheImp;

import app.log.Logger;

import org.json.JSONObject;

public class ServiceImp implements ServiceInterface {

	protected static final String TAG = "ServiceImp";
	
	/**
	 * At most one cache exists at a time; getRegistrationsCache replaces it when the event id
	 * changes, and signOut drops it.
	 */
	private RegistrationsCache registrationsCache;
	
	private Context context;
	private LocalDataManager localDataManager;
	private ServiceOnlineImp serviceOnline;
	private ServiceOffline serviceOffline;
	private ServiceDataImp serviceData;
	
	@Override
	public LocalDataStorageInterface getLocalDataStorage() {
		return localDataManager;
	}
	
	public ServiceImp() {

		context = OnSiteApplication.getInstance().getApplicationContext();
		
		// start with the data manger
		localDataManager = new LocalDataManager();
		
		// Must come after localDataManager is created, because ServiceDataImp's constructor throws
		// on a null manager.
		serviceData = new ServiceDataImp(localDataManager);
		
		// we are in the app startup time
		localDataManager.setStartup(true);
		
		// check if version was upgraded and clean the data if needed
		localDataManager.checkVersionUpgraded();
		
		// check quick launch
		if (localDataManager.isQuickLaunchAvailable()) {
			// Restores agency and config model state before the online and offline parts are built
			// below.
			prepareQuickLaunch ();
		} else {
			// if quick launch not available, clean the needed values/data
			localDataManager.removeFromAppLocal("org_id");
			// These are the same three keys that clearCurrentEventCache removes.
			localDataManager.removeFromAppLocal("root_event_id");
			localDataManager.removeFromAppLocal("config_index");
		}
		
		// init the online part of the service
		serviceOnline = new ServiceOnlineImp(localDataManager, context, serviceData);
		
		// init the offline part of the service
		serviceOffline = new ServiceOfflineImp(localDataManager, serviceData);
	}

	// prepare the data for quick launch
	private void prepareQuickLaunch () {
		AgencyModel agencyModel = OnSiteApplication.getInstance().getModelManager().getAgencyModel();
		agencyModel.prepareForQuickLaunch(localDataManager);
		
		ConfigModel configModel = OnSiteApplication.getInstance().getModelManager().getConfigModel();
		configModel.prepareForQuickLaunch(localDataManager);
	}
	
	@Override
	public ServiceOnlineTaskRunnable createOnlineTask(String action,
			JSONObject requestObject) {
		return serviceOnline.createOnlineTaskRunnable(action, requestObject);
	}
	
	@Override
	public void actionWhenLogin() {
		serviceOnline.actionWhenLogin();
	}

	@Override
	public void getAgencyOrganizationsAsync(
			OnSiteServiceRequestListener listener, int requestId) {
		serviceOnline.getAgencyOrganizationsAsync(listener, requestId);
	}

	@Override
	public void getAgencyEventsAsync(OnSiteServiceRequestListener listener,
			long agencyId, int requestId) {
		serviceOnline.getAgencyEventsAsync(listener, agencyId, requestId);
	}

	@Override
	public void getRootEventReportAsync(int requestId) {
		// Routed by connectivity at call time; getIsVersionSupported does the same, while every
		// other request always goes to serviceOnline.
		if (OnSiteApplication.isOnline() == true)
			serviceOnline.getRootEventReportAsync(requestId);
		else
			serviceOffline.getRootEventReportAsync(requestId);
	}

	@Override
	public void getRootEventRegistrationQuestionsAsync(OnSiteServiceRequestListener listener, int requestId) {
		serviceOnline.getRootEventRegistrationQuestionsAsync(listener, requestId);
	}

	
	@Override
	public void getRootEventRegistrationAddonsAsync(OnSiteServiceRequestListener listener, int requestId) {
		serviceOnline.getRootEventRegistrationAddonsAsync(listener, requestId);
	}

	@Override
	public void getPriceInformationAsync(OnSiteServiceRequestListener listener, int requestId) {
		serviceOnline.getPriceInformationAsync(listener, requestId);
	}

	@Override
	public void submitRegistrationAsync(OnSiteServiceRequestListener listener, int requestId) {
		serviceOnline.submitRegistrationAsync(listener, requestId);
	}

	@Override
	public void getCreditPaymentPublicKeyTokenAsync(OnSiteServiceRequestListener listener, int requestId) {
		serviceOnline.getCreditPaymentPublicKeyTokenAsync(listener, requestId);
	}

	@Override
	public void getSessionIdAsync(OnSiteServiceRequestListener listener, int requestId) {
		serviceOnline.getSessionIdAsync(listener, requestId);
	}

	@Override
	public void getEventConfigsAsync(int requestId) {
		serviceOnline.getEventConfigsAsync(requestId);
	}
	
	@Override
	public void getIsVersionSupported(int requestId) {
		if (OnSiteApplication.isOnline() == true)
			serviceOnline.getIsVersionSupported(requestId);
		else
			serviceOffline.getIsVersionSupported(requestId);
	}

	@Override
	public void clearCache() {
		// remove the last login pass
		localDataManager.removeFromAppLocal("last_login_pass");

		// Clears the saved login pass and then the event keys, so it removes everything
		// clearCurrentEventCache removes and more.
		clearCurrentEventCache();
	}
	
	@Override
	public void clearCurrentEventCache() {
		// remove the event values
		localDataManager.removeFromAppLocal("org_id");
		localDataManager.removeFromAppLocal("root_event_id");
		localDataManager.removeFromAppLocal("config_index");
	}

	@Override
	public void stopRequest(OnSiteServiceRequestListener listener, int requestId) {
		serviceOnline.stopRequest(listener, requestId);
	}

	@Override
	public void uploadAllUpdatedRegistrations(int serviceRequestId) {
		serviceOnline.uploadAllUpdatedRegistrations(serviceRequestId);
	}

	@Override
	public RegistrationsCache getRegistrationsCache(String eventId) {
		Logger.info(getClass(), "getRegistrationsCache: eventId: " + eventId);
		
		// For a null or empty id this returns the existing cache whatever event it belongs to, or
		// null if none exists yet.
		if (eventId == null || eventId.isEmpty()) {
			if (registrationsCache != null) {
				Logger.info(getClass(), "getRegistrationsCache, instance exists");
				return registrationsCache;
			}
			
			Logger.debug(getClass(), "missing essential param: eventId");
			return null;
		}
		
		// Example: a cache for event A that is asked for event B stops A's syncing, discards it
		// and builds a new cache for B; asked for A again, it returns the same instance.
		if (registrationsCache != null) {
			Logger.info(getClass(), "getRegistrationsCache, instance exists, check the event id");
			String currentEventId = registrationsCache.getCurrentEventId();
			if (currentEventId.equals(eventId)) {
				Logger.info(getClass(), "getRegistrationsCache, same event id");
				return registrationsCache;
			} else {
				Logger.info(getClass(), "getRegistrationsCache, different event id");
				registrationsCache.stopSyncingRegistrations();
				registrationsCache = null;
			}
		}
		
		Logger.info(getClass(), "getRegistrationsCache, create new instance");
		registrationsCache = new RegistrationsCacheImp(eventId);
		return registrationsCache;
	}

	@Override
	public ServiceDataInterface getServiceData() {
		return serviceData;
	}
	
	@Override
	public void signOut() {
		serviceOnline.signOut();
		
		if (registrationsCache != null) {
			registrationsCache.stopSyncingRegistrations();
		}
		registrationsCache = null;
		// After this, getLocalDataStorage returns null and the registrations cache is gone.
		localDataManager = null;
	}

	
}

/*
 * Sends requests to the server on background threads and routes their outcomes back to listeners.
 * Single-call requests go through sendServerRequest, which creates a ServiceRequestHandler for
 * each call. That handler starts a ServiceOnlineRequestRunnable thread, and the thread's messages
 * 1, 2 and 3 become requestStarted, requestFailed and requestSucceeded on the listener. Multi-step
 * or listener-less jobs instead queue task runnables on a ServiceOnlineTasksExecutor. Public
 * methods pass their request code through the shared requestCode field, which sendServerRequest
 * copies into the new handler and then resets to 0, so the field must be set before sending.
 */
package com.pelvivio.aps.onsite.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.autocheckin.AutoCheckIn;
import com.pelvivio.aps.onsite.data.PriceInformation;
import com.pelvivio.aps.onsite.data.RootEvent;
import com.pelvivio.aps.onsite.data.ShoppingCart;
import com.pelvivio.aps.onsite.http.OnSiteHttpClient;
import com.pelvivio.aps.onsite.service.model.EventModel;

import app.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ServiceOnlineImp {

	protected static final String TAG = "ServiceOnlineImp";

	private static final String PARAM_ACTION = "action";
	private static final String PARAM_EVENT_ID = "event_id";
	private static final String PARAM_AID = "aid";
	private static final String PARAM_LOCALE = "locale";
	private static final String PARAM_USER = "u";

	private LocalDataManager localDataManager;
	private ServiceDataImp serviceData;

	/**
	 * Handlers and executors that may still be running. Finished ones are pruned lazily on the
	 * next send or stop, so stop calls reach only entries that are still live.
	 */
	private List<ServiceRequestHandler> requestHandlers;
	private List<ServiceOnlineTasksExecutor> requestExecutors;

	private Context context;

	protected OnSiteHttpClient httpClient;

	/**
	 * Handoff slot for the request code between a public method and sendServerRequest. It is reset
	 * to 0 after each send.
	 */
	int requestCode;

	/**
	 * Owns one worker thread and its listener. Handler binds to the Looper of the thread that
	 * creates it, so handleMessage, and with it every listener callback, runs on that thread
	 * rather than on the worker.
	 */
	private static class ServiceRequestHandler extends Handler {
		protected Thread thread;
		ServiceOnlineRequestRunnable worker;
		String action;
		int requestCode;
		private final OnSiteServiceRequestListener listener;

		ServiceRequestHandler(OnSiteServiceRequestListener listener, int requestCode) {
			this.listener = listener;
			this.requestCode = requestCode;
		}

		@Override
		public void handleMessage(Message msg) {
			// A null listener still lets the request run; only the callbacks are dropped.
			if (listener == null)
				return;

			switch (msg.what) {
				case 1:
					Logger.info(getClass(), ServiceOnlineImp.TAG + " talk to server is in progress");
					listener.requestStarted(requestCode);
					break;
				case 2:
					Logger.debug(getClass(),
							ServiceOnlineImp.TAG + " talk to server failed, reason is " + msg.arg1);
					// arg1 carries the failure code produced by the worker, e.g. 4 when there was
					// no body to process.
					listener.requestFailed(msg.arg1, requestCode);
					break;
				case 3:
					// The response body may carry session ids or tokens, so it is not logged
					Logger.info(getClass(),
							ServiceOnlineImp.TAG + " talk to server success");
					listener.requestSucceeded(requestCode);
					break;
				default:
					break;
			}
		}

		boolean isAlive() {
			return (thread != null && thread.isAlive());
		}

		void sendServerRequest(OnSiteHttpClient client, ServiceDataInterface serviceData,
				LocalDataStorageInterface localDataStorageInterface, Map<String, String> params) {
			// Each send builds a fresh handler, so thread is null here and the worker starts.
			// Calling again while a worker is alive only interrupts it and starts nothing new.
			if (thread != null && thread.isAlive()) {
				stopRequest();
			} else {
				// In this overload the action name is read from the map itself, so callers must
				// put it under PARAM_ACTION.
				action = params.get(PARAM_ACTION);
				worker = new ServiceOnlineRequestRunnable(client, this,
						localDataStorageInterface,serviceData, params);

				thread = new Thread(worker);
				thread.start();
			}
		}

		void sendServerRequest(OnSiteHttpClient client, ServiceDataInterface serviceData,
				LocalDataStorageInterface localDataStorageInterface, String action, JSONObject params) {
			// Null params return at once: no thread starts and the listener gets no callback at
			// all.
			if (params == null)
				return;
			if (thread != null && thread.isAlive()) {
				stopRequest();
			} else {
				this.action = action;
				worker = new ServiceOnlineRequestRunnable(client, this,
						localDataStorageInterface, serviceData, action, params);

				thread = new Thread(worker);
				thread.start();
			}
		}

		/**
		 * Stops only when the listener is the same instance. A requestCode of -1 matches any code,
		 * e.g. stopRequest(l, -1) interrupts every live request of l.
		 */
		void stopRequest(OnSiteServiceRequestListener listener, int requestCode) {
			if (this.listener != listener) return;
			if (requestCode == -1 || requestCode == this.requestCode) {
				stopRequest();
			}
		}

		void stopRequest() {
			// Interrupting only sets the thread's interrupt flag. The handler stays in
			// requestHandlers until its thread has died and a prune removes it.
			if (thread != null)
				thread.interrupt();
		}

	}

	/**
	 * Decrementing i after a removal re-checks the element that shifted into slot i. E.g. with
	 * [dead A, live B], A is removed at i=0, i goes to -1 and back to 0, and B is then checked.
	 */
	private void cleanDeadHandlers() {
		for (int i = 0; i < requestHandlers.size(); i++) {
			ServiceRequestHandler handler = requestHandlers.get(i);
			if (!handler.isAlive()) {
				requestHandlers.remove(i);
				i--;
			}
		}
	}

	private void cleanDeadExecutors() {
		for (int i = 0; i < requestExecutors.size(); i++) {
			ServiceOnlineTasksExecutor executor = requestExecutors.get(i);
			if (!executor.isActive()) {
				requestExecutors.remove(i);
				i--;
			}
		}
	}

	ServiceOnlineImp(LocalDataManager localDataMgr, Context context, ServiceDataImp serviceDataInstance) {
		localDataManager = localDataMgr;
		serviceData = serviceDataInstance;
		this.context = context;
		// The client is built once here from the context's settings. It is shared by every handler
		// and task runnable until signOut drops it.
		this.httpClient = OnSiteHttpClient.newInstance(OnSiteHttpClient.buildSettings(context), null);
		requestHandlers = new ArrayList<ServiceRequestHandler>();
		requestExecutors = new ArrayList<ServiceOnlineTasksExecutor>();
	}

	private RootEvent getSelectedRootEvent() {
		return OnSiteApplication.getInstance().getModelManager().getAgencyModel()
				.getSelectedRootEvent();
	}

	private void sendGetEventRegistrationQuestions(OnSiteServiceRequestListener listener,
												   int requestCode) {
		this.requestCode = requestCode;
		Map<String, String> params = new HashMap<String, String>();
		RootEvent rootEvent = getSelectedRootEvent();
		params.put(PARAM_EVENT_ID, String.valueOf(rootEvent.getId()));
		JSONObject jsonParams = new JSONObject(params);

		String action = "getMobileQuestionsForEventV2";
		sendServerRequest(action, jsonParams, listener);
	}

	private void sendServerRequest(Map<String, String> params,
			OnSiteServiceRequestListener listener) {
		cleanDeadHandlers();
		cleanDeadExecutors();

		// The handler captures the pending requestCode before the field is cleared, so a later
		// call that never sets the field sends 0.
		ServiceRequestHandler handler = new ServiceRequestHandler(listener, requestCode);
		requestHandlers.add(handler);
		requestCode = 0;
		handler.sendServerRequest(httpClient, serviceData, localDataManager, params);
	}

	private synchronized void sendServerRequest(String action, JSONObject jsonParams,
			OnSiteServiceRequestListener listener) {
		cleanDeadHandlers();
		cleanDeadExecutors();

		ServiceRequestHandler handler = new ServiceRequestHandler(listener, requestCode);
		requestHandlers.add(handler);
		requestCode = 0;
		handler.sendServerRequest(httpClient, serviceData, localDataManager, action, jsonParams);
	}

	ServiceOnlineTaskRunnable createOnlineTaskRunnable(String action, JSONObject jsonParams) {
        OnSiteHttpClient client = httpClient;
        return new ServiceOnlineTaskRunnable(client, localDataManager, serviceData, action, jsonParams);
	}

	/**
	 * Clears the cached organization, root event and config index. These are the same keys
	 * getAgencyOrganizationsAsync clears before it fetches.
	 */
	public void actionWhenLogin() {
        localDataManager.removeFromAppLocal("org_id");
        localDataManager.removeFromAppLocal("root_event_id");
        localDataManager.removeFromAppLocal("config_index");
	}

	public void getAgencyOrganizationsAsync(OnSiteServiceRequestListener listener, int requestCode) {
		localDataManager.removeFromAppLocal("org_id");
		localDataManager.removeFromAppLocal("root_event_id");
		localDataManager.removeFromAppLocal("config_index");
		this.requestCode = requestCode;
		Map<String, String> params = new HashMap<String, String>();
		JSONObject jsonParams = new JSONObject(params);
		sendServerRequest("getRacedayAgenciesForUsername", jsonParams, listener);
	}

	public void getAgencyEventsAsync(OnSiteServiceRequestListener listener, long organizationId,
			int requestCode) {
		this.requestCode = requestCode;
		Map<String, String> params = new HashMap<String, String>();
		params.put(PARAM_AID, String.valueOf(organizationId));
		JSONObject jsonParams = new JSONObject(params);
		sendServerRequest("getRacedayEventsForAgency2", jsonParams, listener);
	}

	public void getEventConfigsAsync(int requestCode) {
		// Executor requests have no listener. The request code goes to the executor, and
		// stopRequest reaches it through executor.stop(requestCode).
		ServiceOnlineTasksExecutor executor = new ServiceOnlineTasksExecutor(requestCode);
		requestExecutors.add(executor);

		String rootEventId = String.valueOf(getSelectedRootEvent().getId());

		Map<String, String> params = new HashMap<String, String>();
		params.put("rootEventId", rootEventId);
		JSONObject jsonParams = new JSONObject(params);

		ServiceOnlineTaskRunnable taskRunnable = new ServiceOnlineTaskRunnable(httpClient,
				localDataManager, serviceData, "findMobileConfigs", jsonParams);

		executor.addRunnable(taskRunnable);
		executor.start();
	}

	public void getPriceInformationAsync(OnSiteServiceRequestListener listener, int requestCode) {
		this.requestCode = requestCode;
		String action = "priceMobileRegistration";

		// If building the cart params throws, jsonParams stays null. The JSON sendServerRequest
		// path then returns without starting a request or calling the listener.
		JSONObject jsonParams = null;
		try {
			jsonParams = ShoppingCart.getInstance().generateJSONParams(true);
		} catch (JSONException e) {
			Logger.debugFormat(getClass(), TAG + " construct the params meet json exception", e);
		}

		PriceInformation price = ShoppingCart.getInstance().getPriceInformation();
		// A non-empty coupon switches the call to applyCoupon with the same cart params; a null or
		// "" coupon keeps the plain price request.
		if (price != null && price.getCouponToApply() != null
				&& !"".equals(price.getCouponToApply())) {
			action = "applyCoupon";
		}
		sendServerRequest(action, jsonParams, listener);
	}

	public void getRootEventRegistrationAddonsAsync(OnSiteServiceRequestListener listener,
			int requestCode) {
		this.requestCode = requestCode;
		Map<String, String> params = new HashMap<String, String>();
		RootEvent rootEvent = getSelectedRootEvent();
		params.put(PARAM_EVENT_ID, String.valueOf(rootEvent.getId()));
		JSONObject jsonParams = new JSONObject(params);

		String action = "findRegistrationAddOnsV2";
		sendServerRequest(action, jsonParams, listener);
	}

	public void getRootEventRegistrationQuestionsAsync(OnSiteServiceRequestListener listener,
			int requestCode) {
		sendGetEventRegistrationQuestions(listener, requestCode);
	}

	public void getRootEventReportAsync(int requestCode) {
		ServiceOnlineTasksExecutor executor = new ServiceOnlineTasksExecutor(requestCode);
		requestExecutors.add(executor);

		EventModel eventModel = OnSiteApplication.getInstance().getModelManager().getEventModel();

		ServiceOnlineTaskRunnable taskRunnable;
		String action;

		// Steps are queued in this order: primary info only while the currency is still empty,
		// then questions and waivers only if not yet downloaded, then configs and finally the
		// report, which are always queued. E.g. with the currency set and questions downloaded but
		// waivers not, the executor gets waivers, configs, report.
		if ("".equals(eventModel.getRootEventCurrency())) {
			action = "findEventPrimaryInfo";
			Map<String, String> params = new HashMap<String, String>();
			RootEvent rootEvent = getSelectedRootEvent();
			params.put("eventId", String.valueOf(rootEvent.getId()));
			JSONObject jsonParams = new JSONObject(params);
			taskRunnable = new ServiceOnlineTaskRunnable(httpClient, localDataManager, serviceData,
					action, jsonParams);
			executor.addRunnable(taskRunnable);
		}

		if (!eventModel.isQuestionDownloaded()) {
			action = "getMobileQuestionsForEventV2";
			Map<String, String> params = new HashMap<String, String>();
			RootEvent rootEvent = getSelectedRootEvent();
			params.put(PARAM_EVENT_ID, String.valueOf(rootEvent.getId()));
			JSONObject jsonParams = new JSONObject(params);
			taskRunnable = new ServiceOnlineTaskRunnable(httpClient, localDataManager, serviceData,
					action, jsonParams);
			executor.addRunnable(taskRunnable);
		}
		if (!eventModel.isWaiverDownloaded()) {
			action = "findMobileWaiverInfoV2";
			Map<String, String> params = new HashMap<String, String>();
			RootEvent rootEvent = getSelectedRootEvent();
			params.put(PARAM_EVENT_ID, String.valueOf(rootEvent.getId()));
			// The waiver request always asks for the en_US locale.
			params.put(PARAM_LOCALE, "en_US");
			JSONObject jsonParams = new JSONObject(params);
			taskRunnable = new GetEventWaiversTaskRunnable(httpClient, localDataManager, serviceData,
					action, jsonParams);
			executor.addRunnable(taskRunnable);
		}

		action = "findMobileConfigs";
		Map<String, String> params = new HashMap<String, String>();
		RootEvent rootEvent = getSelectedRootEvent();
		params.put("rootEventId", String.valueOf(rootEvent.getId()));
		JSONObject jsonParams = new JSONObject(params);
		taskRunnable = new ServiceOnlineTaskRunnable(httpClient, localDataManager, serviceData,
				action, jsonParams);
		executor.addRunnable(taskRunnable);

		action = "newGetReportForEvent";
		JSONObject jsonParams2 = null;
		try {
			// If the report params fail to build, the report runnable is still queued with null
			// params.
			jsonParams2 = getSelectedRootEvent().getJsonObjectForReport();
		} catch (JSONException e) {
			Logger.debugFormat(getClass(), TAG + " construct the report params meet json exception", e);
		}
		taskRunnable = new GetRootEventReportTaskRunnable(httpClient, localDataManager, serviceData,
				action, jsonParams2);
		executor.addRunnable(taskRunnable);

		executor.start();
	}

	/**
	 * Only the handler list is cleared here. Stopped executors remain in requestExecutors until a
	 * later prune finds them inactive.
	 */
	public void signOut() {
		stopAllRequests();
		requestHandlers.clear();

		httpClient = null;
	}

	/**
	 * Live handlers filter by both listener and code. Executors hold no listener, so they are
	 * passed only the code.
	 */
	public void stopRequest(OnSiteServiceRequestListener listener, int requestCode) {
		for (int i = 0; i < requestHandlers.size(); i++) {
			ServiceRequestHandler handler = requestHandlers.get(i);
			if (!handler.isAlive()) {
				requestHandlers.remove(i);
				i--;
			} else {
				handler.stopRequest(listener, requestCode);
			}
		}

		for (int i = 0; i < requestExecutors.size(); i++) {
			ServiceOnlineTasksExecutor executor = requestExecutors.get(i);
			if (!executor.isActive()) {
				requestExecutors.remove(i);
				i--;
			} else {
				executor.stop(requestCode);
			}
		}
	}

	/**
	 * Unlike stopRequest, this interrupts every live handler and executor without filtering by
	 * listener or code.
	 */
	private void stopAllRequests() {
		for (int i = 0; i < requestHandlers.size(); i++) {
			ServiceRequestHandler handler = requestHandlers.get(i);
			if (!handler.isAlive()) {
				requestHandlers.remove(i);
				i--;
			} else {
				handler.stopRequest();
			}
		}

		for (int i = 0; i < requestExecutors.size(); i++) {
			ServiceOnlineTasksExecutor executor = requestExecutors.get(i);
			if (!executor.isActive()) {
				requestExecutors.remove(i);
				i--;
			} else {
				executor.stop();
			}
		}
	}

	public void submitRegistrationAsync(OnSiteServiceRequestListener listener, int requestCode) {
		this.requestCode = requestCode;
		String action = "submitRegistration";
		ShoppingCart shoppingCart = ShoppingCart.getInstance();
		// A missing or empty cart fails at once with code 3 on the caller's thread, and no request
		// is started.
		if (shoppingCart.getRegistrations() == null
				|| shoppingCart.getRegistrations().size() == 0) {
			listener.requestFailed(3, requestCode);
			return;
		}

		JSONObject jsonParams = null;

		try {
			jsonParams = ShoppingCart.getInstance().generateJSONParams(false);
		} catch (JSONException e) {
			Logger.debugFormat(getClass(), TAG + " construct the params meet json exception", e);
		}
		// The first registration's waiver signature is cached before sending, so it is saved even
		// if the submission later fails.
		AutoCheckIn.CacheStore.saveSignatureFlow(ShoppingCart.getInstance().getRegistrations()
				.get(0).getWaiverSignature());
		sendServerRequest(action, jsonParams, listener);
	}

	public void uploadAllUpdatedRegistrations(int requestCode) {
		Logger.info(getClass(), "uploadAllUpdatedRegistrations " + requestCode);
		ServiceOnlineTasksExecutor executor = new ServiceOnlineTasksExecutor(requestCode);
		requestExecutors.add(executor);

		String action = "updateRegistrationStatus";
		UploadAllRegistrationsTaskRunnable taskRunnable = new UploadAllRegistrationsTaskRunnable(
				httpClient, localDataManager, serviceData, action, null);
		executor.addRunnable(taskRunnable);
		executor.start();
	}

	public void getIsVersionSupported(int requestCode){
		ServiceOnlineTasksExecutor executor = new ServiceOnlineTasksExecutor(requestCode);
		requestExecutors.add(executor);
		Map<String, String> params = new HashMap<>();
		params.put("currentVersion", "5.0.3");
		JSONObject jsonParams = new JSONObject(params);
		ServiceOnlineTaskRunnable task = new ServiceOnlineTaskRunnable(httpClient,localDataManager,serviceData,
				"isVersionSupported",jsonParams);
		executor.addRunnable(task);
		executor.start();
	}

	public void getCreditPaymentPublicKeyTokenAsync(
			OnSiteServiceRequestListener listener, int requestCode) {
		this.requestCode = requestCode;
		Map<String, String> params = new HashMap<String, String>();
		// These two requests use the map form, where the action travels inside the params under
		// PARAM_ACTION rather than as a separate argument.
		params.put(PARAM_ACTION, "getPublicKeyToken");
		sendServerRequest(params, listener);
	}

	public void getSessionIdAsync(OnSiteServiceRequestListener listener,	int requestCode) {
		this.requestCode = requestCode;
		Map<String, String> params = new HashMap<String, String>();
		params.put(PARAM_ACTION, "getSessionId");
		sendServerRequest(params, listener);
	}
}

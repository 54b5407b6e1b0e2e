/*
 * Sends the event waivers request with a body built at send time instead of the JSON passed to the
 * constructor. createHttpPostRequest replaces the inherited jsonObject with the selected root
 * event's ID and the root event language as locale, then calls the base class to build the
 * request.
 */
package com.pelvivio.aps.onsite.service;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.http.OnSiteHttpClient;
import com.pelvivio.aps.onsite.service.model.ModelManager;

import app.log.Logger;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

class GetEventWaiversTaskRunnable extends ServiceOnlineTaskRunnable {


	GetEventWaiversTaskRunnable(OnSiteHttpClient client, LocalDataStorageInterface localDataStorageInterface,
	                            ServiceDataInterface serviceDataInterface, String uri, JSONObject jsonObject) {
		super(client, localDataStorageInterface, serviceDataInterface, uri, jsonObject);
	}

	private JSONObject createRequestJsonObject() {
		HashMap<String, Object> jsonHashMap = new HashMap<>();

		ModelManager mm = OnSiteApplication.getInstance().getModelManager();

		jsonHashMap.put("event_id", mm.getAgencyModel().getSelectedRootEvent().getId());
		String language = mm.getEventModel().getRootEventLanguage();
		// An empty language falls back to en_US, so the locale field is never sent empty.
		if((language.isEmpty())){
			Logger.debug(getClass(), TAG + " The luanguage is empty");
			language = "en_US";
		}
		jsonHashMap.put("locale",language);

		return new JSONObject(jsonHashMap);
	}

	private static final String TAG = GetEventWaiversTaskRunnable.class.getSimpleName();

	@Override
	protected HttpUriRequest createHttpPostRequest() throws IOException {
		// Replaced on every call, so each request carries the currently selected root event.
		jsonObject = createRequestJsonObject();
		return super.createHttpPostRequest();
	}
}

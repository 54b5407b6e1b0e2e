/*
 * Worker that runs one server request for ServiceOnlineImp's handlers and turns the HTTP response
 * into a handler message. Its handleResponse override reads the body into a string and passes it
 * to ServiceDataInterface.processServiceResponse. On result 0 it saves the body for offline replay
 * and sends message 3. Otherwise it sends message 2 with the result code, which the handler hands
 * to requestFailed.
 */
package com.pelvivio.aps.onsite.service;

import android.os.Handler;

import com.pelvivio.aps.onsite.http.OnSiteHttpClient;
import com.pelvivio.aps.onsite.service.address.AddressInternationalizationHelper;

import app.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class ServiceOnlineRequestRunnable extends ServiceOnlineRunnableBase {

	ServiceDataInterface serviceData;

	public ServiceOnlineRequestRunnable(OnSiteHttpClient client, Handler handler,
										LocalDataStorageInterface localDataStorageInterface,
										ServiceDataInterface serviceDataInterface,
										Map<String, String> params) {
		super(client, handler, localDataStorageInterface, params);
		serviceData = serviceDataInterface;
	}

	public ServiceOnlineRequestRunnable(OnSiteHttpClient client, Handler handler,
										LocalDataStorageInterface localDataStorageInterface,
										ServiceDataInterface serviceDataInterface,
										String action, JSONObject jsonParams) {
		super(client, handler, localDataStorageInterface, action, jsonParams);
		serviceData = serviceDataInterface;
	}

	private int handleServiceResponse(String action, String jsonString) {
		int result = -1;
		// Missing serviceData or a null body yields 4 without calling the processor.
		if (serviceData != null && jsonString != null) {
			result = serviceData.processServiceResponse(action, jsonString);
		} else {
			Logger.debug(getClass(),
					TAG + " Invalid response handling as serviceData null or jsonString null");
			return 4;
		}
		return result;
	}

	@Override
	protected void handleResponse(HttpResponse response) throws IOException {
		InputStream instream = null;
		HttpEntity entity = response.getEntity();
		instream = OnSiteHttpClient.getContentStream(response);
		Logger.info(getClass(), TAG + " Start to handle response.");
		String result = null;
		// Without an entity the result stays null, which handleServiceResponse turns into failure
		// code 4.
		if (entity != null) {
			result = OnSiteHttpClient.readString(instream);
		}
		// The response body may carry session ids or tokens, so only its length is logged
		Logger.info(getClass(), TAG + " http response length :" + (result == null ? 0 : result.length()));
		int resultCode = handleServiceResponse(action, result);
		if (resultCode == 0) {
			// Only successful responses are cached, so offline replay never sees a rejected body.
			localDataStorage.saveCommandResultForOffline(action, result);
			obtainMessageAndSend(3, 0, 0, result);
		} else {

			obtainMessageAndSend(2, resultCode, 0, null);
		}
		// This runs after either outcome of the report request, success or failure.
		if(action.equals("newGetReportForEvent")){
			AddressInternationalizationHelper.getUniqueInstance();
		}
		Logger.info(getClass(), TAG + " Success message sent.");
	}

}

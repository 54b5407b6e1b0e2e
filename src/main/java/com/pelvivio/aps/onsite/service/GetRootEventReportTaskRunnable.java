/*
 * Runs the root event report request through the shared online task handling. Once the base class
 * has handled the response, it posts a RootEventReportFromUserEvent on the default EventBus.
 */
package com.pelvivio.aps.onsite.service;

import com.pelvivio.aps.onsite.http.OnSiteHttpClient;
import com.pelvivio.aps.onsite.service.address.AddressInternationalizationHelper;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetRootEventReportTaskRunnable extends ServiceOnlineTaskRunnable {

	GetRootEventReportTaskRunnable(OnSiteHttpClient client,  LocalDataStorageInterface localDataStorageInterface,
								   ServiceDataInterface serviceDataInterface, String uri, JSONObject jsonObject) {
		super(client, localDataStorageInterface, serviceDataInterface, uri, jsonObject);
	}

	@Override
	protected void handleResponse(HttpResponse httpResponse) throws IOException {
		super.handleResponse(httpResponse);
		EventBus.getDefault().post(new RootEventReportFromUserEvent());
		// Called after the event is posted; the returned instance is not kept.
		AddressInternationalizationHelper.getUniqueInstance();
	}

}

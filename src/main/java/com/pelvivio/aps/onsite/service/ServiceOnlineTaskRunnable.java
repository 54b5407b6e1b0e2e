/*
 * Task runnable that, after a 200 response, passes the body text to a ServiceDataInterface for
 * processing and treats a result of 0 as success. On success the raw body is saved through local
 * storage for offline use and then posted as a what 3 event. Any other result is posted as a what
 * 2 event with that code in arg1, so the processor's codes share arg1 with the base class's
 * network failure codes.
 */
package com.pelvivio.aps.onsite.service;

import com.pelvivio.aps.onsite.http.OnSiteHttpClient;

import app.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class ServiceOnlineTaskRunnable extends ServiceOnlineTaskRunnableBase {
    protected static final String TAG = ServiceOnlineTaskRunnable.class.getSimpleName();
    ServiceDataInterface serviceData;

   public ServiceOnlineTaskRunnable(OnSiteHttpClient onSiteHttpClient, LocalDataStorageInterface localDataStorage, ServiceDataInterface serviceData, Map<String, String> paramsMap) {
        super(onSiteHttpClient, localDataStorage, paramsMap);
        this.serviceData = serviceData;
    }

    public ServiceOnlineTaskRunnable(OnSiteHttpClient onSiteHttpClient, LocalDataStorageInterface localDataStorage, ServiceDataInterface serviceData, String action, JSONObject jsonObject) {
        super(onSiteHttpClient, localDataStorage, action, jsonObject);
        this.serviceData = serviceData;
    }

    /**
     * Returns 4 when there is no processor or no body, for example when the response had no
     * entity; otherwise it returns whatever processServiceResponse gives.
     */
    private int handleServiceResponse(String action, String jsonString) {
        if (serviceData == null || jsonString == null) {
            Logger.debug(getClass(), TAG + " Invalid response handling as serviceData null or jsonString null");
            return 4;
        }

        return serviceData.processServiceResponse(action, jsonString);
    }

    @Override
    protected void handleResponse(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        InputStream inputStream = OnSiteHttpClient.getResponseStream(response);
        Logger.info(getClass(), TAG + " Start to handle response.");

        String responseEntityStr = null;
        if (entity != null) {
            responseEntityStr = OnSiteHttpClient.readResponseText(inputStream);
        }

        Logger.info(getClass(), TAG + " http response :" + responseEntityStr);
        int errorCode = handleServiceResponse(action, responseEntityStr);
        // The body is stored before the success event is posted, so a subscriber reacting to that
        // event can already find the saved result.
        if (errorCode == 0) {
            localDataStorage.saveCommandResultForOffline(action, responseEntityStr);
            sentTaskResult(3, 0, 0, responseEntityStr);
        } else {
            sentTaskResult(2, errorCode, 0, null);
        }

        // This line is logged on the error path too.
        Logger.info(getClass(), TAG + " Success message sent: " + action);
    }
}

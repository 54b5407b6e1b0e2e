/*
 * Fetches the inventory for a root event and delivers it on the Android main thread to a callback
 * held only weakly, so a callback that has been garbage collected simply receives nothing. Empty
 * or failed responses and stream errors all map to the callback's onError.
 */
package com.pelvivio.aps.onsite.datacenter.impl;

import com.pelvivio.aps.onsite.datacenter.EventApi;
import com.pelvivio.aps.onsite.datacenter.data.EventReport;
import com.pelvivio.aps.onsite.datacenter.service.EventService;
import com.pelvivio.aps.onsite.datacenter.service.pojo.EventInfoIndex;
import com.pelvivio.aps.onsite.datacenter.service.request.InventoryRequest;
import com.pelvivio.aps.onsite.datacenter.service.response.InventoryResult;
import com.pelvivio.aps.onsite.datacenter.service.response.StandardResponse;

import app.log.Logger;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.lang.ref.WeakReference;
import java.util.List;

import onsite.module.retrofit.RestClient;

public class EventApiImpl implements EventApi {

    /**
     * Shared by all requests of this instance; each loadInventory call replaces it, so a response
     * still in flight from an earlier call goes to the latest callback.
     */
    private WeakReference<InventoryCallback> mCallbackRef;

    @Override
    public void loadInventory(String rootId, String sessionToken, InventoryCallback callback) {
        InventoryRequest request = new InventoryRequest();
        request.setRootEventId(rootId);
        mCallbackRef = new WeakReference<>(callback);

        // The service is built without a token; the session token is passed with the request
        // instead.
        EventService service = RestClient.createPrimaryService(EventService.class, null);
        service.getInventory(request, sessionToken).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<StandardResponse<InventoryResult>>() {
            @Override
            public void onSubscribe(Disposable disposable){

            }

            @Override
            public void onNext(StandardResponse<InventoryResult> inventoryResponse) {
                InventoryCallback inventoryCallback = mCallbackRef.get();
                if(inventoryCallback == null) {
                    Logger.debug(this.getClass(), "LoadInventory with Null inventoryCallback.");
                    return;
                }

                // A missing response, a failed status, no results or an empty list all count as
                // errors, so onInventory only ever gets a non-empty list.
                if (inventoryResponse == null || !inventoryResponse.isSuccess() || inventoryResponse.getResults()==null || inventoryResponse.getResults().getResultData() == null  || inventoryResponse.getResults().getResultData().isEmpty()) {
                    inventoryCallback.onError();
                } else {
                    inventoryCallback.onInventory(inventoryResponse.getResults().getResultData());
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // Network and parsing failures are logged here before the callback hears of them,
                // since onError passes on no details.
                Logger.error(this.getClass(), throwable, "LoadInventoryException");
                InventoryCallback inventoryCallback = mCallbackRef.get();
                if(inventoryCallback == null) {
                    Logger.debug(this.getClass(), "LoadInventoryException with Null inventoryCallback.");
                    return;
                }
                inventoryCallback.onError();
            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    public void syncEventReport(List<EventInfoIndex> events) {
    }

    @Override
    public void loadEventReport(Observer<List<EventReport>> represent) {

    }

    @Override
    public void syncRegistrationsForOffline(String token, int inventoryId, String agencyId, boolean isEventReady) {

    }
}

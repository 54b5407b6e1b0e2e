/*
 * Asks the server whether a newer app version is available and passes on the VersionUpgrade
 * result.
 */
package com.pelvivio.aps.onsite.datacenter.impl;

import com.pelvivio.aps.onsite.datacenter.CommonApi;
import com.pelvivio.aps.onsite.datacenter.data.VersionUpgrade;
import com.pelvivio.aps.onsite.datacenter.service.CommonService;
import com.pelvivio.aps.onsite.datacenter.service.response.VersionUpgradeResult;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.HashMap;

import onsite.module.retrofit.RestClient;

public class CommonApiImpl extends BaseApiImpl implements CommonApi {

    /**
     * An unsuccessful upgrade result ends the stream with a plain RuntimeException instead of a
     * value.
     */
    private Observable<VersionUpgrade> flatVersionUpgradeResult(VersionUpgradeResult result) {
        return Observable.create(subscriber -> {
            if(result.getResultData().isSuccess()) {
                subscriber.onNext(result.getResultData());
            }else{
                subscriber.onError(new RuntimeException());
            }
            subscriber.onComplete();
        });
    }

    @Override
    public Observable<VersionUpgrade> checkVersionUpgrade(final HashMap<String, Object> param) {
        // The service is built without a token; the returned Observable has no schedulers set, so
        // the caller chooses the threads and the request starts only on subscription.
        CommonService commonService = RestClient.createPrimaryService(CommonService.class, null);
        return commonService.checkVersionUpgrade(param).flatMap(this::flatVersionUpgradeResult);
    }
}

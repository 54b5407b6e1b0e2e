/*
 * Helpers that subclasses pass to flatMap to turn a service response into the value callers want;
 * each emits one item and completes, except flatResult, which errors on failure.
 */
package com.pelvivio.aps.onsite.datacenter.impl;

import com.pelvivio.aps.onsite.datacenter.service.response.BaseResult;
import com.pelvivio.aps.onsite.datacenter.service.response.StandardResponse;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import onsite.module.retrofit.error.AuthException;

public abstract class BaseApiImpl {
    protected <T> Observable<T> flatBaseResult(final BaseResult<T> result) {
        return Observable.create(subscriber -> {
            subscriber.onNext(result.getResultData());
            subscriber.onComplete();
        });
    }

    /**
     * Any unsuccessful response or missing results becomes AuthException, whatever the server's
     * actual reason.
     */
    protected <T> Observable<T> flatResult(final StandardResponse<? extends BaseResult<T>> result) {
        return Observable.create(subscriber -> {
            if(result.isSuccess() && result.getResults() != null) {
                subscriber.onNext(result.getResults().getResultData());
                subscriber.onComplete();
            }else{
                subscriber.onError(new AuthException());
            }
        });
    }

    /**
     * Never errors: failure is reported as false, so callers must check the emitted value.
     */
    protected Observable<Boolean> flatStandardResponse(StandardResponse result) {
        return Observable.create(e -> {
            if (result.isSuccess()) {
                e.onNext(true);
            } else {
                e.onNext(false);
            }
            e.onComplete();
        });
    }
}

package com.pelvivio.aps.onsite.datacenter.impl;

import com.pelvivio.aps.onsite.datacenter.service.response.BaseResult;
import com.pelvivio.aps.onsite.datacenter.service.response.StandardResponse;

import g.a.n_2;
import g.a.p;

import onsite.module.retrofit.error.AuthException;

public abstract class BaseApiImpl {
    /**
     * Emits the result data unchecked and completes.
     */
    protected <T> n_2<T> flatBaseResult(final BaseResult<T> result) {
        return n_2.create(subscriber -> {
            subscriber.onNext(result.getResultData());
            subscriber.onComplete();
        });
    }

    /**
     * An unsuccessful response or missing results becomes an AuthException, and no value is
     * emitted.
     */
    protected <T> n_2<T> flatResult(final StandardResponse<? extends BaseResult<T>> result) {
        return n_2.create(subscriber -> {
            if(result.isSuccess() && result.getResults() != null) {
                subscriber.onNext(result.getResults().getResultData());
                subscriber.onComplete();
            }else{
                subscriber.onError(new AuthException());
            }
        });
    }

    /**
     * Maps the response's success flag to true or false; never emits an error.
     */
    protected n_2<Boolean> flatStandardResponse(StandardResponse result) {
        return n_2.create(e -> {
            if (result.isSuccess()) {
                e.onNext(true);
            } else {
                e.onNext(false);
            }
            e.onComplete();
        });
    }
}

/*
 * Base for the bus events: an event carries an optional ApiError, and isSuccess is true exactly
 * when none was given, so subscribers check it before reading any results.
 */
package com.pelvivio.aps.onsite.datacenter.events;

import onsite.module.retrofit.error.ApiError;

public abstract class DataCenterBaseEvent<T> {

    private ApiError dataException = null;

    /**
     * Defaults the {@link #dataException} to null.
     */
    protected DataCenterBaseEvent() {
    }

    protected DataCenterBaseEvent(ApiError apiError) {
        this.dataException = apiError;
    }

    public ApiError getDataException() {
        return dataException;
    }

    public boolean isSuccess() {
        return this.dataException == null;
    }

}

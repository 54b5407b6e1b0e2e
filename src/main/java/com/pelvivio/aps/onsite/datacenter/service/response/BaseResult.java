/*
 * Common base whose getResultData turns a decoded result into domain data.
 */
package com.pelvivio.aps.onsite.datacenter.service.response;

public abstract class BaseResult<T> {

    public abstract T getResultData();
}

/*
 * Generic envelope holding a success flag, an error string and a typed results object. T names the
 * BaseResult subclass that Jackson binds results to, and that object's getResultData yields the
 * domain data.
 */
package com.pelvivio.aps.onsite.datacenter.service.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StandardResponse<T extends BaseResult> {

    private boolean success;
    private String errorString;

    private T results;

    public String getErrorString() {
        return errorString;
    }

    public T getResults() {
        return results;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public void setResults(T results) {
        this.results = results;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}

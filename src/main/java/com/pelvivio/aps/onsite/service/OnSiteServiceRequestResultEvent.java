/*
 * Holds a request outcome: result, reason, request code and message, all set by the constructor
 * and read through getters.
 */
package com.pelvivio.aps.onsite.service;

public class OnSiteServiceRequestResultEvent {
    String message;
    int reason;
    int requestCode;
    int result;

    /**
     * Arguments come in the order result, reason, requestCode, message, which differs from the
     * order the fields are declared in.
     */
    public OnSiteServiceRequestResultEvent(int result, int reason, int requestCode, String message) {
        this.result = result;
        this.reason = reason;
        this.requestCode = requestCode;
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public int getReason() {
        return this.reason;
    }

    public int getRequestCode() {
        return this.requestCode;
    }

    public int getResult() {
        return this.result;
    }
}

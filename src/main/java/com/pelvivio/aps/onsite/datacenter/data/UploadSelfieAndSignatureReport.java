/*
 * Records the outcome of an upload as a success flag and a map of errors. The getter returns that
 * same map reference, not a copy.
 */
package com.pelvivio.aps.onsite.datacenter.data;

import java.util.HashMap;

public class UploadSelfieAndSignatureReport {
    boolean success;
    HashMap<String, String> errors;

    public UploadSelfieAndSignatureReport(boolean success, HashMap<String, String> errors) {
        this.success = success;
        this.errors = errors;
    }

    public HashMap<String, String> getFailedHeadShootsAndFingerPrints() {
        return errors;
    }

    public boolean isSuccess() {
        return success;
    }

}

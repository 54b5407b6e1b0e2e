/*
 * Carries the upload reply's success flag and a map of error messages keyed by string, both passed
 * unchanged to a new UploadSelfieAndSignatureReport.
 */
package com.pelvivio.aps.onsite.datacenter.service.response;

import com.pelvivio.aps.onsite.datacenter.data.UploadSelfieAndSignatureReport;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadSelfieAndSignatureResult extends BaseResult<UploadSelfieAndSignatureReport>{
    /**
     * Starting with an empty map means a reply with no errors key still gives a non-null map. An
     * explicit JSON null would replace the map with null.
     */
    UploadSelfieAndSignatureResult() {
        errors = new HashMap<>();
    }
    @JsonProperty("success")
    private boolean success;

    @JsonProperty("errors")
    HashMap<String, String> errors;

    @Override
    public UploadSelfieAndSignatureReport getResultData() {
        return new UploadSelfieAndSignatureReport(success, errors);
    }
}

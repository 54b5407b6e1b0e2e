/*
 * Result for replies with no useful payload: unknown JSON fields are ignored, and getResultData
 * always returns a new EmptyReport.
 */
package com.pelvivio.aps.onsite.datacenter.service.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EmptyResult extends BaseResult<EmptyReport> {
    @Override
    public EmptyReport getResultData() {
        return new EmptyReport();
    }
}

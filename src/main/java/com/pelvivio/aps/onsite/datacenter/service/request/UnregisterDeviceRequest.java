/*
 * Body for NotificationService.unregisterDevice. The token is sent as "registrationId". appName
 * defaults to "EnduranceOnSite", the same value NotificationService.APP_INFO puts in the register
 * query, unless setAppName changes it.
 */
package com.pelvivio.aps.onsite.datacenter.service.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UnregisterDeviceRequest {

    @JsonProperty("registrationId")
    private String token;
    @JsonProperty("appName")
    private String appName = "EnduranceOnSite";

    /**
     * Only the token is set here; appName keeps its field default.
     */
    public UnregisterDeviceRequest(String token) {
        this.token = token;
    }

    public String getAppName() {
        return appName;
    }

    public String getToken() {
        return token;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setToken(String token) {
        this.token = token;
    }


}

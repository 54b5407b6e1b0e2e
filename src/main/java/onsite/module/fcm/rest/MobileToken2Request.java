/*
 * Request body pairing an id and a token with fixed appName and apiVersion values; Jackson writes
 * configId under ausId and token under registrationId through the MobileService constants.
 */
package onsite.module.fcm.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MobileToken2Request {

    /**
     * Same literals as MobileService.APP_NAME and API_VERSION, held as separate strings.
     */
    private String appName = "OnSiteNotificationMessageVersion";
    private String apiVersion = "200";

    @JsonProperty(MobileService.AGENCY_ID)
    private Long configId;

    @JsonProperty(MobileService.TOKEN)
    private String token;

    public MobileToken2Request(Long configId, String token) {
        this.configId = configId;
        this.token = token;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getAppName() {
        return appName;
    }

    public Long getConfigId() {
        return configId;
    }

    public String getToken() {
        return token;
    }

}

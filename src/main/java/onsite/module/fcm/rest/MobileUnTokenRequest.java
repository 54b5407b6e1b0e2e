/*
 * Body of the unregisterToken POST: the app name given to unregister, plus the token, which
 * Jackson names registrationId through MobileService.TOKEN.
 */
package onsite.module.fcm.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MobileUnTokenRequest {

    private String appName;

    @JsonProperty(MobileService.TOKEN)
    private String token;

    /**
     * Arguments come token first, then app name, the reverse of the field order.
     */
    public MobileUnTokenRequest(String token, String appName) {
        this.appName = appName;
        this.token = token;
    }

    public String getAppName() {
        return appName;
    }

    public String getToken() {
        return token;
    }

}

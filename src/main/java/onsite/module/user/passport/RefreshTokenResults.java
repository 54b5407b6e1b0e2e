/*
 * Jackson model of a token-refresh answer. The JSON names match the session's keys, so one object
 * can be read from the server and also written into the session. Each private field is bound to
 * its snake_case key through @JsonProperty, while the accessors keep camelCase names. Unknown keys
 * in the answer are skipped.
 */
package onsite.module.user.passport;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer of the token refresh (/oauth2/token). The property names are the session's JSON keys,
 * because the result is written back into the session; absent values stay out of it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RefreshTokenResults {

    /**
     * The tokens, as the OAuth token endpoint returns them. token_type holds the scheme name the
     * server gives.
     */
    @JsonProperty("access_token")
    private String accessToken;

    @JsonProperty("token_type")
    private String tokenType;

    @JsonProperty("refresh_token")
    private String refreshToken;

    @JsonProperty("application_id")
    private String applicationId;

    /**
     * The active_* values are kept exactly as sent. active_expired_datetime stays a String and no
     * date parsing happens here.
     */
    @JsonProperty("active_eid")
    private String activeEid;

    @JsonProperty("active_username")
    private String activeUsername;

    @JsonProperty("active_expired_datetime")
    private String activeExpiredDatetime;

    /**
     * Jackson pairs each accessor with its field by the shared camelCase name, and that is how the
     * accessor gets the field's snake_case key. Renaming an accessor without its field would add a
     * second, camelCase property.
     */
    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getActiveEid() {
        return activeEid;
    }

    public void setActiveEid(String activeEid) {
        this.activeEid = activeEid;
    }

    public String getActiveUsername() {
        return activeUsername;
    }

    public void setActiveUsername(String activeUsername) {
        this.activeUsername = activeUsername;
    }

    public String getActiveExpiredDatetime() {
        return activeExpiredDatetime;
    }

    public void setActiveExpiredDatetime(String activeExpiredDatetime) {
        this.activeExpiredDatetime = activeExpiredDatetime;
    }
}

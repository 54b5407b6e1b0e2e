/*
 * Request body for registerConfigId; Jackson writes the id as profile_id, and TokenRemoteRegistry
 * fills it with the config id.
 */
package onsite.module.fcm.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MobileTokenRequest {

    @JsonProperty("profile_id")
    private Long profileId;

    public MobileTokenRequest(Long profileId) {
        this.profileId = profileId;
    }

    public Long getProfileId() {
        return profileId;
    }

}

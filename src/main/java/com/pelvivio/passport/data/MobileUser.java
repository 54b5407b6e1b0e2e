/*
 * Holds the mobile server's user fields as a plain bean that Jackson fills through its setters.
 * Any JSON properties other than these four are ignored. The id is a Long, so a missing value
 * stays null instead of becoming 0.
 */
package com.pelvivio.passport.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The signed-in user as the mobile server describes it ("mobileUser" of getLoggedInUser). Stored
 * with the session as JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MobileUser {

    private Long userId;
    private String firstName;
    private String lastName;
    private String enterprisePersonUuid;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEnterprisePersonUuid() {
        return enterprisePersonUuid;
    }

    public void setEnterprisePersonUuid(String enterprisePersonUuid) {
        this.enterprisePersonUuid = enterprisePersonUuid;
    }
}

/*
 * Maps the registration reply into a NotificationRegistration. The reply's registerAndroid object
 * carries status and registrationDate strings, and Jackson fills RegisterAndroidInternal from it.
 * getResultData copies both strings across unchanged, so the date stays as the server's text and
 * is not parsed.
 */
package com.pelvivio.aps.onsite.datacenter.service.response;

import com.pelvivio.aps.onsite.datacenter.data.NotificationRegistration;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationRegistrationResult extends BaseResult<NotificationRegistration> {

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class RegisterAndroidInternal {

        @JsonProperty("status")
        String status;
        @JsonProperty("registrationDate")
        String registrationDate;

        public String getRegistrationDate() {
            return registrationDate;
        }

        public String getStatus() {
            return status;
        }

        public void setRegistrationDate(String registrationDate) {
            this.registrationDate = registrationDate;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
    /**
     * Bound to the JSON key registerAndroid. getResultData reads this field directly, so it must
     * be set before that call.
     */
    @JsonProperty("registerAndroid")
    RegisterAndroidInternal registerAndroidInternal;

    public RegisterAndroidInternal getRegisterAndroidInternal() {
        return registerAndroidInternal;
    }

    public void setRegisterAndroidInternal(RegisterAndroidInternal registerAndroidInternal) {
        this.registerAndroidInternal = registerAndroidInternal;
    }

    @Override
    public NotificationRegistration getResultData() {
        NotificationRegistration registration = new NotificationRegistration();
        registration.setStatus(registerAndroidInternal.getStatus());
        registration.setRegistrationDate(registerAndroidInternal.getRegistrationDate());

        return registration;
    }
}

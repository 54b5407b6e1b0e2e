package com.pelvivio.aps.onsite.datacenter.data;

/**
 * A device's push registration as the server reports it; status "active" means registered.
 */
public class NotificationRegistration {

    private String status;
    private String registrationDate;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(String registrationDate) {
        this.registrationDate = registrationDate;
    }
}

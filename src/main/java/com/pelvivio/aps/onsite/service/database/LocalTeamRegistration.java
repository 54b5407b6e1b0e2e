/*
 * A plain holder for a team's name together with its captain's name and registration id.
 */
package com.pelvivio.aps.onsite.service.database;

/**
 * Fields are package-private, so code in this package can set them directly without the setters;
 * nothing is validated.
 */
public class LocalTeamRegistration {

    String teamCaptainName;
    String teamCaptainRegistrationId;
    String teamName;

    public String getTeamCaptainName() {
        return teamCaptainName;
    }

    public String getTeamCaptainRegistrationId() {
        return teamCaptainRegistrationId;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamCaptainName(String teamCaptainName) {
        this.teamCaptainName = teamCaptainName;
    }

    public void setTeamCaptainRegistrationId(String teamCaptainRegistrationId) {
        this.teamCaptainRegistrationId = teamCaptainRegistrationId;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }
}

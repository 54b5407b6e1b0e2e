/*
 * A display row for a team in check-in search results. The team name is the first line and the
 * captain label is the second; the status is empty and the colour is 0.
 */
package com.pelvivio.aps.onsite.data.checkinSearchDisplay;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.ActiveJSON;

public class TeamRegistrationDisplay implements RegistrationDisplayObject
{
    private String teamCaptainName;

    private String teamCaptainRegistrationId;

    private String teamName;

    @Override
    public int getColor()
    {
        return 0;
    }

    @Override
    public String getLine1()
    {
        return ActiveJSON.nullSafeGet(teamName);
    }

    @Override
    public String getLine2()
    {
        return ActiveJSON.nullSafeGet(teamCaptainName);
    }

    @Override
    public String getStatus()
    {
        return "";
    }

    @Override
    public int getType()
    {
        return DISPLAY_TYPE_TEAM_REGISTRATION;
    }

    /**
     * Returns the stored text, which already includes the localized prefix added by the setter.
     */
    public String getTeamCaptainName()
    {
        return teamCaptainName;
    }

    public String getTeamCaptainRegistrationId()
    {
        return teamCaptainRegistrationId;
    }

    public String getTeamName()
    {
        return teamName;
    }

    public void setTeamCaptainName(String teamCaptainName)
    {
        // The label is built here, when the value is set: the localized team-captain prefix, then
        // a space, then the name. A null name is added as the text "null".
        this.teamCaptainName = OnSiteApplication.getInstance().getResources().getString(R.string.check_in_detail_team_captain) + " " + teamCaptainName;
    }

    public void setTeamCaptainRegistrationId(String teamCaptainRegistrationId)
    {
        this.teamCaptainRegistrationId = teamCaptainRegistrationId;
    }

    public void setTeamName(String teamName)
    {
        this.teamName = teamName;
    }
}

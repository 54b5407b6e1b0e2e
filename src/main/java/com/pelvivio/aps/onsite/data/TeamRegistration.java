/*
 * Holds the team data of a registration: team id, team name, captain name and the captain's
 * registration id. It is filled from JSON keys through setValue, and the string getters pass their
 * values through nullSafeGet.
 */
package com.pelvivio.aps.onsite.data;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamRegistration extends ActiveJSON
{
    private static final long serialVersionUID = 1L;
    private static final String TAG = TeamRegistration.class.getSimpleName();

    private String captainName;
    private String captainRegistrationId;
    private long teamId;
    private String teamName;

    public TeamRegistration()
    {
        super();
    }

    public TeamRegistration(JSONObject string) throws JSONException
    {
        super(string);
    }

    public String getCaptainName()
    {
        return nullSafeGet(captainName);
    }

    public String getCaptainRegistrationId()
    {
        return nullSafeGet(captainRegistrationId);
    }

    public long getTeamId()
    {
        return teamId;
    }

    public String getTeamName()
    {
        return nullSafeGet(teamName);
    }

    public void setCaptainName(String captainName)
    {
        this.captainName = captainName;
    }

    public void setCaptainRegistrationId(String captainRegistrationId)
    {
        this.captainRegistrationId = captainRegistrationId;
    }

    @Override
    protected void setValue(String key, JSONObject object) throws JSONException
    {
        // teamId is read through nullSafeGetId; the three string keys use getString directly.
        if (key.equals("teamId"))
        {
            this.teamId = nullSafeGetId(key, object);
        }
        else if (key.equals("teamName"))
        {
            this.teamName = object.getString(key);
        }
        else if (key.equals("teamCaptain"))
        {
            // The JSON key "teamCaptain" fills captainName.
            this.captainName = object.getString(key);
        }
        else if (key.equals("captainRegistrationId"))
        {
            this.captainRegistrationId = object.getString(key);
        }
    }

}

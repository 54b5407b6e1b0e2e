/*
 * A display row for a single registration in check-in search results. The first line is the
 * formatted full name and the second is the email address, followed by the team name if there is
 * one. The colour and status text both come from RegistrationStatusHelper, using the checked-in
 * flag and the raw status. Each name part uses its own field when it is non-empty; otherwise it is
 * parsed out of participantName.
 */
package com.pelvivio.aps.onsite.data.checkinSearchDisplay;

import com.pelvivio.aps.onsite.data.ActiveJSON;
import com.pelvivio.aps.onsite.util.RegistrationNameParser;

public class RegistrationDisplay implements RegistrationDisplayObject
{
    private boolean checkedIn;
    private String emailAddress;
    private String firstName;
    private String id;
    private String lastName;
    private String middleName;
    private String participantName;
    private String registrationStatus;

    private String teamName;

    /**
     * With a last name it gives "Last, First" or "Last, First, Middle"; without one, only the
     * first name. For example, last "Smith", first "Ann", no middle gives "Smith, Ann".
     */
    private String getRegistrationFullName()
    {
        StringBuilder fullNameStringBuilder = new StringBuilder();
        if (!"".equals(getLastName()))
        {
            if (!"".equals(getMiddleName()))
            {
                fullNameStringBuilder.append(getLastName()).append(", ").append(getFirstName()).append(", ").append(getMiddleName());
            }
            else
            {
                fullNameStringBuilder.append(getLastName()).append(", ").append(getFirstName());
            }
        }
        else
        {
            fullNameStringBuilder.append(getFirstName());
        }
        return fullNameStringBuilder.toString();
    }

    private String getRegistrationStatus()
    {
        return ActiveJSON.nullSafeGet(registrationStatus);
    }

    private boolean isCheckedIn()
    {
        return checkedIn;
    }

    @Override
    public int getColor()
    {
        // Being checked in overrides the registration status when choosing the colour.
        return new RegistrationStatusHelper().createRegistartionStatusByCheckinAndStatus(isCheckedIn(), getRegistrationStatus()).getBackgroundColor();
    }

    public String getEmailAddress()
    {
        // Stores the normalised value back into the field.
        emailAddress = ActiveJSON.nullSafeGet(emailAddress);
        return emailAddress;
    }

    public String getFirstName()
    {
        if ("".equals(ActiveJSON.nullSafeGet(firstName)))
        {
            // Group 1 of the participant name is the first name.
            return new RegistrationNameParser().getNamePartFromParticipantName(1, participantName);
        }
        else
        {
            return ActiveJSON.nullSafeGet(firstName);
        }
    }

    public String getId()
    {
        return id;
    }

    public String getLastName()
    {
        if ("".equals(ActiveJSON.nullSafeGet(lastName)))
        {
            // Group 3 of the participant name is the last name.
            return new RegistrationNameParser().getNamePartFromParticipantName(3, participantName);
        }
        else
        {
            return ActiveJSON.nullSafeGet(lastName);
        }
    }

    @Override
    public String getLine1()
    {
        return getRegistrationFullName();
    }

    @Override
    public String getLine2()
    {
        StringBuilder line2String = new StringBuilder();

        line2String.append(getEmailAddress());

        // Team names that are empty or the literal text "null" are skipped, so no extra line is
        // added for them.
        if (this.getTeamName() != null && !"".equals(this.getTeamName()) && !"null".equals(this.getTeamName()))
        {
            line2String.append("\n");
            line2String.append(this.getTeamName());
        }

        return line2String.toString();
    }

    public String getMiddleName()
    {
        if ("".equals(ActiveJSON.nullSafeGet(middleName)))
        {
            // Group 2 of the participant name is the middle name.
            return new RegistrationNameParser().getNamePartFromParticipantName(2, participantName);
        }
        else
        {
            return ActiveJSON.nullSafeGet(middleName);
        }
    }

    @Override
    public String getStatus()
    {
        // Shares the same status lookup as getColor, so the label and colour always agree.
        return new RegistrationStatusHelper().createRegistartionStatusByCheckinAndStatus(isCheckedIn(), getRegistrationStatus()).getStratusString();
    }

    public String getTeamName()
    {
        return ActiveJSON.nullSafeGet(teamName);
    }

    @Override
    public int getType()
    {
        return DISPLAY_TYPE_REGISTRATION;
    }

    public void setCheckedIn(boolean checkedIn)
    {
        this.checkedIn = checkedIn;
    }

    public void setEmailAddress(String emailAddress)
    {
        this.emailAddress = emailAddress;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public void setMiddleName(String middleName)
    {
        this.middleName = middleName;
    }

    public void setParticipantName(String participantName)
    {
        this.participantName = participantName;
    }

    public void setRegistrationStatus(String registrationStatus)
    {
        this.registrationStatus = registrationStatus;
    }

    public void setTeamName(String teamName)
    {
        this.teamName = teamName;
    }

}

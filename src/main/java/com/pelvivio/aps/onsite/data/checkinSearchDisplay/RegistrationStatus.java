/*
 * Lists the check-in display states, each with a localized status string id, a tip string id and a
 * background colour. An id of 0 means there is no resource, and the getters then return
 * otherStatusString. That text starts empty and is set only through setOtherStatus.
 */
package com.pelvivio.aps.onsite.data.checkinSearchDisplay;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.R;

public enum RegistrationStatus
{
    CHECKEDIN(R.string.check_in_status_checked_in, R.string.check_in_detail_tip_checked_in, registrationColor.checkinColor),
    /**
     * CONFIRMED has both ids at 0, so its status and tip text are otherStatusString, which is
     * empty unless setOtherStatus has been called on it.
     */
    CONFIRMED(0, 0, registrationColor.noColor),
    TRANSFERRED(R.string.check_in_status_transferred, R.string.check_in_detail_tip_transferred, registrationColor.notReadyStatusColor),
    CANCELLED(R.string.check_in_status_canceled, R.string.check_in_detail_tip_canceled, registrationColor.notReadyStatusColor),
    PENDING_PAYMENT(R.string.check_in_status_pending_payment, R.string.check_in_detail_tip_pending_payment, registrationColor.notReadyStatusColor),
    PENDING_LOTTERY(R.string.check_in_status_pending_lottery, R.string.check_in_detail_tip_pending_lottery, registrationColor.notReadyStatusColor),
    NOT_SELECTED(R.string.check_in_status_not_selected, R.string.check_in_detail_tip_not_selected, registrationColor.notReadyStatusColor),

    OTHER_STATUS(0, 0, registrationColor.notReadyStatusColor);

    static String getLocalizationStringById(int stringId)
    {
        // Looks the id up in the application's resources.
        return OnSiteApplication.getAppContext().getResources().getString(stringId);
    }

    private int stratusStringId;
    private int tipStringId;

    private int backgroundColor;

    private String otherStatusString = "";

    RegistrationStatus(int statusString, int tipString, int backgroundColor)
    {
        this.stratusStringId = statusString;
        this.tipStringId = tipString;
        this.backgroundColor = backgroundColor;
    }

    public int getBackgroundColor()
    {
        return backgroundColor;
    }

    public String getStratusString()
    {
        if (stratusStringId != 0)
        {
            return getLocalizationStringById(stratusStringId);
        }
        else
        {
            return otherStatusString;
        }
    }

    public String getTipString()
    {
        if (tipStringId != 0)
        {
            return getLocalizationStringById(tipStringId);
        }
        else
        {
            return otherStatusString;
        }
    }

    /**
     * Enum constants are single shared instances, so this changes OTHER_STATUS everywhere. Its
     * text then reflects the most recent status passed in.
     */
    void setOtherStatus(String status)
    {
        otherStatusString = status;
        backgroundColor = registrationColor.notReadyStatusColor;
    }

}

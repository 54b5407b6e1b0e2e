/*
 * Maps a checked-in flag and a raw status string to a RegistrationStatus value. The string
 * comparisons ignore case.
 */
package com.pelvivio.aps.onsite.data.checkinSearchDisplay;

public class RegistrationStatusHelper
{
    public static String CONFIRMED = "CONFIRMED";
    static String CANCELLED = "CANCELLED";
    static String CANCELED = "CANCELED";
    static String TRANSFERRED = "TRANSFERRED";
    static String PENDING_PAYMENT = "PENDING_PAYMENT";
    static String PENDING_LOTTERY = "PENDING_LOTTERY";
    static String NOT_SELECTED = "NOT_SELECTED";

    public RegistrationStatus createRegistartionStatusByCheckinAndStatus(boolean isCheckedIn, String registrationStatus)
    {
        // Checked-in wins over any status string.
        if (isCheckedIn)
        {
            return RegistrationStatus.CHECKEDIN;
        }
        else if (CONFIRMED.equalsIgnoreCase(registrationStatus))
        {
            return RegistrationStatus.CONFIRMED;
        }
        else if (TRANSFERRED.equalsIgnoreCase(registrationStatus))
        {
            return RegistrationStatus.TRANSFERRED;
        }
        else if (CANCELED.equalsIgnoreCase(registrationStatus) || CANCELLED.equalsIgnoreCase(registrationStatus))
        {
            return RegistrationStatus.CANCELLED;
        }
        else if (PENDING_PAYMENT.equalsIgnoreCase(registrationStatus))
        {
            return RegistrationStatus.PENDING_PAYMENT;
        }
        else if (PENDING_LOTTERY.equalsIgnoreCase(registrationStatus))
        {
            return RegistrationStatus.PENDING_LOTTERY;
        }
        else if (NOT_SELECTED.equalsIgnoreCase(registrationStatus))
        {
            return RegistrationStatus.NOT_SELECTED;
        }
        else
        {
            // An unmatched status, including null, is kept as the display text of the shared
            // OTHER_STATUS constant; with null, that text becomes null.
            RegistrationStatus stratus = RegistrationStatus.OTHER_STATUS;
            stratus.setOtherStatus(registrationStatus);
            return stratus;
        }

    }

}

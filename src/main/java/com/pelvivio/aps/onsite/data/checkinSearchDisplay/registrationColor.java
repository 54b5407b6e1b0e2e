/*
 * Opaque ARGB colour values used as the background colours of the check-in status rows.
 */
package com.pelvivio.aps.onsite.data.checkinSearchDisplay;

interface registrationColor
{
    public int noColor = 0xFFFFFFFF; // white
    public int checkinColor = 0xFF35C781; // green
    public int notReadyStatusColor = 0xFFA0ACB7; // gray
}

package com.pelvivio.aps.onsite.data.checkinSearchDisplay;

import java.io.Serializable;

/**
 * Common view of a check-in search row. getType returns one of these constants, which must stay
 * distinct.
 */
public interface RegistrationDisplayObject extends Serializable
{
    public static final int DISPLAY_TYPE_REGISTRATION = 0;
    public static final int DISPLAY_TYPE_TEAM_REGISTRATION = 1;
    public static final int DISPLAY_TYPE_PACKAGE_GROUP = 2;

    /**
     * @return the color
     */
    public int getColor();

    /**
     * @return the line1
     */
    public String getLine1();

    /**
     * @return the line2
     */
    public String getLine2();

    /**
     * @return the status
     */
    public String getStatus();

    /**
     * @return the type
     */
    public int getType();

}

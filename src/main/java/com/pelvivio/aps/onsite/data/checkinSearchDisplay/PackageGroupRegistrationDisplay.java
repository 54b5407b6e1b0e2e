/*
 * A display row for a package group in check-in search results; only the first line carries the
 * group name, and the other text fields are empty.
 */
package com.pelvivio.aps.onsite.data.checkinSearchDisplay;

import com.pelvivio.aps.onsite.data.ActiveJSON;

public class PackageGroupRegistrationDisplay implements RegistrationDisplayObject
{

    private String packageGroupName;
    
    @Override
    public int getColor()
    {
        // Returns 0 rather than one of the registrationColor values.
        return 0;
    }

    @Override
    public String getLine1()
    {
        return ActiveJSON.nullSafeGet(packageGroupName);
    }

    @Override
    public String getLine2()
    {
        return "";
    }

    @Override
    public String getStatus()
    {
        return "";
    }

    @Override
    public int getType()
    {
        return DISPLAY_TYPE_PACKAGE_GROUP;
    }
    public String getPackageGroupName()
    {
        return packageGroupName;
    }
    
    public void setPackageGroupName(String packageGroupName)
    {
        this.packageGroupName = packageGroupName;
    }

}

package com.pelvivio.aps.onsite.service.database;

/**
 * This class is to store package group name
 */
public class LocalPackageGroup
{
   /**
    * This field is package-private, so other classes in this package can set it without the
    * setter.
    */
   String packageGroupName;

   public String getPackageGroupName()
   {
      return packageGroupName;
   }

   public void setPackageGroupName(String packageGroupName)
   {
      this.packageGroupName = packageGroupName;
   }
}

/*
 * Defines string names for a database prefix, three tables and their columns, plus one int count.
 * All are static final literals, so the compiler copies their values into the classes that use
 * them, and changing a value means recompiling those classes.
 */
package com.pelvivio.aps.onsite.service.database;

/**
 * Database, table and column name constants for local registrations
 */
public class LocalRegistrationDatabaseConsts
{
   public static final int SEARCH_FILTER_FIELD_COUNT = 8;

   //
   // Database Names
   //
   public static final String DATABASE_NAME_PREFIX = "OnSiteLocalRegistrations_For_";
   public static final String TABLE_NAME_REGISTRATIONS = "REGISTRATIONS";
   public static final String TABLE_NAME_LOCAL_UPDATED = "REGISTRATIONS_LOCAL_UPDATED";
   public static final String TABLE_SIGNED_WAIVERS = "REGISTRATIONS_SIGNED_WAIVERS";

   //
   // Common Column
   //
   public static final String COLUMN_NAME_REGISTRATION_ID = "registrationId";
   /**
    * The constant name says JSON, but the column is named just "registration".
    */
   public static final String COLUMN_NAME_REGISTRATION_JSON = "registration";
   public static final String COLUMN_NAME_DOWNLOAD_TIMESTAMP = "downloadTime";
   public static final String COLUMN_NAME_WAVE = "wave";

   //
   // Checkin data specific columns
   //
   public static final String COLUMN_NAME_IS_CHECKED_IN = "isCheckedIn";
   /**
    * Values such as checkinUpdated, bibNumberTimeStamp and aweConfirmed match field names in
    * LocalCheckInUpdatedRegInfo.
    */
   public static final String COLUMN_NAME_CHECK_IN_UPDATED = "checkinUpdated";
   public static final String COLUMN_NAME_CHECK_IN_NEW_STATUS = "checkinNewStatus";
   public static final String COLUMN_NAME_CHECK_IN_DEVICE = "checkinDevice";
   public static final String COLUMN_NAME_CHECK_IN_TIME_STAMP = "checkinTimeStamp";
   public static final String COLUMN_NAME_BIB_NUMBER_UPDATED = "bibNumberUpdated";
   public static final String COLUMN_NAME_CHECK_IN_EMAIL = "checkinEmail";
   public static final String COLUMN_NAME_BIB_NUMBER = "bibNumber";
   public static final String COLUMN_NAME_BIB_NUMBER_TIME_STAMP = "bibNumberTimeStamp";
   /**
    * The constant name is singular, but its value is the plural "waiversUpdated", which matches
    * the field name.
    */
   public static final String COLUMN_NAME_WAIVER_UPDATED = "waiversUpdated";
   public static final String COLUMN_NAME_WAIVER_SIGNED = "waiverSigned";
   public static final String COLUMN_NAME_WAIVER_UPLOADED = "waiverUploaded";
   public static final String COLUMN_NAME_WAIVER_SIGNED_SIGNATURE = "waiverSignature";
   public static final String COLUMN_NAME_WAIVER_SIGNED_TIME_STAMP = "waiverSignedTimeStamp";
   public static final String COLUMN_NAME_PARTICIPANT_NAME = "participantName";
   public static final String COLUMN_NAME_FIRST_NAME = "firstName";
   public static final String COLUMN_NAME_MIDDLE_NAME = "middleName";
   public static final String COLUMN_NAME_LAST_NAME = "lastName";
   public static final String COLUMN_NAME_TEAM_NAME = "teamName";
   public static final String COLUMN_NAME_AWE_CONFIRMED = "aweConfirmed";

   //
   // Check-in update columns
   //
   public static final String COLUMN_NAME_UPLOADED = "uploaded";

   //
   // Registration status column
   //
   public static final String COLUMN_NAME_REGISTRATION_STATUS = "registrationStatus";

   //
   // Answers related columns
   //
   public static final String COLUMN_NAME_ANSWER_UPDATED = "answerUpdated";
   /**
    * These values use the singular "answer", while the matching LocalCheckInUpdatedRegInfo fields
    * are answersUpdated, answersJson and answersTimeStamp, so they cannot be paired by spelling.
    */
   public static final String COLUMN_NAME_ANSWER_UPDATE_TIME_STAMP = "answerUpdateTimeStamp";
   public static final String COLUMN_NAME_ANSWER_JSON = "answerJson";
   /**
    * "emailAddress" is a separate column from "checkinEmail".
    */
   public static final String COLUMN_NAME_EMAIL_ADDRESS = "emailAddress";

   //
   // Addons related columns
   //
   public static final String COLUMN_NAME_ADDON_UPDATED = "addonUpdated";
   /**
    * Together with "addonUpdated", these match the addonUpdated and addonJson fields of
    * LocalCheckInUpdatedRegInfo.
    */
   public static final String COLUMN_NAME_ADDON_JSON = "addonJson";

   // Package group columns
   public static final String COLUMN_NAME_PACKAGE_GROUP = "packageGroupName";

}

/*
 * Defines the storage contract used for offline work: preference key names, access to per-event
 * registration databases (search, lookup, updates, batch loading, upload tracking) and key/value
 * storage at app, current-event and named-event scope. Methods taking an eventId act on that
 * event; the rest act on the current event named by ROOT_EVENT_ID. The constant values are the
 * literal preference keys, so renaming one leaves values already saved under the old key unread.
 */
package com.pelvivio.aps.onsite.service;

import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationDisplayObject;
import com.pelvivio.aps.onsite.service.database.LocalCheckInUpdatedRegInfo;
import com.pelvivio.aps.onsite.service.database.LocalRegistration;

import java.util.ArrayList;
import java.util.List;

public interface LocalDataStorageInterface {
    public static final String CONFIG_ID = "config_index";
    public static final String COOKIE_SERVER_TICKET = "cookie_st";
    public static final String COUNTRY_ID = "country_id";
    public static final String LANGUAGE_ID = "language_id";
    public static final String LAST_LOGIN_EMAIL = "last_login_email";
    public static final String LAST_LOGIN_PASS = "last_login_pass";
    public static final String LAST_LOGIN_TIMESTAMP = "last_login_timestamp";
    public static final String ORG_ID = "org_id";
    public static final String ORG_JSON = "org_json";
    public static final String REPORT_TOTAL_REGISTRATION_COUNT = "reportTotalRegistrationCount";
    /**
     * Key in the app-level preferences whose value selects the current event: LocalDataManager
     * picks its database by it, and the helper opens the preferences file named after it.
     */
    public static final String ROOT_EVENT_ID = "root_event_id";
    public static final String ROOT_EVENT_JSON = "root_event_json";
    /**
     * Stored as a boolean, not a string; isStartup reads it and then clears it.
     */
    public static final String STARTUP = "startup";
    public static final String START_INDEX = "startIndex";
    /**
     * Same value as the literal the helper checks in isLocalDataAvailable and removes in
     * checkVersionUpgraded.
     */
    public static final String TIME_STAMP = "timeStamp";
    public static final String TOTAL_REGISTRATION_COUNT = "totalRegistrationCount";
    /**
     * Holds the app version last written by checkVersionUpgraded.
     */
    public static final String VERSION = "version";

    /**
     * Loading registrants runs as start, then updateRegistrationInTransaction and
     * updateRegistrationSignedWaiversInTransaction, then complete or cancel, all for one eventId;
     * LocalDataManager forwards each step to that event's database manager.
     */
    void cancelRegistrantsTransaction(String eventId);

    void checkAllUploadedDataSucceedOnAwe(String eventId);

    void checkVersionUpgraded();

    void clearRegistrantsFromLocal(String eventId);

    void closeDatabaseForEvent(String eventId);

    void completeRegistrantsTransaction(String eventId);

    ArrayList<LocalCheckInUpdatedRegInfo> getAllCheckInUpdatedRegistrations(String eventId);

    ArrayList<LocalCheckInUpdatedRegInfo> getCheckInUpdatedRegistrations(String eventId);

    String getDatabasePath(String eventId);

    String getFromAppLocal(String key);

    String getFromCurrentEventLocal(String key);

    String getFromEventLocal(String eventId, String key);

    ArrayList<RegistrationDisplayObject> getPackageGroupRegistrationsFromLocal(String groupName);

    int getRegistrantsCountByStatus(String eventId, String status);

    String getRegistrationJsonFromLocalByBib(String bibNumber);

    String getRegistrationJsonFromLocalByRegId(String regId);

    /**
     * Ids are split from a stored comma-joined value; the list is empty when nothing is stored.
     */
    List<String> getSignedWaiverIds(String eventId, String registrationId);

    ArrayList<RegistrationDisplayObject> getTeamRegistrationsFromLocal(String teamName);

    int getTotalRegistrantsCountInLocalCache(String eventId);

    String getUpdatedAddonJsonFromLocalByRegId(String registrationId);

    void increaseDeviceRegistrationCount(int incrementCount);

    void increaseDeviceTotalCheckInCount();

    boolean isBibNumberAvailable(String bibNumber);

    /**
     * True only when a current event is set and its preferences hold a non-empty timeStamp.
     */
    boolean isLocalDataAvailable();

    boolean isQuickLaunchAvailable();

    boolean isStartup();

    /**
     * Called after an event's registrations are synced; releases that event's database unless it
     * is the current event.
     */
    void localRegistrationsSyncCompleted(String eventId);

    void removeFromAppLocal(String key);

    void removeFromCurrentEventLocal(String key);

    void removeFromEventLocal(String eventId, String key);

    /**
     * Keeps results only for a fixed set of command keys, in the current event's preferences.
     */
    void saveCommandResultForOffline(String key, String value);

    void saveToAppLocal(String key, String persist);

    void saveToCurrentEventLocal(String key, String persist);

    void saveToEventLocal(String eventId, String key, String persist);

    ArrayList<RegistrationDisplayObject> searchRegistrationsAndTeamsFromLocal(String search);

    void setStartup(boolean isStartup);

    void startRegistrantsTransaction(String eventId);

    void updateRegistrationAddonToLocal(String regId, String addonInfo);

    void updateRegistrationAnswersToLocal(String regId, String answerInfo);

    void updateRegistrationBibNumberToLocal(String regId, String bibNumber);

    void updateRegistrationCheckInStatusToLocal(String regId, boolean isCheckedIn, String checkInUser, String checkInTime, boolean isPrinted, String printTime);

    void updateRegistrationInTransaction(String eventId, LocalRegistration registration, String modelInfo);

    void updateRegistrationNameToLocal(String regId, String firstName, String lastName, String fullName);

    void updateRegistrationSignedWaiversInTransaction(String eventId, String registrationId, List<String> list);

    void updateRegistrationUploadedStatus(String eventId, String registrationId, boolean isUpdated);

    void updateRegistrationWaveToLocal(String regId, String wave);
}

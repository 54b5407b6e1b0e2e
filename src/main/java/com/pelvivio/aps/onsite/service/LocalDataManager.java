/*
 * Routes the app's offline storage calls to two back ends: per-event registration databases and
 * preference-based key/value storage. Database work goes through a
 * LocalRegistrationsDatabaseManager cached per event id in dbManagers. A manager is created on
 * first use and kept until closeDatabaseForEvent or localRegistrationsSyncCompleted closes and
 * evicts it. Methods without an event id act on the current event, whose id is read from the
 * app-level ROOT_EVENT_ID value on every call, so changing that value redirects later calls with
 * no reset here. Key/value reads and writes, counters and the startup flag are passed straight to
 * one LocalRegistrationsSharedPreferenceHelper.
 */
package com.pelvivio.aps.onsite.service;

import android.text.TextUtils;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationDisplayObject;
import com.pelvivio.aps.onsite.service.database.LocalCheckInUpdatedRegInfo;
import com.pelvivio.aps.onsite.service.database.LocalRegistration;
import com.pelvivio.aps.onsite.service.database.LocalRegistrationsDatabaseManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalDataManager implements LocalDataStorageInterface {
    private Gson gson;
    /**
     * Filled lazily by getDatabaseManager and shrunk only by closeDatabaseForEvent and
     * localRegistrationsSyncCompleted; closeDB is called on an entry exactly when it is removed
     * here.
     */
    private Map<String, LocalRegistrationsDatabaseManager> dbManagers = new HashMap<>();
    /**
     * Built when this object is constructed, and the helper reads OnSiteApplication's instance in
     * its own field initializer, so that instance must already exist.
     */
    private LocalRegistrationsSharedPreferenceHelper sharedPreferenceHelper = new LocalRegistrationsSharedPreferenceHelper();

    public LocalDataManager() {
        this.gson = new Gson();
    }

    /**
     * Looks up ROOT_EVENT_ID afresh on each call, so the returned manager follows whichever event
     * is current at that moment.
     */
    private LocalRegistrationsDatabaseManager getCurrentEventDatabaseManager() {
        return getDatabaseManager(getFromAppLocal(LocalDataStorageInterface.ROOT_EVENT_ID));
    }

    /**
     * Get-or-create: the first call for an id builds a manager from the application context and
     * caches it, so later calls for the same id share that one instance and whatever state it
     * holds.
     */
    private LocalRegistrationsDatabaseManager getDatabaseManager(String eventId) {
        if (this.dbManagers.containsKey(eventId)) {
            return this.dbManagers.get(eventId);
        }
        LocalRegistrationsDatabaseManager dbManager = new LocalRegistrationsDatabaseManager(OnSiteApplication.getInstance().getApplicationContext(), eventId);
        this.dbManagers.put(eventId, dbManager);
        return dbManager;
    }

    /**
     * The transaction methods (start, updateRegistrationInTransaction,
     * updateRegistrationSignedWaiversInTransaction, complete and this cancel) forward to the event
     * manager's prepare, add, end and cancel batch-update calls. All of them resolve the manager
     * by event id, so they reach the same cached instance unless it was closed and evicted in
     * between, in which case the next call gets a new one.
     */
    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void cancelRegistrantsTransaction(String eventId) {
        getDatabaseManager(eventId).cancelRegistrantsBatchUpdate();
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void checkAllUploadedDataSucceedOnAwe(String eventId) {
        getDatabaseManager(eventId).checkAllUploadedDataSucceedOnAwe();
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void checkVersionUpgraded() {
        this.sharedPreferenceHelper.checkVersionUpgraded();
    }

    /**
     * Clears registrants first and signed waivers second, as two separate calls on the same cached
     * manager.
     */
    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void clearRegistrantsFromLocal(String eventId) {
        getDatabaseManager(eventId).clearAllRegistrants();
        getDatabaseManager(eventId).clearAllSignedWaivers();
    }

    /**
     * Acts only on an already-cached manager and never creates one, unlike the other event-id
     * methods, so an unknown id does nothing.
     */
    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void closeDatabaseForEvent(String eventId) {
        if (this.dbManagers.containsKey(eventId)) {
            this.dbManagers.get(eventId).closeDB();
            this.dbManagers.remove(eventId);
        }
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void completeRegistrantsTransaction(String eventId) {
        getDatabaseManager(eventId).endRegistrantsBatchUpdate();
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public ArrayList<LocalCheckInUpdatedRegInfo> getAllCheckInUpdatedRegistrations(String eventId) {
        return getDatabaseManager(eventId).getAllCheckInUpdatedRegistrations();
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public ArrayList<LocalCheckInUpdatedRegInfo> getCheckInUpdatedRegistrations(String eventId) {
        return getDatabaseManager(eventId).getCheckInUpdatedRegistrations();
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public String getDatabasePath(String eventId) {
        return getDatabaseManager(eventId).getDatabasePath();
    }

    /**
     * App-level values live in the default preferences; the CurrentEventLocal variants use the
     * preferences file of the ROOT_EVENT_ID event, and the EventLocal variants the file of the
     * given event id.
     */
    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public String getFromAppLocal(String key) {
        return this.sharedPreferenceHelper.getFromAppLocal(key);
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public String getFromCurrentEventLocal(String key) {
        return this.sharedPreferenceHelper.getFromCurrentEventLocal(key);
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public String getFromEventLocal(String eventId, String key) {
        return this.sharedPreferenceHelper.getFromEventLocal(eventId, key);
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public ArrayList<RegistrationDisplayObject> getPackageGroupRegistrationsFromLocal(String groupName) {
        return getCurrentEventDatabaseManager().searchRegistrationsByPackageGroupName(groupName);
    }

    /**
     * Resolving the manager creates and caches one for this id if none exists, so even counting
     * leaves a manager in dbManagers.
     */
    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public int getRegistrantsCountByStatus(String eventId, String status) {
        if (getDatabaseManager(eventId) != null) {
            return getDatabaseManager(eventId).getRegistrationCountByStatus(status);
        }
        return 0;
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public String getRegistrationJsonFromLocalByBib(String bibNumber) {
        return getCurrentEventDatabaseManager().queryRegistrationJsonByBib(bibNumber);
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public String getRegistrationJsonFromLocalByRegId(String registrationId) {
        return getCurrentEventDatabaseManager().queryRegistrationJsonByRegId(registrationId);
    }

    /**
     * Signed waiver ids are stored as one comma-joined string: "w1,w2" gives [w1, w2], "w1," gives
     * [w1] because split drops trailing empty parts, and a null or empty string gives an empty
     * list. A new mutable list is returned each time.
     */
    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public List<String> getSignedWaiverIds(String eventId, String registrationId) {
        String concatString = getDatabaseManager(eventId).findSignedWaivers(registrationId);
        ArrayList arrayList = new ArrayList();
        if (!TextUtils.isEmpty(concatString)) {
            Collections.addAll(arrayList, concatString.split(","));
        }
        return arrayList;
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public ArrayList<RegistrationDisplayObject> getTeamRegistrationsFromLocal(String teamName) {
        return getCurrentEventDatabaseManager().searchRegistrationsByTeamName(teamName);
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public int getTotalRegistrantsCountInLocalCache(String eventId) {
        if (getDatabaseManager(eventId) != null) {
            return getDatabaseManager(eventId).getTotalRegistrationCount();
        }
        return 0;
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public String getUpdatedAddonJsonFromLocalByRegId(String registrationId) {
        return getCurrentEventDatabaseManager().queryUpdatedAddonJsonByRegId(registrationId);
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void increaseDeviceRegistrationCount(int incrementCount) {
        this.sharedPreferenceHelper.increaseDeviceRegistrationCount(incrementCount);
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void increaseDeviceTotalCheckInCount() {
        this.sharedPreferenceHelper.increaseDeviceTotalCheckInCount();
    }

    /**
     * True when the current event's database reports no registration with this bib.
     */
    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public boolean isBibNumberAvailable(String bibNumber) {
        return !getCurrentEventDatabaseManager().isBibNumberExist(bibNumber);
    }

    /**
     * The manager lookup runs only for its side effect of creating and caching the current event's
     * manager; its result is discarded. The answer comes from the helper's timeStamp check on the
     * current event's preferences.
     */
    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public boolean isLocalDataAvailable() {
        getCurrentEventDatabaseManager();
        return this.sharedPreferenceHelper.isLocalDataAvailable();
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public boolean isQuickLaunchAvailable() {
        return this.sharedPreferenceHelper.isQuickLaunchAvailable();
    }

    /**
     * The helper resets the flag to false on this read, so only the first call after
     * setStartup(true) sees true.
     */
    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public boolean isStartup() {
        return this.sharedPreferenceHelper.isStartup();
    }

    /**
     * Closes and evicts the synced event's manager unless that event is the current ROOT_EVENT_ID
     * one, which stays cached for the current-event lookups. With root event 12, finishing a sync
     * of event 34 closes 34's manager, while finishing a sync of 12 leaves it in place. eventId
     * must be non-null, since equals is called on it.
     */
    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void localRegistrationsSyncCompleted(String eventId) {
        if (!eventId.equals(getFromAppLocal(LocalDataStorageInterface.ROOT_EVENT_ID)) && this.dbManagers.containsKey(eventId)) {
            this.dbManagers.get(eventId).closeDB();
            this.dbManagers.remove(eventId);
        }
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void removeFromAppLocal(String key) {
        this.sharedPreferenceHelper.removeFromAppLocal(key);
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void removeFromCurrentEventLocal(String key) {
        this.sharedPreferenceHelper.removeFromCurrentEventLocal(key);
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void removeFromEventLocal(String eventId, String key) {
        this.sharedPreferenceHelper.removeFromEventLocal(eventId, key);
    }

    /**
     * Only keys in the helper's fixed command list are kept. With no current event they wait in
     * memory and are written when the event preferences are next opened.
     */
    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void saveCommandResultForOffline(String key, String value) {
        this.sharedPreferenceHelper.saveCommandResultForOffline(key, value);
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void saveToAppLocal(String key, String value) {
        this.sharedPreferenceHelper.saveToAppLocal(key, value);
    }

    /**
     * Synchronized on this object, so calls to this method and saveToEventLocal run one at a time.
     */
    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public synchronized void saveToCurrentEventLocal(String key, String value) {
        this.sharedPreferenceHelper.saveToCurrentEventLocal(key, value);
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public synchronized void saveToEventLocal(String eventId, String key, String value) {
        this.sharedPreferenceHelper.saveToEventLocal(eventId, key, value);
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public ArrayList<RegistrationDisplayObject> searchRegistrationsAndTeamsFromLocal(String query) {
        return getCurrentEventDatabaseManager().searchRegistrationsAndTeamsFromLocal(query);
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void setStartup(boolean isStartup) {
        this.sharedPreferenceHelper.setStartup(isStartup);
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void startRegistrantsTransaction(String eventId) {
        getDatabaseManager(eventId).prepareRegistrantsBatchUpdate();
    }

    /**
     * The update-to-local methods here all write to the current event's database, never to one
     * chosen by the caller.
     */
    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void updateRegistrationAddonToLocal(String regId, String addonInfo) {
        getCurrentEventDatabaseManager().updateRegistrationAddons(regId, addonInfo);
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void updateRegistrationAnswersToLocal(String regId, String answerInfo) {
        getCurrentEventDatabaseManager().updateRegistrationAnswers(regId, answerInfo);
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void updateRegistrationBibNumberToLocal(String regId, String bibNumber) {
        getCurrentEventDatabaseManager().updateRegistrationBibNumber(regId, bibNumber);
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void updateRegistrationCheckInStatusToLocal(String regId, boolean checkedIn, String checkInUser, String checkInTime, boolean printed, String printedTime) {
        getCurrentEventDatabaseManager().updateRegistrationCheckInStatus(regId, checkedIn, checkInUser, checkInTime, printed, printedTime);
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void updateRegistrationInTransaction(String eventId, LocalRegistration registration, String modelInfo) {
        getDatabaseManager(eventId).addRegistrantToBatchUpdate(registration, modelInfo);
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void updateRegistrationNameToLocal(String regId, String firstName, String lastName, String fullName) {
        getCurrentEventDatabaseManager().updateRegistrationName(regId, firstName, lastName, fullName);
    }

    /**
     * Merges rather than replaces: stored ids come first, then each new type not already present,
     * in input order. For example, stored [a, b] and types [b, c] give [a, b, c], which is then
     * queued in the event's batch update.
     */
    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void updateRegistrationSignedWaiversInTransaction(String eventId, String registrationId, List<String> types) {
        List<String> localSignedTypes = getSignedWaiverIds(eventId, registrationId);
        List<String> combinedTypes = new ArrayList<>(localSignedTypes);
        for (String singleType : types) {
            if (!combinedTypes.contains(singleType)) {
                combinedTypes.add(singleType);
            }
        }
        getDatabaseManager(eventId).addRegistrantSignedWaiversToBatchUpdate(registrationId, combinedTypes);
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void updateRegistrationUploadedStatus(String eventId, String registrationId, boolean isUploaded) {
        getDatabaseManager(eventId).updateUpdatedRegistrantUploadStatus(registrationId, isUploaded);
    }

    @Override // com.pelvivio.aps.onsite.service.LocalDataStorageInterface
    public void updateRegistrationWaveToLocal(String regId, String wave) {
        getCurrentEventDatabaseManager().updateRegistrationWave(regId, wave);
    }
}

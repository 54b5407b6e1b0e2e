/*
 * Stores key/value strings in Android SharedPreferences at two scopes: the default app
 * preferences, and one private preferences file per event, named by the event id. The current
 * event is whichever id the app preferences hold under ROOT_EVENT_ID. getEventPrefs() resolves it
 * on each call and flushes any command results buffered in eventPrefsCache while no event was set.
 * Readers return "" for missing keys. Current-event reads and removals throw when no event is set,
 * while current-event saves silently do nothing. Version checks, per-event counters and the
 * startup flag are also kept in the app preferences.
 */
package com.pelvivio.aps.onsite.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvivio.aps.onsite.OnSiteApplication;

import app.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocalRegistrationsSharedPreferenceHelper {
    private Context context = OnSiteApplication.getInstance().getApplicationContext();
    private SharedPreferences prefs;
    /**
     * The command keys whose results saveCommandResultForOffline keeps; results for any other key
     * are dropped.
     */
    private ArrayList<String> prefsToCheck;
    /**
     * Holds results saved while no current event is set; created on first need and emptied by
     * getEventPrefs() once an event exists.
     */
    private Map<String, String> eventPrefsCache;

    LocalRegistrationsSharedPreferenceHelper() {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.prefsToCheck = new ArrayList<>();
        this.prefsToCheck.add("getRacedayAgenciesForUsername");
        this.prefsToCheck.add("getRacedayEventsForAgency2");
        this.prefsToCheck.add("newGetReportForEvent");
        this.prefsToCheck.add("findEventPrimaryInfo");
        this.prefsToCheck.add("getMobileQuestionsForEventV2");
        this.prefsToCheck.add("isVersionSupported");
        this.prefsToCheck.add("findMobileWaiverInfoV2");
        this.prefsToCheck.add("findMobileConfigs");
    }

    /**
     * Opening the current event's file also writes out every buffered command result, each with
     * its own apply, so a buffered value overwrites whatever the file held for that key. The
     * buffer is then cleared. Returns null when ROOT_EVENT_ID is unset.
     */
    private synchronized SharedPreferences getEventPrefs() {
        SharedPreferences pref = null;
        String eventId = this.prefs.getString(LocalDataStorageInterface.ROOT_EVENT_ID, "");
        if (!"".equals(eventId)) {
            pref = this.context.getSharedPreferences(eventId, 0);
            if (!(this.eventPrefsCache == null || this.eventPrefsCache.size() <= 0)) {
                String cachedKey;
                for (String key : this.eventPrefsCache.keySet()) {
                    cachedKey = this.eventPrefsCache.get(key);
                    pref.edit().putString(key, cachedKey).apply();
                }
                this.eventPrefsCache.clear();
            }
        }
        return pref;
    }

    /**
     * Unlike the no-argument form, never touches the command buffer; an empty id gives null, which
     * makes the callers below throw or skip.
     */
    private synchronized SharedPreferences getEventPrefs(String eventId) {
        SharedPreferences pref = null;
        if (!"".equals(eventId)) {
            pref = this.context.getSharedPreferences(eventId, 0);
        }
        return pref;
    }

    /**
     * Compares the stored version with "4.3.0" part by part. A missing version counts as older.
     * When the stored version is older, timeStamp is deleted from each per-event file, so
     * isLocalDataAvailable reports false for those events until a timeStamp is saved again.
     */
    public void checkVersionUpgraded() {
        String oldVersion = this.prefs.getString(LocalDataStorageInterface.VERSION, "");
        boolean needUpgrade = true;
        if (oldVersion.length() != 0) {
            String[] oldVersions = oldVersion.split("\\.");
            String[] newVersions = "4.3.0".split("\\.");
            int cmp = 0;
            int len = Math.min(oldVersions.length, 3);
            for (int i = 0; i < len; i++) {
                // A longer numeric part is larger, and equal lengths fall back to string order:
                // "4.2.10" stops at "2" < "3" and upgrades, while "4.10.0" stops at the longer
                // "10" and does not.
                cmp = oldVersions[i].length() - newVersions[i].length();
                if (cmp != 0) {
                    break;
                }
                cmp = oldVersions[i].compareTo(newVersions[i]);
                if (cmp != 0) {
                    break;
                }
            }
            if (cmp == 0) {
                cmp = oldVersions.length - newVersions.length;
            }
            if (cmp >= 0) {
                needUpgrade = false;
            }
        }
        // Preferences files whose name, without the .xml suffix, is all digits are treated as
        // event files, and their timeStamp is removed.
        if (needUpgrade) {
            File sharedPrefsDir = new File(OnSiteApplication.getInstance().getApplicationInfo().dataDir, "shared_prefs");
            if (sharedPrefsDir.exists() && sharedPrefsDir.isDirectory()) {
                String[] fileNames = sharedPrefsDir.list();
                if (fileNames.length != 0) {
                    for (String file : fileNames) {
                        file = file.replaceAll(".xml", "");
                        if (file.matches("^\\d+$")) {
                            removeFromEventLocal(file, "timeStamp");
                        }
                    }
                }
            }
        }
        // Written whether or not the cleanup ran, so the next check finds this newer value and
        // skips the cleanup.
        this.prefs.edit().putString(LocalDataStorageInterface.VERSION, "5.0.3").apply();
    }

    public String getFromAppLocal(String key) {
        if (this.prefs == null) {
            Logger.info(getClass(), "Cannot save to app storage.");
            throw new RuntimeException("No app data storage.");
        }
        return this.prefs.getString(key, "");
    }

    /**
     * Throws when no current event is set, because getEventPrefs() then returns null; the check
     * also flushes buffered command results first.
     */
    public String getFromCurrentEventLocal(String key) {
        if (getEventPrefs() != null) {
            return getEventPrefs().getString(key, "");
        }
        Logger.info(getClass(), "Cannot save to local storage.");
        throw new RuntimeException("No local data storage.");
    }

    public String getFromEventLocal(String eventId, String key) {
        if (getEventPrefs(eventId) != null) {
            return getEventPrefs(eventId).getString(key, "");
        }
        Logger.info(getClass(), "Cannot save to local storage.");
        throw new RuntimeException("No local data storage.");
    }

    public void increaseDeviceRegistrationCount(int incrementCount) {
        // The counter key is the prefix plus the current event id, so each event counts separately
        // in the app preferences. For example, root event 123 at 5 with an increment of 2 becomes
        // 7 under key_total_registration123.
        int newValue = this.prefs.getInt("key_total_registration" + this.prefs.getString(LocalDataStorageInterface.ROOT_EVENT_ID, ""), 0) + incrementCount;
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt("key_total_registration" + this.prefs.getString(LocalDataStorageInterface.ROOT_EVENT_ID, ""), newValue);
        editor.apply();
    }

    public void increaseDeviceTotalCheckInCount() {
        // Same per-event key scheme, always adding 1.
        int newValue = this.prefs.getInt("key_total_checkin" + this.prefs.getString(LocalDataStorageInterface.ROOT_EVENT_ID, ""), 0) + 1;
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt("key_total_checkin" + this.prefs.getString(LocalDataStorageInterface.ROOT_EVENT_ID, ""), newValue);
        editor.apply();
    }

    /**
     * Checks in order that a current event id is set, that its preferences open and that its
     * timeStamp is non-empty; the first failure is logged and gives false.
     */
    public boolean isLocalDataAvailable() {
        if ("".equals(this.prefs.getString(LocalDataStorageInterface.ROOT_EVENT_ID, ""))) {
            Logger.info(getClass(), "No root event ID.");
            return false;
        } else if (getEventPrefs() == null) {
            Logger.info(getClass(), "No local preference.");
            return false;
        } else if (!"".equals(getEventPrefs().getString("timeStamp", ""))) {
            return true;
        } else {
            Logger.info(getClass(), "Local Data not usable for missing time stamp");
            return false;
        }
    }

    /**
     * Quick launch needs six app-level values to be non-empty; the checks stop and log at the
     * first one missing.
     */
    public boolean isQuickLaunchAvailable() {
        if ("".equals(this.prefs.getString(LocalDataStorageInterface.ROOT_EVENT_ID, ""))) {
            Logger.info(getClass(), "no root event id local storage.");
            return false;
        } else if ("".equals(this.prefs.getString(LocalDataStorageInterface.COOKIE_SERVER_TICKET, ""))) {
            Logger.info(getClass(), "No st in local storage.");
            return false;
        } else if ("".equals(this.prefs.getString(LocalDataStorageInterface.ROOT_EVENT_JSON, ""))) {
            Logger.info(getClass(), "No root event json");
            return false;
        } else if ("".equals(this.prefs.getString(LocalDataStorageInterface.ORG_JSON, ""))) {
            Logger.info(getClass(), "No org json");
            return false;
        } else if ("".equals(this.prefs.getString(LocalDataStorageInterface.LAST_LOGIN_PASS, ""))) {
            Logger.info(getClass(), "No last login pass");
            return false;
        } else if (!"".equals(this.prefs.getString(LocalDataStorageInterface.CONFIG_ID, ""))) {
            return true;
        } else {
            Logger.info(getClass(), "No config id");
            return false;
        }
    }

    /**
     * Read-and-clear: returns the stored flag (false if never set) and writes false back, so it
     * reports true once per setStartup(true).
     */
    public boolean isStartup() {
        boolean isStartup = this.prefs.getBoolean(LocalDataStorageInterface.STARTUP, false);
        this.prefs.edit().putBoolean(LocalDataStorageInterface.STARTUP, false).apply();
        return isStartup;
    }

    public void removeFromAppLocal(String key) {
        if (this.prefs == null) {
            Logger.info(getClass(), "Cannot save to app storage.");
            throw new RuntimeException("No app data storage.");
        } else if (this.prefs.contains(key)) {
            this.prefs.edit().remove(key).apply();
        }
    }

    public void removeFromCurrentEventLocal(String key) {
        if (getEventPrefs() != null) {
            getEventPrefs().edit().remove(key).apply();
            return;
        }
        Logger.info(getClass(), "Cannot save to local storage.");
        throw new RuntimeException("No local data storage.");
    }

    public void removeFromEventLocal(String eventId, String key) {
        if (getEventPrefs(eventId) == null) {
            Logger.info(getClass(), "Cannot save to local storage.");
            throw new RuntimeException("No local data storage.");
        } else if (getEventPrefs(eventId).contains(key)) {
            getEventPrefs(eventId).edit().remove(key).apply();
        }
    }

    /**
     * Keys outside prefsToCheck are ignored. With a current event the value is saved at once.
     * Otherwise it waits in eventPrefsCache, where a later value for the same key replaces an
     * earlier one, until getEventPrefs() next finds an event.
     */
    public void saveCommandResultForOffline(String key, String value) {
        if (this.prefsToCheck.contains(key)) {
            if (getEventPrefs() != null) {
                saveToCurrentEventLocal(key, value);
                return;
            }
            if (this.eventPrefsCache == null) {
                this.eventPrefsCache = new HashMap<>();
            }
            this.eventPrefsCache.put(key, value);
        }
    }

    public void saveToAppLocal(String key, String value) {
        if (this.prefs == null) {
            Logger.info(getClass(), "Cannot save to app storage.");
            throw new RuntimeException("No app data storage.");
        }
        this.prefs.edit().putString(key, value).apply();
    }

    /**
     * Unlike the read and remove methods, does nothing instead of throwing when no current event
     * is set.
     */
    public void saveToCurrentEventLocal(String key, String value) {
        if (getEventPrefs() != null) {
            getEventPrefs().edit().putString(key, value).apply();
        }
    }

    public void saveToEventLocal(String eventId, String key, String value) {
        if (getEventPrefs(eventId) != null) {
            getEventPrefs(eventId).edit().putString(key, value).apply();
        }
    }

    public void setStartup(boolean isStartup) {
        this.prefs.edit().putBoolean(LocalDataStorageInterface.STARTUP, isStartup).apply();
    }
}

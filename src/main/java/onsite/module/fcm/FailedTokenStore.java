/*
 * Keeps registration bookkeeping in a PrefsStore. saveSuccessToken writes a marker keyed by group,
 * agency and config, a "success.token" pointer to that key, and the last config id for the agency.
 * hasFailedToken reads these back so TokenRegistryImpl can skip a remote register, and
 * getSuccessInfo recovers the ids that FcmModuleHandler.unregister needs. Failed unregistrations
 * go under a separate group as a string set of keys, each with suffixed entries, and clearFailures
 * removes both kinds of record. Every key is built by string concatenation, so all methods must
 * use the same formats and suffixes.
 */
package onsite.module.fcm;

import app.log.Logger;
import app.prefs.PrefsStore;

class FailedTokenStore {
    /* Records successful registrations and tokens which failed to unregister */
    private static final String FAILED_TOKEN_RECORD = "FailedTokens";
    /**
     * Group for failed unregistrations; the other constant, whatever its name says, is the group
     * that saveSuccessToken and hasFailedToken use for success records.
     */
    private static final String FAILED_TOKEN_UNREGISTRATION = "FailedUnTokens";
    private PrefsStore store;

    FailedTokenStore(PrefsStore store) {
        this.store = store;
    }

    /**
     * Per-agency key that holds the config id of the last success, e.g. group "FailedTokens" and
     * agency 7 give "FailedTokens-success-7".
     */
    private String successKey(String group, long agencyId) {
        return group + "-success-" + agencyId;
    }

    /**
     * Base key for one agency and config pair, e.g. "FailedUnTokens", 7, 3 give
     * "FailedUnTokens-7-3"; suffixes such as "-token" are appended to it.
     */
    private String failedKey(String group, long agencyId, long configId) {
        return group + "-" + agencyId + "-" + configId;
    }

    /**
     * Adds the key to a string set named after the group so the records can be enumerated, then
     * stores each field under the key plus its own suffix.
     */
    private void recordFailedToken(String group, long agencyId, long configId,
                                   String token, int regType) {
        String key = failedKey(group, agencyId, configId);

        Logger.debug("{FailedRecordManager} recordFailedToken " + group + " : " + key + " {");

        store.addToStringSet(group, key);

        String sAgencyId = key + "-agency";
        store.putLong(sAgencyId, agencyId);
        Logger.debug("\t" + sAgencyId + " : " + agencyId);

        String sConfigId = key + "-config";
        store.putLong(sConfigId, configId);
        Logger.debug("\t" + sConfigId + " : " + configId);

        String sRegType = key + "-regType";
        store.putInt(sRegType, regType);
        Logger.debug("\t" + sRegType + " : " + regType);

        String sToken = key + "-token";
        if (token != null) {
            store.putString(sToken, token);
            Logger.debug("\t" + sToken + " : <hidden>");
        } else {
            // A null token removes any token left under this key, so an older token is not paired
            // with the new record.
            store.remove(sToken);
            Logger.debug("\t" + sToken + " : Null Token");
        }

        Logger.debug("}");
    }

    /**
     * Undoes recordFailedToken: it removes the set entry and all four suffixed values, so both
     * methods must use the same suffix list.
     */
    private void clearFailedToken(String group, long agencyId, long configId) {
        String key = failedKey(group, agencyId, configId);

        store.removeFromStringSet(group, key);
        store.remove(key + "-agency");
        store.remove(key + "-config");
        store.remove(key + "-token");
        store.remove(key + "-regType");
    }

    // {agencyId, configId} of the last successful registration, or null if there is none.
    Long[] getSuccessInfo() {
        // The pointer holds the full key written by saveSuccessToken, so appending the success
        // suffixes reaches that pair's ids.
        String key = store.getString("success.token");
        if (key == null) return null;

        Long[] successInfo = {
                store.getLong(key + "-success-agency"), /* agencyId */
                store.getLong(key + "-success-config"), /* configId */
        };

        // A zero or absent (Long.MIN_VALUE) id counts as no record, so only positive ids are
        // reported.
        if (successInfo[0] > 0 && successInfo[1] > 0) {
            return successInfo;
        }

        return null;
    }

    /**
     * Returns a stored marker only when the agency's last successful config equals configId. For
     * example, after saving (7,3) and then (7,4), the per-agency value is 4, so (7,3) gives false
     * even though its marker is still stored.
     */
    boolean hasFailedToken(long agencyId, long configId) {
        String group = FAILED_TOKEN_RECORD;
        String key = failedKey(group, agencyId, configId);

        String successKey = successKey(group, agencyId);
        long lastConfigId = store.getLong(successKey);
        if (lastConfigId == configId) {
            return store.getBoolean(key);
        }

        return false;
    }

    /**
     * Uses registration type 1 for every unregistration record.
     */
    void recordFailedUnregister(long agencyId, long configId, String token) {
        recordFailedToken(FAILED_TOKEN_UNREGISTRATION, agencyId, configId, token, 1);
    }

    /**
     * Overwrites the single success.token pointer, so getSuccessInfo reports only the most recent
     * success; markers from earlier pairs stay in the store.
     */
    void saveSuccessToken(long agencyId, long configId) {
        String group = FAILED_TOKEN_RECORD;
        String key = failedKey(group, agencyId, configId);

        store.putString("success.token", key);
        store.putBoolean(key, true);
        store.putLong(key + "-success-agency", agencyId);
        store.putLong(key + "-success-config", configId);

        String successKey = successKey(group, agencyId);
        // Written last; hasFailedToken compares against this value.
        store.putLong(successKey, configId); // notice: the last success record
    }

    /**
     * Clears both the failed-unregistration record and the success marker for the same agency and
     * config.
     */
    void clearFailures(long agencyId, long configId) {
        clearFailedToken(FAILED_TOKEN_UNREGISTRATION, agencyId, configId);
        clearSuccessToken(agencyId, configId);
    }

    /**
     * Removes the pointer whatever key it points at, plus the marker and ids for this pair; the
     * per-agency last-config entry is left in place.
     */
    void clearSuccessToken(long agencyId, long configId) {
        String group = FAILED_TOKEN_RECORD;
        store.remove("success.token");
        String key = failedKey(group, agencyId, configId);
        store.remove(key);
        store.remove(key + "-success-agency");
        store.remove(key + "-success-config");
    }
}

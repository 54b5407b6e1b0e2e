/*
 * Stores, reads and removes the time of the last successful signed waiver download in app-local
 * storage, keyed per root event as TIMESTAMP, a pipe and the root event Id. Reads and removals use
 * the root event currently selected in the agency model. Writes take the root event Id from the
 * caller, so a download that finishes after the selection changes still records its own event. The
 * stored value is a UTC string, which SignedWaiversDownloadRunnable sends back as its queryAfter
 * bound.
 */
package com.pelvivio.aps.onsite.service.sync.waiver;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.service.LocalDataStorageInterface;

import app.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SignedWaiversConstants {

    public static final String LOG = "SignedWaiversSync";

    private static final String TIMESTAMP = "SignedWaivers.Timestamp";


    /**
     * Drops the stored time for the selected root event, so a download built from
     * getSignedWaiversTimestamp afterwards sends no queryAfter.
     */
    public static void clearSignedWaiversTimestamp() {
        final String rootEventTimestampKey = getRootEventTimestampKey();
        getLocalDataStorage().removeFromAppLocal(rootEventTimestampKey);
    }

    private static LocalDataStorageInterface getLocalDataStorage() {
        return OnSiteApplication.getInstance().getService().getLocalDataStorage();
    }

    /**
     * Checks the application, model manager, agency model and selected root event in turn and
     * returns null at the first missing link; for root event 42 the key is
     * SignedWaivers.Timestamp|42.
     */
    private static String getRootEventTimestampKey() {
        if (OnSiteApplication.getInstance() == null) {
            return null;
        }
        if (OnSiteApplication.getInstance().getModelManager() == null) {
            return null;
        }
        if (OnSiteApplication.getInstance().getModelManager().getAgencyModel() == null) {
            return null;
        }
        if (OnSiteApplication.getInstance().getModelManager().getAgencyModel().getSelectedRootEvent() == null) {
            return null;
        }
        return TIMESTAMP + "|" + OnSiteApplication.getInstance().getModelManager().getAgencyModel().getSelectedRootEvent().getId();
    }

    /**
     * Returns null when no root event is selected; a null or empty value makes
     * SignedWaiversDownloadRunnable leave queryAfter out of its request.
     */
    public static String getSignedWaiversTimestamp() {
        final String rootEventTimestampKey = getRootEventTimestampKey();
        if (rootEventTimestampKey == null) {
            return null;
        }
        return getLocalDataStorage().getFromAppLocal(rootEventTimestampKey);
    }

    public static void markSignedWaiversTimestamp(Long rootEventId, Date timestamp) {
        // Format timestamp to a UTC string
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        // Fixing UTC keeps the stored string independent of the device time zone, and Locale.US
        // keeps digits and separators fixed whatever the device locale.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String strTimestamp = simpleDateFormat.format(timestamp);

        final String rootEventTimestampKey = rootEventId == null ? null : TIMESTAMP + "|" + rootEventId;
        // Without a root event nothing is saved.
        if (rootEventTimestampKey != null) {
            // Save timestamp to LocalDb
            getLocalDataStorage().saveToAppLocal(rootEventTimestampKey, strTimestamp);
            Logger.info(SignedWaiversConstants.class, SignedWaiversConstants.LOG + " markSignedWaiversTimestamp " + strTimestamp);
        } else {
            Logger.debug(SignedWaiversConstants.class, "markSignedWaiversTimestamp without rootEventTimestampKey.");
        }
    }

}

/*
 * Holds the mobile event configurations returned for a root event and tracks which one is
 * selected. parseEventConfig turns a service response, or the same response cached locally, into a
 * list of EventConfigInformation entries and reads the merchandise fulfillment flag.
 * setSelectedConfig then picks one entry by position and stores its id under config_index in
 * app-local storage. selectConfigAgain and prepareForQuickLaunch restore the selection from that
 * stored id, so parsing must come before either of them. resetEventRelatedCache drops the list,
 * the selection and the stored id together.
 */
package com.pelvivio.aps.onsite.service.model;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.data.EventConfig;
import com.pelvivio.aps.onsite.data.EventConfigInformation;
import com.pelvivio.aps.onsite.service.LocalDataStorageInterface;

import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigModel extends BaseModel {

    protected static final String TAG = EventModel.class.getSimpleName();

    /**
     * Set only when a parsed response has an admin object; otherwise it keeps its last value,
     * which starts as false.
     */
    private boolean isMerchandiseFulfillmentEnabled;

    /**
     * The selected config and the entry it came from; every method that sets one of them sets the
     * other as well.
     */
    private EventConfig eventConfig;

    private EventConfigInformation eventConfigInformation;

    /**
     * Parsed configs in response order. Null until the first successful parse and after a reset;
     * entries built from a bare config object carry id -1.
     */
    private List<EventConfigInformation> eventConfigs;

    private AgencyModel getAgencyModel() {
        return OnSiteApplication.getInstance().getModelManager().getAgencyModel();
    }

    /**
     * Looks up an entry by its id compared as a string, so "42" matches id 42L. An empty or
     * missing list throws, while an id with no match leaves the current selection unchanged.
     */
    private void setSelectedConfigById(String config_id)
    {
        if (eventConfigs == null || eventConfigs.size() == 0) {
            throw new RuntimeException(TAG + " selected config by id is out of bound");
        }

        for (EventConfigInformation c : eventConfigs)
        {
            if (config_id.equals(String.valueOf(c.getId())))
            {
                this.eventConfig = c.getConfig();
                this.eventConfigInformation = c;
                break;
            }
        }
    }

    public EventConfig getEventConfig() {
        return eventConfig;
    }

    public EventConfigInformation getEventConfigInformation() {
        // Returns a new empty object on each call when nothing is selected, so callers never get
        // null; that object is not stored.
        return eventConfigInformation == null ? new EventConfigInformation() : eventConfigInformation;
    }

    public List<EventConfigInformation> getEventConfigs() {
        // An unparsed list comes back as a fresh empty list; otherwise the live list is returned,
        // and later parses and resets clear it in place.
        return eventConfigs == null ? new ArrayList<EventConfigInformation>(0) : eventConfigs;
    }

    /**
     * Only starts the service request; the response is not parsed here.
     */
    public void getEventConfigsAysnc(int rootEventId) {
        Logger.info(getClass(), TAG + " getRootEventReportAsync started");
        OnSiteApplication.getInstance().getService().getEventConfigsAsync(rootEventId);
        Logger.info(getClass(), TAG + " getRootEventReportAsync ended");

    }

    /**
     * No stored id counts as existing, so this returns true before any selection has been saved.
     * Otherwise the stored id must match one of the parsed entries, which means eventConfigs has
     * to be parsed first.
     */
    public boolean isCurrentConfigExist() {
        String configId = getLocalDataManager().getFromAppLocal("config_index");
        if (configId == null || configId.isEmpty()) {
            return true;
        }
        for (EventConfigInformation e : eventConfigs) {
            if (configId.equals(String.valueOf(e.getId()))) {
                return true;
            }
        }
        return false;
    }

    public boolean isMerchandiseFulfillmentEnabled() {
        return isMerchandiseFulfillmentEnabled;
    }

    public boolean parseEventConfig(String result) {
        // The previous list is cleared in place, so anyone holding it from getEventConfigs sees it
        // empty even if this parse fails.
        if (eventConfigs != null) {
            eventConfigs.clear();
        }
        boolean success = false;
        try {
            JSONObject obj = new JSONObject(result);
            // only reported as success once the whole response has been parsed
            boolean responseSuccess = obj.getBoolean("success");
            if (responseSuccess) {

                JSONObject rest = obj.getJSONObject("results");
                if (rest.has("admin")) {
                    // getBoolean throws if the flag is missing, which ends the whole parse as a
                    // failure.
                    isMerchandiseFulfillmentEnabled = rest.getJSONObject("admin").getBoolean("allowMerchandiseFulfillment");
                }
                // optJSONArray yields null when result is not an array, for example a single
                // object, and that case falls to the else branch.
                JSONArray eventConfigArray = rest.optJSONArray("result");
                // A new list replaces the old one only when the response reports success.
                eventConfigs = new ArrayList<>(3);
                if (eventConfigArray != null && eventConfigArray.length() > 0) {
                    for (int index = 0; index < eventConfigArray.length(); index++) {
                        EventConfigInformation info = new EventConfigInformation(eventConfigArray.getJSONObject(index));
                        eventConfigs.add(info);
                    }
                } else {
                    // build one dummy eventConfigInformation object
                    String resultString = rest.optString("result");
                    // Covers a missing result, an empty string and a literal null value; the list
                    // stays empty and false is returned.
                    if (resultString == null || resultString.isEmpty() || resultString.equalsIgnoreCase("null")) {
                        return success;
                    }
                    // result is a config array
                    if (resultString.startsWith("[")) {
                        // An array reaching here is empty, such as [], or arrived as text; only a
                        // one-element array whose element has a config object is accepted.
                        JSONArray resultArray = new JSONArray(resultString);
                        if (resultArray.length() == 1 && resultArray.getJSONObject(0).has("config")) {
                            EventConfig eventConfig = new EventConfig(resultArray.getJSONObject(0).getJSONObject("config"));
                            EventConfigInformation info = new EventConfigInformation();
                            info.setConfig(eventConfig);
                            // -1 marks an entry synthesized from a bare config rather than one
                            // listed with its own id.
                            info.setId(-1L);
                            eventConfigs.add(info);
                        } else {
                            // return false if nothing
                            return false;
                        }
                        // result is a single config object
                    } else {
                        JSONObject resultObj = new JSONObject(resultString);
                        EventConfig eventConfig = new EventConfig(resultObj);
                        EventConfigInformation info = new EventConfigInformation();
                        info.setConfig(eventConfig);
                        info.setId(-1L);
                        eventConfigs.add(info);
                    }
                }
            }
            // Success mirrors the response flag; a response with success false returns false and
            // leaves the cleared list in place.
            success = responseSuccess;
        } catch (JSONException e) {
            // Any missing key or malformed JSON lands here; entries added before the failure stay
            // in the list.
            Logger.debug(getClass(), TAG + " Parse currency failed for reason " + e.getMessage());
        }

        return success;
    }

    public void prepareForQuickLaunch(LocalDataStorageInterface localDataStorageInterface) {
        // Replays the cached findMobileConfigs response stored for the selected root event, then
        // restores the saved selection. The parse has to run first because setSelectedConfigById
        // reads eventConfigs and throws if it is empty.
        parseEventConfig(localDataStorageInterface.getFromEventLocal(String
                .valueOf(getAgencyModel().getSelectedRootEvent().getId()), "findMobileConfigs"));
        setSelectedConfigById(localDataStorageInterface
                .getFromAppLocal("config_index"));
    }

    @Override
    public void resetEventRelatedCache() {
        // The list is cleared before it is dropped so holders of the old reference see no stale
        // configs. The stored config_index goes too, so isCurrentConfigExist returns true again.
        if (eventConfigs != null) {
            eventConfigs.clear();
            eventConfigs = null;
        }
        eventConfig = null;
        eventConfigInformation = null;
        getLocalDataManager().removeFromAppLocal("config_index");
    }

    /**
     * Select the config that get from local
     */
    public void selectConfigAgain() {
        // Unlike setSelectedConfigById, an empty stored id returns quietly and an empty list does
        // nothing, though the list must still be non-null.
        String configIndexStr = getLocalDataManager().getFromAppLocal("config_index");
        if (configIndexStr == null || configIndexStr.isEmpty()) {
            return;
        }
        for (EventConfigInformation e : eventConfigs) {
            if (configIndexStr.equals(String.valueOf(e.getId()))) {
                this.eventConfigInformation = e;
                this.eventConfig = e.getConfig();
                break;
            }
        }
    }

    /**
     * After calling getEventConfigs, choose a data source
     */
    public void setSelectedConfig(int index) {
        // Valid indexes run from 0 to size minus 1. The saved value is the entry's id, not the
        // index (for example -1 for a synthesized entry), so later restores look it up by id.
        if (eventConfigs == null || eventConfigs.size() <= index) {
            throw new RuntimeException(TAG + " selected config index is out of bound.");
        }
        this.eventConfig = eventConfigs.get(index).getConfig();
        this.eventConfigInformation = eventConfigs.get(index);
        getLocalDataManager().saveToAppLocal("config_index", String.valueOf(eventConfigInformation.getId()));
    }
}

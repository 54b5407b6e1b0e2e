/*
 * Keeps an agency's organizations and root events, parsed from service responses, and which one of
 * each is selected; each selection is an index into its list, with -1 meaning none. Each list runs
 * in parallel with the raw JSON strings of its entries, so the selected entry's JSON can be saved
 * to local storage ("org_json", "root_event_json") and later rebuilt by prepareForQuickLaunch
 * without a request. Requests go to the app service asynchronously, and parseAgencyOrganizations
 * and parseAgencyEvents take the response strings and replace the lists. Selecting an organization
 * drops the event list and event selection.
 */
package com.pelvivio.aps.onsite.service.model;

import android.util.Log;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.data.Organization;
import com.pelvivio.aps.onsite.data.RootEvent;
import com.pelvivio.aps.onsite.service.LocalDataStorageInterface;
import com.pelvivio.aps.onsite.service.OnSiteServiceRequestListener;

import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the agency model
 */

public class AgencyModel extends BaseModel
{
    /**
     * Marks "nothing selected" in selectedOrg and selectedRootEvent.
     */
    private static final int INVALID_SELECTED_INDEX = -1;
    protected static final String TAG = AgencyModel.class.getSimpleName();

    /**
     * Position i here holds the JSON of rootEvents position i; orgJsons and orgs are paired the
     * same way, and every method that fills one list fills its partner.
     */
    private List<String> rootEventJsons;
    private List<String> orgJsons;
    private List<Organization> orgs;
    private List<RootEvent> rootEvents;

    private int selectedOrg = INVALID_SELECTED_INDEX;
    private int selectedRootEvent = INVALID_SELECTED_INDEX;
    /**
     * Stored by getAgencyEvents and notified by parseAgencyEvents.
     */
    private RootEventListener rootEventListener;
    /**
     * Set only when a root event is restored from saved JSON; parseAgencyEvents looks up the event
     * with its id in each new list.
     */
    private RootEvent cachedRootEvent;

    /**
     * Returns null when there is no list or the index is past its end; the callers here read it
     * only right after storing a valid index.
     */
    private String getSelectedOrganizationJsonString()
    {
        if (orgJsons == null)
        {
            return null;
        }
        if (selectedOrg >= orgJsons.size())
        {
            return null;
        }
        return orgJsons.get(selectedOrg);
    }

    private String getSelectedRootEventJsonString()
    {
        if (rootEventJsons == null)
        {
            return null;
        }
        if (selectedRootEvent >= rootEventJsons.size())
        {
            return null;
        }
        return rootEventJsons.get(selectedRootEvent);
    }


    /**
     * Set an Organization by json string
     */
    private void setSelectedOrgByJsonString(String orgJsonString)
    {
        // The parsed organization is stored only when no list exists yet, becoming the single
        // selected entry at index 0; otherwise it is discarded and the selection stays as it was.
        // A JSON error becomes an unchecked IllegalArgumentException that propagates to the
        // caller.
        try
        {
            JSONObject orgJson = new JSONObject(orgJsonString);
            Organization org = new Organization(orgJson);
            if (orgs == null)
            {
                orgs = new ArrayList<>();
                orgJsons = new ArrayList<>();
                orgs.add(org);
                orgJsons.add(orgJsonString);
                selectedOrg = 0;
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "missing essential param: rootEvent");
            throw new IllegalArgumentException("missing essential param: rootEvent");
        }
    }

    private void setSelectedRootEventByJsonString(String rootEventJsonString)
    {
        try
        {
            JSONObject rootEventJson = new JSONObject(rootEventJsonString);
            RootEvent rootEvent = new RootEvent(rootEventJson);
            // Cached even when an event list already exists, so later event responses can still be
            // matched against it.
            cachedRootEvent = rootEvent;
            if (rootEvents == null)
            {
                rootEvents = new ArrayList<>();
                rootEventJsons = new ArrayList<>();
                rootEvents.add(rootEvent);
                rootEventJsons.add(rootEventJsonString);
                selectedRootEvent = 0;
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "missing essential param: rootEvent");
            throw new IllegalArgumentException("missing essential param: rootEvent");
        }
    }

    /**
     * Request for the root events of an agency.
     */
    public void getAgencyEvents(OnSiteServiceRequestListener serviceRequestListener, long agencyId, int limit, RootEventListener rootEventListener)
    {
        OnSiteApplication.getInstance().getService().getAgencyEventsAsync(serviceRequestListener, agencyId, limit);
        // parseAgencyEvents reads this listener whenever it parses a response.
        this.rootEventListener = rootEventListener;
    }


    /**
     * Return a list of root events of an agency.
     */
    public List<RootEvent> getAgencyEventsList()
    {
        // Returns the model's own list, created empty on first use so it is never null;
        // parseAgencyEvents replaces it, so a reference taken earlier does not see the new events.
        if (rootEvents == null)
        {
            rootEvents = new ArrayList<>();
        }
        return rootEvents;
    }

    /**
     * Request for organizations for the agency.
     */
    public void getAgencyOrganizations(OnSiteServiceRequestListener serviceRequestListener, int maxSize)
    {
        Logger.info(getClass(), TAG + " getAgencyOrganizations started");

        // Saved organization, event and config index are cleared before fetching, so a new
        // organization list starts without a stored selection.
        getLocalDataManager().removeFromAppLocal("org_id");
        getLocalDataManager().removeFromAppLocal("root_event_id");
        getLocalDataManager().removeFromAppLocal("config_index");

        OnSiteApplication.getInstance().getService().getAgencyOrganizationsAsync(serviceRequestListener, maxSize);

        // Logged when the request is dispatched, not when its response arrives.
        Logger.info(getClass(), TAG + " getAgencyOrganizations completed");
    }

    /**
     * Return a list of organizations.
     */
    public List<Organization> getAgencyOrganizationsList()
    {
        if (orgs == null)
        {
            orgs = new ArrayList<>();
        }
        return orgs;
    }

    /**
     * Returns the selected Organization, or null if none is selected.
     *
     * @return Organization
     */
    public Organization getSelectedOrganization()
    {
        if (orgs == null)
        {
            return null;
        }

        if (selectedOrg >= orgs.size())
        {
            return null;
        }

        if (selectedOrg < 0)
        {
            return null;
        }

        return orgs.get(selectedOrg);
    }

    /**
     * Returns the selected RootEvent, or null if none is selected.
     *
     * @return RootEvent
     */
    public synchronized RootEvent getSelectedRootEvent()
    {
        if (rootEvents == null)
        {
            return null;
        }

        if (selectedRootEvent >= rootEvents.size())
        {
            return null;
        }

        if (selectedRootEvent < 0)
        {
            return null;
        }

        return rootEvents.get(selectedRootEvent);
    }


    /**
     * Parse API response for agency events.
     * The rootEventListener is notified of the event matching the cached root event.
     *
     * @return true if the response was parsed and reported success
     */
    public synchronized boolean parseAgencyEvents(String responseString)
    {
        boolean isSuccess = false;

        try
        {
            JSONObject jsonObject = new JSONObject(responseString);
            boolean success = jsonObject.getBoolean("success");
            if (success)
            {
                // The selected index follows the selected event into the new list, since the
                // report requests read it on their own threads.
                RootEvent selected = getSelectedRootEvent();
                // Starts at -1 so the selection becomes none if the selected event is absent from
                // the new list.
                selectedRootEvent = INVALID_SELECTED_INDEX;
                rootEventJsons = new ArrayList<>();
                rootEvents = new ArrayList<>();
                JSONObject jsonResults = jsonObject.getJSONObject("results");
                JSONArray eventsArray = jsonResults.getJSONArray("events");
                for (int i = 0; i < eventsArray.length(); i++)
                {
                    rootEventJsons.add(eventsArray.getJSONObject(i).toString());
                    rootEvents.add(new RootEvent(eventsArray.getJSONObject(i)));
                    // Matches by id rather than position, e.g. a selected event with id 42 at old
                    // index 3 that arrives first in the response sets selectedRootEvent to 0.
                    if (selected != null && rootEvents.get(i).getId() == selected.getId())
                    {
                        selectedRootEvent = i;
                    }
                }
            }
            // When success is false the lists are left untouched and false is returned. A JSON
            // error partway through the loop leaves the lists holding the entries added so far.
            isSuccess = success;
        }
        catch (JSONException e)
        {
        }

        // The listener is called even after a failed parse, as long as a list and a cached event
        // exist; it receives null when no event has the cached id.
        if (rootEventListener != null && rootEvents != null && cachedRootEvent != null)
        {
            RootEvent cur = null;
            for (RootEvent rootEvent : rootEvents)
            {
                if (rootEvent.getId() == cachedRootEvent.getId())
                {
                    cur = rootEvent;
                    break;
                }
            }
            rootEventListener.currentRootEvent(cur);
        }
        return isSuccess;
    }


    /**
     * Parse API response for agency organizations
     *
     * @return true if the response was parsed and reported success
     */
    public boolean parseAgencyOrganizations(String responseString)
    {
        boolean isSuccess = false;

        try
        {
            JSONObject jsonObject = new JSONObject(responseString);
            boolean success = jsonObject.getBoolean("success");
            // selectedOrg is not reset here, so after a refresh it indexes into the new list.
            if (success)
            {
                orgs = new ArrayList<>();
                orgJsons = new ArrayList<>();
                JSONObject jsonResults = jsonObject.getJSONObject("results");
                JSONArray orgsArray = jsonResults.getJSONArray("agencies");
                for (int i = 0; i < orgsArray.length(); i++)
                {
                    orgJsons.add(orgsArray.getJSONObject(i).toString());
                    orgs.add(new Organization(orgsArray.getJSONObject(i)));
                }
            }
            isSuccess = success;
        }
        catch (JSONException e)
        {
        }

        return isSuccess;
    }

    /**
     * Rebuilds selections from the JSON saved by setSelectedOrgIndex and the root-event setters,
     * organization first. Each part takes effect only if its list does not exist yet.
     */
    public void prepareForQuickLaunch(LocalDataStorageInterface localStorage)
    {
        String org = localStorage.getFromAppLocal("org_json");
        String rootEvent = localStorage.getFromAppLocal("root_event_json");
        setSelectedOrgByJsonString(org);
        setSelectedRootEventByJsonString(rootEvent);
    }

    /**
     * Selects the organization at the given index and saves it to local storage.
     */
    public void setSelectedOrgIndex(int index)
    {
        // An out-of-range index, or a missing list, leaves all state unchanged.
        if (orgs == null || index < 0 || index >= orgs.size())
        {
            return;
        }
        selectedOrg = index;

        // Events belong to the organization, so the saved event id, config event data, event lists
        // and event index are all dropped before the new organization is persisted.
        getLocalDataManager().removeFromAppLocal("root_event_id");
        getConfigModel().resetEventRelatedCache();
        rootEvents = null;
        rootEventJsons = null;
        // reset select index to default
        selectedRootEvent = INVALID_SELECTED_INDEX;

        String orgId = String.valueOf(orgs.get(selectedOrg).getId());

        // Both the id and the full JSON are saved; prepareForQuickLaunch reads the JSON.
        getLocalDataManager().saveToAppLocal("org_id", orgId);
        String orgJson = getSelectedOrganizationJsonString();
        getLocalDataManager().saveToAppLocal("org_json", orgJson);
    }

    /**
     * Ids are compared as strings. The selected index is set only when an entry matches, to that
     * entry's position. Nothing is saved when there is no match.
     */
    public void setSelectedRootEventById(String agencyEventId)
    {
        // Comparison is textual, e.g. "42" matches an event whose getId() is 42.
        if (rootEvents != null && rootEvents.size() > 0)
        {
            int index = 0;
            for (RootEvent e : rootEvents)
            {
                if (agencyEventId.equals(String.valueOf(e.getId())))
                {
                    selectedRootEvent = index;
                    // save the matching root event
                    getLocalDataManager().saveToAppLocal("root_event_id", String.valueOf(e.getId()));
                    String rootEventJson = getSelectedRootEventJsonString();
                    getLocalDataManager().saveToAppLocal("root_event_json", rootEventJson);
                    break;
                }
                index++;
            }
        }
    }

    public void setSelectedRootEventIndex(int index)
    {
        if (rootEvents == null || index < 0 || index >= rootEvents.size())
        {
            return;
        }
        selectedRootEvent = index;

        // Event-dependent cached data is cleared before the new event is persisted.
        OnSiteApplication.getInstance().getServiceData2().resetEventRelatedCache();

        RootEvent event = rootEvents.get(index);
        // save the selected root event
        String rootEventId = String.valueOf(event.getId());
        getLocalDataManager().saveToAppLocal("root_event_id", rootEventId);
        // Reads the JSON at the index just stored, which the range check above guarantees exists.
        String rootEventJson = getSelectedRootEventJsonString();
        getLocalDataManager().saveToAppLocal("root_event_json", rootEventJson);
    }
}

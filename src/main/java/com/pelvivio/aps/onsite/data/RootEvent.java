/*
 * Models a root event with its sub-events and custom content labels, parsed from JSON by setValue,
 * and formats its date through RootEventDateFormatter. setupAvailableInventory applies a list of
 * sub-event inventory results: it marks each sub-event available or not and sets hasInventory.
 * markInventoryShouldRefresh clears that flag. getJsonObjectForReport builds an event_info payload
 * of product and event ids, and getSubEventById resolves an id to a sub-event.
 */
package com.pelvivio.aps.onsite.data;

import com.pelvivio.aps.onsite.datacenter.service.response.InventoryResult;
import com.pelvivio.aps.onsite.util.RootEventDateFormatter;

import app.log.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RootEvent extends ActiveJSON implements Serializable {

    private static final String TAG = RootEvent.class.getSimpleName();
    private static final long serialVersionUID = 1L;
    private RootEventDateFormatter dateFormatter = new RootEventDateFormatter();
    private long id;
    private String name;
    private String date;
    /**
     * Set by setupAvailableInventory and cleared by markInventoryShouldRefresh; false until
     * inventory has been applied.
     */
    private boolean hasInventory = false;
    private List<SubEvent> subEvents;
    private List<CustomContentLabel> customContentLabels;

    public RootEvent(JSONObject p) throws JSONException {
        super(p);
    }

    public List<CustomContentLabel> getCustomContentLabels() {
        return customContentLabels;
    }

    public String getFormattedDay() {
        // Passes the eventDate string as read from JSON; the field is null when no eventDate was
        // parsed.
        return dateFormatter.getFormattedDay(date);
    }

    public String getFormattedMonth() {
        return dateFormatter.getFormattedMonth(date);
    }

    public String getFormattedWeekday() {
        return dateFormatter.getFormattedWeekday(date);
    }

    public long getId() {
        return id;
    }

    public JSONObject getJsonObjectForReport() throws JSONException {
        // Returns null rather than an empty payload when there are no sub-events. Example: one
        // sub-event with product 7 and id 3 gives
        // {"event_info":[{"product_id":"7","event_id":"3"}]}.
        if (getSubEvents() != null && getSubEvents().size() != 0) {
            JSONArray array = new JSONArray();
            for (SubEvent subEvent : getSubEvents()) {
                Map kvMap = new HashMap<>();
                kvMap.put("product_id", String.valueOf(subEvent.getProductId()));
                kvMap.put("event_id", String.valueOf(subEvent.getId()));
                JSONObject json = new JSONObject(kvMap);
                array.put(json);
            }
            JSONObject rsp = new JSONObject();
            rsp.put("event_info", array);
            return rsp;
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public SubEvent getSubEventById(long id) {
        // Linear scan that returns the first sub-event with the given id, or null when none
        // matches.
        for (SubEvent subEvent : getSubEvents()) {
            if (subEvent.getId() == id) {
                return subEvent;
            }
        }
        return null;
    }

    public List<SubEvent> getSubEvents() {
        return subEvents;
    }

    public boolean hasInventory() {
        return hasInventory;
    }

    public boolean isRootEventInventoryAvailable() {
        // Having no sub-events counts as having no inventory.
        if (subEvents == null || subEvents.isEmpty()) {
            return false;
        }
        boolean available = false;
        for (SubEvent subEvent : subEvents) {
            if (subEvent.isAvailable()) {
                // The loop stops at the first available sub-event.
                available = true;
                break;
            }
        }
        return available;
    }

    public void markInventoryShouldRefresh() {
        hasInventory = false;
    }

    @Override
    protected void setValue(String key, JSONObject p) throws JSONException {
        // Only id, name and eventDate are read from the nested rootEvent object; its other keys
        // are skipped.
        if (key.equals("rootEvent")) {
            JSONObject rootEvent = p.getJSONObject("rootEvent");
            Iterator<String> it = rootEvent.keys();
            while (it.hasNext()) {
                String name = it.next();
                if (name.equals("id")) {
                    id = nullSafeGetId(name, rootEvent);
                } else if (name.equals("name")) {
                    this.name = rootEvent.getString("name");
                } else if (name.equals("eventDate")) {
                    this.date = rootEvent.getString("eventDate");
                }
            }

        } else if (key.equals("subEvents")) {
            // Each subEvents key rebuilds the list from scratch, dropping earlier sub-events along
            // with their availability flags.
            subEvents = new ArrayList<>();
            JSONArray p2 = p.getJSONArray("subEvents");
            for (int i = 0; i < p2.length(); i++) {
                subEvents.add(new SubEvent(p2.getJSONObject(i)));
            }

        } else if (key.equals("onSiteCustomContent")) {
            customContentLabels = new ArrayList<>();
            // A missing or malformed onSiteCustomContent value is logged instead of thrown. The
            // list is then empty or holds the labels added before the failure.
            try {
                JSONArray customContentArr = p.getJSONArray("onSiteCustomContent");
                for (int i = 0; i < customContentArr.length(); i++) {
                    customContentLabels.add(new CustomContentLabel(customContentArr.getJSONObject(i)));
                }
            } catch (JSONException en) {
                Logger.info(getClass(), "custom content is null: " + en.getMessage());
            }
        }
    }

    public void setupAvailableInventory(List<InventoryResult.SubEventInventory> subEventInventoryList) {
        if (subEvents != null && !subEvents.isEmpty()) {
            // Maps product id text to availability; when two entries share a product id, the later
            // one wins.
            HashMap<String, Boolean> map = new HashMap<>();
            if (subEventInventoryList != null && !subEventInventoryList.isEmpty()) {
                for (InventoryResult.SubEventInventory subEventInventory : subEventInventoryList) {
                    map.put(subEventInventory.getProductId(), subEventInventory.isInventoryAvailable());
                }
            }

            for (SubEvent subEvent : subEvents) {
                boolean available = false;
                // Sub-events missing from the inventory list count as unavailable. Example:
                // inventory with product "12" available and sub-events for products 12 and 13
                // marks them true and false.
                Boolean value = map.get(String.valueOf(subEvent.getProductId()));
                if (null != value) {
                    available = value;
                }
                subEvent.setAvailable(available);
            }
        }
        // Set even when there were no sub-events to update.
        hasInventory = true;
    }
}

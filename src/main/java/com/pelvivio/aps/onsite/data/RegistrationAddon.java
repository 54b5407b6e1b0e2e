/*
 * Describes an addon offered during registration, read from a JSON object through setValue:
 * display texts and images, quantity limits, the required, included and multiple-selection flags,
 * the ids of the events it is offered for, and ProductInformation entries built from a nested
 * products array. isAvailableToEvent reports whether a given event id is in that id list. Keys
 * matching no branch are ignored.
 */
package com.pelvivio.aps.onsite.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationAddon extends ActiveJSON implements Serializable {

    public static final String REGISTATION_QUESITONS_SECTION_HEADER = "SECTION_HEADER";

    private static final long serialVersionUID = 1L;
    private static final String TAG = RegistrationAddon.class.getSimpleName();
    private String availability;
    /**
     * Null until an availableToEvents key is read; isAvailableToEvent treats null as not
     * available.
     */
    private List<Long> availableToEvents;
    private String columnLabel;
    private String description;
    private long eventId;
    private String imageThumbnailUrl;
    private String imageUrl;
    private boolean included;
    private int maximumQuantity;
    private int minimumQuantity;
    private boolean multipleSelectionsAllowed;
    private String name;
    private List<ProductInformation> products;
    private boolean required;
    private String type;

    public RegistrationAddon(JSONObject obj) throws JSONException {
        super(obj);

    }

    public String getAvailability() {
        return availability;
    }

    public String getColumnLabel() {
        return columnLabel;
    }

    public String getDescription() {
        return description;
    }

    public String getImageThumbnailUrl() {
        return imageThumbnailUrl;
    }

    public int getMaximumQuantity() {
        return maximumQuantity;
    }

    public String getName() {
        return name;
    }

    public List<ProductInformation> getProducts() {
        return products;
    }

    public String getType() {
        return type;
    }

    public boolean isAvailableToEvent(long eventId) {
        // The long argument is boxed to Long, so contains matches the Long values read from JSON;
        // with availableToEvents [3, 7], an id of 7 gives true and 5 gives false.
        return (availableToEvents != null && availableToEvents.contains(eventId));
    }

    public boolean isMultipleSelectionsAllowed() {
        return multipleSelectionsAllowed;
    }

    public boolean isRequired() {
        return required;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * 
     * Helper function to set the properties by key value pair.
     * 
     * @exception JSONException
     */
    @Override
    protected void setValue(String key, JSONObject obj) throws JSONException {
        if (key.equals("eventId")) {
            // The addon's own event id, kept apart from the availableToEvents list that
            // isAvailableToEvent checks.
            this.eventId = nullSafeGetId(key, obj);
        } else if (key.equals("name")) {
            this.name = obj.getString("name");
        } else if (key.equals("description")) {
            this.description = obj.getString("description");
        } else if (key.equals("type")) {
            this.type = obj.getString("type");
        } else if (key.equals("imageThumbnailUrl")) {
            this.imageThumbnailUrl = obj.getString("imageThumbnailUrl");
        } else if (key.equals("imageUrl")) {
            this.imageUrl = obj.getString("imageUrl");
        } else if (key.equals("availability")) {
            this.availability = obj.getString("availability");
        } else if (key.equals("minimumQuantity")) {
            this.minimumQuantity = obj.getInt("minimumQuantity");
        } else if (key.equals("maximumQuantity")) {
            this.maximumQuantity = obj.getInt("maximumQuantity");
        } else if (key.equals("required")) {
            this.required = obj.getBoolean("required");
        } else if (key.equals("included")) {
            this.included = obj.getBoolean("included");
        } else if (key.equals("multipleSelectionsAllowed")) {
            this.multipleSelectionsAllowed = obj.getBoolean("multipleSelectionsAllowed");

        } else if (key.equals("availableToEvents")) {
            // Each availableToEvents key replaces the whole list; an empty array gives an empty
            // list, for which isAvailableToEvent always returns false.
            this.availableToEvents = new ArrayList<Long>();
            JSONArray events = obj.getJSONArray("availableToEvents");

            for (int i = 0; i < events.length(); i++) {
                Long p = events.getLong(i);
                // Inserting at i, which equals the current size on each pass, appends the ids in
                // array order.
                this.availableToEvents.add(i, p);
            }
        } else if (key.equals("products")) {
            this.products = new ArrayList<ProductInformation>();
            JSONArray products = obj.getJSONArray("products");

            for (int i = 0; i < products.length(); i++) {
                // Each element becomes a ProductInformation; if one fails to parse, the
                // JSONException ends this constructor.
                ProductInformation p = new ProductInformation(products.getJSONObject(i));
                this.products.add(p);
            }

        } else if (key.equals("columnLabel")) {
            // Looks up by the key variable, which equals columnLabel in this branch.
            this.columnLabel = obj.getString(key);
        }
    }
}

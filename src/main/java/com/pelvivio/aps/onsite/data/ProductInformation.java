/*
 * Reads a product's id, name, description, price, available quantity and whether it may be bought
 * more than once from a JSON object through setValue, and exposes most of them through getters.
 * Unlike the price classes, it overrides no required-key list and checks no values, so absent keys
 * leave Java defaults (0, false, null).
 */
package com.pelvivio.aps.onsite.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductInformation extends ActiveJSON {

    private static final String AVAILABLE_QUANTITY_TAG = "availableQuantity";
    private static final long serialVersionUID = 1L;
    private static final String TAG = ProductInformation.class.getSimpleName();
    private int availableQuantity;
    private String description;
    private long id;
    private boolean multiplePurchasesAllowed;
    private String name;
    private double price;

    public ProductInformation(JSONObject obj) throws JSONException {
        super(obj);

    }

    public int getAvailableQuantity() {
        return availableQuantity;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public boolean isMultiplePurchasesAllowed() {
        return multiplePurchasesAllowed;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 
     * Helper function to set the properties by key value pair.
     * 
     * @exception JSONException
     */
    @Override
    protected void setValue(String key, JSONObject obj) throws JSONException {
        // An id of 0 is stored as is here, not rejected, and keys matching no branch are skipped
        // silently.
        if (key.equals("id")) {
            this.id = nullSafeGetId(key, obj);
        } else if (key.equals("price")) {
            this.price = obj.getDouble("price");
        } else if (key.equals("multiplePurchasesAllowed")) {
            this.multiplePurchasesAllowed = obj.getBoolean("multiplePurchasesAllowed");
        } else if (key.equals("name")) {
            this.name = obj.getString("name");
        } else if (key.equals("description")) {
            this.description = obj.getString("description");
        } else if (key.equals(AVAILABLE_QUANTITY_TAG)) {
            // The constant holds the same key string for both the match and the lookup, so the two
            // cannot drift apart.
            this.availableQuantity = obj.getInt(AVAILABLE_QUANTITY_TAG);
        }
    }
}

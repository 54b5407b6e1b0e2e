/*
 * Describes an addon bought with a registration: its product id, names, description, thumbnail
 * URL, quantity and the count recorded as given. These are read from JSON through setValue or set
 * one by one through setters. equal compares two addons by id, quantity and given only, and clone
 * builds a field-by-field copy through the no-argument constructor and the setters.
 */
package com.pelvivio.aps.onsite.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedAddon extends ActiveJSON {

    private static final long serialVersionUID = 1L;
    private static final String TAG = PurchasedAddon.class.getSimpleName();
    private String description;
    private int given;
    /**
     * Package-visible, unlike the other fields; setValue fills it from the JSON key productId.
     */
    long id;
    private String imageThumbnailUrl;
    private String name;
    private String productName;
    private int quantity;

    /**
     * Creates an empty addon without parsing any JSON; clone depends on this constructor.
     */
    public PurchasedAddon() {
    }

    public PurchasedAddon(JSONObject obj) throws JSONException {
        super(obj);
    }

    public boolean equal(PurchasedAddon in) {
        // Name, product name, description and image are not compared, so two addons with the same
        // id, quantity and given count are equal even if their texts differ; a null argument
        // throws NullPointerException.
        if ((in.getId() == this.id) && (in.getQuantity() == this.quantity) && (in.getGiven() == this.given)) {
            return true;
        } else {
            return false;
        }

    }

    public int getGiven() {
        return given;
    }

    public long getId() {
        return id;
    }

    public String getImageThumbnailUrl() {
        return imageThumbnailUrl;
    }

    public String getName() {
        return name;
    }

    public String getProductName() {
        return productName;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setGiven(int given) {
        this.given = given;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setImageThumbnailUrl(String imageThumbnailUrl) {
        this.imageThumbnailUrl = imageThumbnailUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * 
     * Helper function to set the properties by key value pair.
     * 
     * @exception JSONException
     */
    @Override
    protected void setValue(String key, JSONObject obj) throws JSONException {
        // The JSON key is productId, but the value is stored in id; keys matching no branch are
        // ignored.
        if (key.equals("productId")) {
            this.id = nullSafeGetId(key, obj);
        } else if (key.equals("name")) {
            this.name = obj.getString("name");
        } else if (key.equals("productName")) {
            this.productName = obj.getString("productName");
        } else if (key.equals("description")) {
            this.description = obj.getString("description");
        } else if (key.equals("imageThumbnailUrl")) {
            this.imageThumbnailUrl = obj.getString("imageThumbnailUrl");
        } else if (key.equals("quantity")) {
            this.quantity = obj.getInt("quantity");
        } else if (key.equals("given")) {
            this.given = obj.getInt("given");
        }

    }

    @Override
    public PurchasedAddon clone() {
        // Copies the seven fields declared here through setters instead of calling super.clone;
        // the String values are shared between the two objects.
        PurchasedAddon out = new PurchasedAddon();
        out.setName(this.name);
        out.setId(this.id);
        out.setImageThumbnailUrl(this.imageThumbnailUrl);
        out.setProductName(this.productName);
        out.setDescription(this.description);
        out.setQuantity(this.quantity);
        out.setGiven(this.given);
        return out;
    }
}

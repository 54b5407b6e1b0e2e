/*
 * Reads one product line of an order's prices from a JSON object: productId, basePrice and
 * quantity are each checked as they are read, and an optional coupon object marks the line as
 * discounted and supplies the promotion amount and name. PriceInformation builds one of these per
 * entry of its productPrices object and sums their base prices. Unrecognised keys are logged at
 * info level and skipped.
 */
package com.pelvivio.aps.onsite.data;

import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductPriceInformation extends ActiveJSON {

    private static final String TAG = ProductPriceInformation.class.getSimpleName();
    private double basePrice;
    private boolean hasDiscount;
    private long productId;
    private double promotionDiscount;
    private String promotionName;
    private int quantity;

    public ProductPriceInformation(JSONObject obj) throws JSONException {
        super(obj);
    }

    public double getBasePrice() {
        return basePrice;
    }

    @Override
    List<String> getMustHaveKeys() {
        ArrayList<String> keys = new ArrayList<String>();
        keys.add("productId");
        keys.add("basePrice");
        keys.add("quantity");
        return keys;
    }

    public long getProductId() {
        return productId;
    }

    public double getPromotionDiscount() {
        return promotionDiscount;
    }

    public String getPromotionName() {
        return promotionName;
    }

    public boolean isHasDiscount() {
        return hasDiscount;
    }

    /**
     * A value of 0 counts as missing for both productId and quantity; any other key passes.
     */
    void isKeyValueValid(String key, long id) throws JSONException {
        if (key.equals("productId") && (id == 0))
            throwMissingKeyValueException(key);
        else if (key.equals("quantity") && (id == 0))
            throwMissingKeyValueException(key);

    }

    public void setHasDiscount(boolean hasDiscount) {
        this.hasDiscount = hasDiscount;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public void setPromotionDiscount(double promotionDiscount) {
        this.promotionDiscount = promotionDiscount;
    }

    public void setPromotionName(String promotionName) {
        this.promotionName = promotionName;
    }

    /**
     * 
     * Helper function to set the properties by key value pair.
     * 
     * @exception JSONException
     */
    @Override
    protected void setValue(String key, JSONObject obj) throws JSONException {
        if (key.equals("productId")) {
            productId = nullSafeGetId(key, obj);
            isKeyValueValid(key, productId);
        } else if (key.equals("quantity")) {
            quantity = obj.getInt("quantity");
            // The int quantity widens to long, so the long overload is chosen: a quantity of 0
            // throws, while a negative quantity passes.
            isKeyValueValid(key, quantity);
        } else if (key.equals("basePrice")) {
            basePrice = obj.getDouble("basePrice");
            // basePrice is a double, so the double overload runs and only a negative price throws.
            isKeyValueValid(key, basePrice);
        } else if (key.equals("coupon")) {
            // has discount coupon
            JSONObject coupon = obj.getJSONObject("coupon");
            // The presence of a coupon object alone sets hasDiscount; it must hold both amount and
            // name, or getDouble or getString throws JSONException.
            hasDiscount = true;
            promotionDiscount = coupon.getDouble("amount");
            promotionName = coupon.getString("name");
        } else {
            Logger.info(this.getClass(), TAG + " Skipped key " + key);
        }
    }

    void isKeyValueValid(String key, double value) throws JSONException {
        if (key.equals("basePrice") && (value < 0))
            throwMissingKeyValueException(key);

    }
}

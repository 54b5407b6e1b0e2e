/*
 * Holds the price breakdown of an order read from a JSON object: setValue maps each recognised key
 * onto a field, building ProductPriceInformation entries from the nested productPrices object and
 * SurchargeInformation entries from the surcharges array. After super(obj), the constructor checks
 * that the order's base price equals the rounded sum of the product base prices. Product entries
 * are stored twice, once by the productId read from each entry and once by their key in the JSON
 * object, and the check uses the second map. Coupons come from the requestedCoupons array and can
 * be replaced through setters, and cloneMySelf returns a deep copy made through Java
 * serialization.
 */
package com.pelvivio.aps.onsite.data;

import app.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceInformation extends ActiveJSON {

    private static final long serialVersionUID = 1L;
    private static final String TAG = PriceInformation.class.getSimpleName();
    private double basePrice;
    private ArrayList<String> couponApplied;
    /**
     * Starts as an empty string, not null, so getCouponToApply returns "" until setCouponToApply
     * is called.
     */
    private String couponToApply = "";
    private boolean inventoryReserved;
    private long orderId;
    /**
     * Holds the same ProductPriceInformation objects as productPricesOrigin, keyed by the
     * productId read from each entry; two entries with one productId leave only the later one
     * here.
     */
    private Map<Long, ProductPriceInformation> productPrices; // key: productId
    /**
     * Keyed by the property names of the productPrices JSON object, so it keeps every entry even
     * when product ids repeat; validateBasePrice sums over this map.
     */
    private Map<String, ProductPriceInformation> productPricesOrigin;

    private ArrayList<SurchargeInformation> surcharges;
    private double totalDiscount;

    private double totalFees;

    public PriceInformation(JSONObject obj) throws JSONException {
        super(obj);
        // validate the base price against the detail.
        validateBasePrice();
    }

    private void validateBasePrice() throws JSONException {
        double sum = 0;

        // get the products price total.
        for (ProductPriceInformation p : productPricesOrigin.values()) {
            sum = sum + p.getBasePrice();
        }
        // The sum is rounded half up to two decimals before the exact comparison, which absorbs
        // binary error: 19.99 + 5.01 comes out near 25.0, rounds to 25.00 and matches a basePrice
        // of 25.0; a sum of 25.004 also gives 25.00, while 25.006 gives 25.01 and throws.
        double x = new BigDecimal(sum).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        // A mismatch aborts construction with a JSONException whose message shows basePrice cast
        // to float and the unrounded sum.
        if (x != basePrice)
            throw new JSONException("basePrice: " + (float) basePrice + "is not equal the sum of all product base price: "
                    + sum);
        // A discount larger than the base price is only logged at debug level; it does not fail
        // construction.
        if (totalDiscount > basePrice) {
            Logger.debug(this.getClass(), TAG + " basePrice: " + basePrice + "is smaller than total discount: "
                    + totalDiscount);
        }

    }

    /*
     * Deep copy through serialization.
     */
    public PriceInformation cloneMySelf() throws IOException, ClassNotFoundException {
        PriceInformation self = null;

        // Write the object out to a byte array
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        // Everything reachable from this object is written, so every field's type must be
        // serializable or writeObject throws NotSerializableException, an IOException; the copy
        // shares no maps, lists or entries with the original.
        out.writeObject(this);

        // Make an input stream from the byte array and read a copy of the object back in
        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        ObjectInputStream in = new ObjectInputStream(bis);
        self = (PriceInformation) in.readObject();

        return self;
    }

    public double getBasePrice() {
        return basePrice;
    }

    public ArrayList<String> getCouponApplied() {
        // Creates an empty list on first use so callers never get null; the stored list itself is
        // returned, so changes to it change this object.
        if (couponApplied == null) {
            couponApplied = new ArrayList<String>();
        }
        return couponApplied;
    }

    public String getCouponToApply() {
        return couponToApply;
    }

    @Override
    List<String> getMustHaveKeys() {
        // Builds a new list on each call naming the keys this class requires; the price key is
        // baseOrderPrice, not basePrice.
        ArrayList<String> keys = new ArrayList<String>();
        keys.add("orderId");
        keys.add("baseOrderPrice");
        keys.add("productPrices");
        return keys;
    }

    public long getOrderId() {
        return orderId;
    }

    public Map<Long, ProductPriceInformation> getProductPrices() {
        return productPrices;
    }

    public double getSurchargeTotal() {
        double total = 0d;
        // With no surcharges key the list stays null, and the total is 0.
        if (getSurcharges() != null) {
            for (SurchargeInformation list : getSurcharges()) {
                total = total + Double.valueOf(list.getTotalAmount());
            }
        }

        return total;
    }

    public ArrayList<SurchargeInformation> getSurcharges() {
        return surcharges;
    }

    public double getTotalDiscount() {
        return totalDiscount;
    }

    public double getTotalFees() {
        return totalFees;
    }

    void isKeyValueValid(String key, long id) throws JSONException {
        // An orderId of 0 counts as missing and throws.
        if (key.equals("orderId") && (id == 0))
            throwMissingKeyValueException(key);
    }

    public void setCouponApplied(ArrayList<String> couponsApplied) {
        this.couponApplied = null;
        // Stores the caller's list itself, not a copy; null is accepted, and getCouponApplied then
        // replaces it with a new empty list.
        this.couponApplied = couponsApplied;
    }

    public void setCouponToApply(String couponApplied) {
        this.couponToApply = couponApplied;
    }

    /**
     * 
     * Helper function to set the properties by key value pair.
     * 
     * @exception JSONException
     */
    @Override
    protected void setValue(String key, JSONObject obj) throws JSONException {
        // Keys that match no branch are ignored without logging.
        if (key.equals("orderId")) {
            orderId = nullSafeGetId(key, obj);
            isKeyValueValid(key, orderId);

        } else if (key.equals("baseOrderPrice")) {
            basePrice = obj.getDouble("baseOrderPrice");
            // basePrice is a double, so the double overload runs: only a negative value throws,
            // and 0 passes.
            isKeyValueValid(key, basePrice);

        } else if (key.equals("totalAmountOfFeesAdded")) {
            totalFees = obj.getDouble("totalAmountOfFeesAdded");

        } else if (key.equals("totalAmountOfDiscount")) {
            totalDiscount = obj.getDouble("totalAmountOfDiscount");

        } else if (key.equals("inventoryReservation")) {
            inventoryReserved = obj.getBoolean("inventoryReservation");

        } else if (key.equals("requestedCoupons")) {
            JSONArray coupons = obj.getJSONArray("requestedCoupons");
            // Each requestedCoupons key starts a new list, and empty strings are dropped, so ["A",
            // "", "B"] gives [A, B].
            couponApplied = new ArrayList<String>();
            for (int j = 0; j < coupons.length(); j++) {
                String coupon = coupons.getString(j);
                if (coupon != null && !"".equals(coupon)) {
                    couponApplied.add(coupon);
                }
            }

        } else if (key.equals("productPrices")) {
            // Both maps are rebuilt here and filled with the same instances, one per nested
            // object; an entry that fails its own checks throws a JSONException out of this
            // constructor.
            productPrices = new HashMap<Long, ProductPriceInformation>();
            productPricesOrigin = new HashMap<String, ProductPriceInformation>();
            JSONObject prices = obj.getJSONObject("productPrices");
            Iterator<?> keys = prices.keys();
            while (keys.hasNext()) {
                String key2 = (String) keys.next();
                JSONObject jsonObj = prices.getJSONObject(key2);

                ProductPriceInformation p = new ProductPriceInformation(jsonObj);
                // use p.getProductId instead of String key
                productPrices.put(p.getProductId(), p);
                productPricesOrigin.put(key2, p);
            }

        } else if (key.equals("surcharges")) {
            // Each element of the array becomes one SurchargeInformation, kept in array order;
            // getSurchargeTotal adds up their amounts.
            surcharges = new ArrayList<SurchargeInformation>();
            JSONArray s = obj.getJSONArray("surcharges");
            for (int j = 0; j < s.length(); j++) {
                SurchargeInformation p = new SurchargeInformation(s.getJSONObject(j));
                surcharges.add(p);
            }
        }
    }

    /**
     * Overload used for double values; only a negative baseOrderPrice is rejected.
     */
    void isKeyValueValid(String key, double value) throws JSONException {
        if (key.equals("baseOrderPrice") && (value < 0))
            throwMissingKeyValueException(key);
    }
}

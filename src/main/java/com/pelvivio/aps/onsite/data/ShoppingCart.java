/*
 * Holds one shared checkout cart for the whole process: the registrations being bought, the
 * payment details and the price information returned for the order. Callers add registrations,
 * store price data with setPriceInformation, and may push per-product base prices onto the cart's
 * registrations with setProductsPriceInformation. generateJSONParams then builds the request body
 * from the user session, coupon state, the first registration's organization and every
 * registration. When it is not a coupon request, it also adds the order amount and payment.
 * destroy drops the cart, so the next getInstance starts over with an empty list and a fresh
 * PaymentInfo.
 */
package com.pelvivio.aps.onsite.data;

import com.pelvivio.aps.onsite.OnSiteApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import onsite.module.user.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCart
{
    /**
     * Created lazily by getInstance and cleared by destroy.
     */
    private static ShoppingCart instance;

    private List<Registration> registrations = new ArrayList<Registration>();// Registration cart.
    private PaymentInfo paymentInfo;
    private PriceInformation priceInformation;

    /**
     * Kept apart from the registrations list; generateJSONParams never reads it.
     */
    private Registration workingRegistration;

    private ShoppingCart()
    {
    }

    /**
     * Sets the price on every registration whose sub-event has this product id, so two
     * registrations for the same product both change; if none match, nothing changes.
     */
    private void setPriceWithProductId(long id, double basePrice)
    {
        for (Registration reg : registrations)
        {
            if (reg.getSubEvent().getProductId() == id)
            {
                reg.setPriceForSubEvent(basePrice);
            }
        }
    }

    public static void destroy()
    {
        instance = null;
    }

    /**
     * Synchronized so that two threads making the first call share one cart. Only paymentInfo is
     * set up here; priceInformation stays null until it is set.
     */
    public static synchronized ShoppingCart getInstance()
    {
        if (instance == null)
        {
            instance = new ShoppingCart();
            instance.paymentInfo = new PaymentInfo();
        }
        return instance;
    }

    /**
     * Duplicates are judged by Registration.equals. A registration that is already present is not
     * added again, but the method still returns true, so true means the registration is now in the
     * cart.
     */
    public boolean addRegistration(Registration registration)
    {
        if (!registrations.contains(registration))
        {
            return registrations.add(registration);
        }
        return true;
    }

    /**
     * Each registration's head shot and fingerprint are deleted before the list is emptied. The
     * price information is also dropped, so the next request carries no coupon data until new
     * prices are set.
     */
    public void clearRegistrations()
    {
        for (Registration registration : registrations)
        {
            registration.deleteHeadShootAndFingerPrint();
        }
        registrations.clear();
        priceInformation = null;
    }

    /**
     * The order amount and payment are added only when applyCoupon is false, and that path reads
     * priceInformation directly, so price information must already be set for it.
     */
    public JSONObject generateJSONParams(boolean applyCoupon) throws JSONException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        // Add user info to base json request.
        params.put("user", new JSONObject(getUserInfoParams()));
        // Add coupon information.
        Map<String, Object> couponInfo = new HashMap<String, Object>();

        // Collect coupons from the price information.
        if (priceInformation != null)
        {
            String couponToApply = priceInformation.getCouponToApply();
            ArrayList<String> couponApplied = priceInformation.getCouponApplied();
            // A coupon is sent only when it is non-empty, not already applied and applyCoupon is
            // true. For example, a coupon to apply of "SAVE" with "SAVE" already in the applied
            // list yields toApplyCoupon null.
            if (!"".equals(couponToApply) && !couponApplied.contains(couponToApply) && applyCoupon)
            {
                couponInfo.put("toApplyCoupon", couponToApply);
            }
            else
            {
                couponInfo.put("toApplyCoupon", null);
            }
            JSONArray couponAppliedArray = new JSONArray();
            for (int index = 0; index < couponApplied.size(); index++)
            {
                couponAppliedArray.put(index, couponApplied.get(index));
            }
            couponInfo.put("requestedCoupons", couponAppliedArray);
        }
        // Add coupon infomration to base json request.
        params.put("coupon", new JSONObject(couponInfo));

        Map<String, Object> orgParams = new HashMap<String, Object>();
        if (getRegistrations() != null && getRegistrations().size() > 0)
        {
            // The organization is taken from the first registration only, and org_uuid is always
            // the empty string.
            orgParams.put("org_id", registrations.get(0).getOrganization().getId());
            orgParams.put("org_uuid", "");
            orgParams.put("org_name", nullSafeGet(registrations.get(0).getOrganization().getName()));
        }
        params.put("organization", new JSONObject(orgParams));

        // Add the registrations information.
        JSONArray registrationsArray = new JSONArray();
        for (int i = 0; i < registrations.size(); i++)
        {
            registrationsArray.put(i, registrations.get(i).toJsonObject());
        }
        params.put("registrations", registrationsArray);

        if (!applyCoupon)
        {
            // Add the amount of the order.
            double otherFee;
            // Payment type 1 adds the total fees to the base price. For example, with base 50,
            // fees 5 and discount 10, type 1 sends 45 and any other type sends 40.
            if (paymentInfo.getPaymentType() == 1)
            {
                otherFee = priceInformation.getBasePrice() + priceInformation.getTotalFees();
            }
            else
            {
                otherFee = priceInformation.getBasePrice();
            }

            params.put("order_amount", otherFee - priceInformation.getTotalDiscount());

            // Add the order id.
            params.put("order_id", priceInformation.getOrderId());

            // Add the payment information.
            params.put("payment", paymentInfo.toJsonObject());
        }
        else if (priceInformation != null)
        {
            // Add the order id.
            params.put("order_id", priceInformation.getOrderId());
        }

        return new JSONObject(params);
    }

    public PaymentInfo getPaymentInfo()
    {
        return paymentInfo;

    }

    public PriceInformation getPriceInformation()
    {
        return priceInformation;
    }

    /**
     * Returns the cart's own list, so changes made by the caller change the cart.
     */
    public List<Registration> getRegistrations()
    {
        return registrations;
    }

    public Registration getWorkingRegistration()
    {
        return workingRegistration;
    }

    public void resetPaymentInfo()
    {
        paymentInfo = null;
        paymentInfo = new PaymentInfo();
    }

    public void setPriceInformation(PriceInformation priceInformation)
    {
        this.priceInformation = priceInformation;
    }

    /**
     * Only updates the prices on matching registrations; the object passed in is not stored, so
     * setPriceInformation is still needed for generateJSONParams.
     */
    public void setProductsPriceInformation(PriceInformation priceInformation)
    {
        Set<Long> productIds = priceInformation.getProductPrices().keySet();
        for (Long productId : productIds)
        {
            double basePrice = priceInformation.getProductPrices().get(productId).getBasePrice();
            setPriceWithProductId(productId, basePrice);
        }
    }

    public void setWorkingRegistration(Registration workingRegistration)
    {
        this.workingRegistration = workingRegistration;
    }

    /**
     * Replaces the entry at that index; the position must already exist in the list.
     */
    public void updateRegistration(int position, Registration registration)
    {
        this.registrations.set(position, registration);
    }

    /**
     * Collect properties of agency PersonInfo to construct a MAP structure and prepare to transform
     * it to JSONObject soon.
     */
    private Map<String, String> getUserInfoParams()
    {
        Map<String, String> params = new HashMap<String, String>();
        // The user id comes from the application's agency person info and the username from the
        // current user session.
        params.put("user_id", OnSiteApplication.getInstance().getServiceData2().getAgencyPersonInfo().getEnterprisePersonId());
        params.put("username", UserSession.getInstance().getUserName());
        return params;
    }
    
    private String nullSafeGet(String string)
    {
        return string == null ? "" : string;
    }

}

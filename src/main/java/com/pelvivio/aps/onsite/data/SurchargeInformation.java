/*
 * Holds one surcharge line as a name and a total amount, both kept as strings exactly as read from
 * JSON; all other keys are ignored.
 */
package com.pelvivio.aps.onsite.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SurchargeInformation extends ActiveJSON implements Serializable
{
    private static final String TAG = SurchargeInformation.class.getSimpleName();
    String name;

    String totalAmount;

    public SurchargeInformation(JSONObject jsonObject) throws JSONException
    {
        super(jsonObject);
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the totalAmount
     */
    public String getTotalAmount()
    {
        return totalAmount;
    }

    /**
     * getString throws if the value under either key is missing.
     */
    @Override
    protected void setValue(String key, JSONObject object) throws JSONException
    {
        if (key.equals("name"))
        {
            this.name = object.getString(key);
        }
        else if (key.equals("totalAmount"))
        {
            this.totalAmount = object.getString(key);
        }
    }
}

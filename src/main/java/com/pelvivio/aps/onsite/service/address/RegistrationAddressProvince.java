package com.pelvivio.aps.onsite.service.address;

import com.pelvivio.aps.onsite.data.ActiveJSON;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One option of an address field, read from the field's options
 *
 * <pre>
 *    {
 *         "fieldOptionValue": "AB",
 *         "id": 1,
 *         "fieldOptionLabel": "Alberta"
 *     },
 * </pre>
 */
public class RegistrationAddressProvince extends ActiveJSON implements
        Serializable, Comparable<RegistrationAddressProvince> {

    private static final long serialVersionUID = 1L;

    /**
     * JSON_TAG_ keys from JSON file
     */
    private static final String JSON_TAG_VALUE = "fieldOptionValue";
    private static final String JSON_TAG_LABEL = "fieldOptionLabel";

    /**
     * Name of the Province, should be end-user friendly name
     */
    String name;
    /**
     * Name of the Province's Abbreviation
     */
    String abbreviation;

    /**
     * The label of the Province, translated depends on language
     */
    String label;

    /**
     * Fields are filled from the JSON through setValue. Only fieldOptionValue and fieldOptionLabel
     * are kept.
     */
    public RegistrationAddressProvince(JSONObject result) throws JSONException {
        super(result);
    }

    /**
     * Gets abbreviation.
     *
     * @return the abbreviation
     */
    public String getAbbreviation() {
        return nullSafeGet(abbreviation);
    }

    /**
     * Gets label.
     *
     * @return the label
     */
    public String getLabel() {
        return nullSafeGet(label);
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        return nullSafeGet(name);
    }

    /**
     * Sets label.
     *
     * @param label the label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    protected void setValue(String key, JSONObject result) throws JSONException {
        // This value becomes the last segment of the translation key
        // "stateProvince.displayName.<country>.<abbreviation>". It must match the bundle exactly.
        if (key.equals(JSON_TAG_VALUE)) { // e.g. AL
            this.abbreviation = result.getString(key);
        } else if (key.equals(JSON_TAG_LABEL)) { // e.g. Alaska
            this.name = result.getString(key);
        }
    }

    /**
     * Orders by fieldOptionLabel, not by the translated label, and is case-sensitive.
     * RegistrationAddressField sorts its provinces before translations are applied.
     */
    @Override
    public int compareTo(RegistrationAddressProvince another) {
        // Alphabetical, typically for name
        return this.getName().compareTo(another.getName());
    }
}

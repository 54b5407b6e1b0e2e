package com.pelvivio.aps.onsite.service.address;

import com.pelvivio.aps.onsite.data.ActiveJSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RegistrationAddressField holds the address details of one field: the field
 * name and validation info. If a field has options, then there will be a list
 * of RegistrationAddressProvince objects and the options displayed for
 * selection
 *
 * <pre>
 * {
 *   "name": "Address 2",
 *       "hasOptions": false,
 *       "label": "BUILDING_NUMBER",
 *       "required": false,
 *       "countryCode": "US",
 *       "customValidationRegex": null,
 *       "validationRegex": "^[A-Za-z0-9\\s()#&\\-.,\\/\\\\]{0,30}$",
 *       "validationMessage": null,
 *       "addressPart": "line2",
 *       "options": null
 * }
 * </pre>
 */
public class RegistrationAddressField extends ActiveJSON implements
        Serializable, Comparable<RegistrationAddressField> {

    private static final long serialVersionUID = 1L;

    /**
     * JSON_TAG_ keys from JSON file
     */
    private static final String JSON_TAG_NAME = "name";
    private static final String JSON_TAG_ADDRESSPART = "addressPart";
    private static final String JSON_TAG_REQUIRED = "required";
    private static final String JSON_TAG_COUNTRYCODE = "countryCode";
    private static final String JSON_TAG_VALIDATION_REGEX = "validationRegex";
    private static final String JSON_TAG_OPTIONS = "options";

    /**
     * The name of the Field
     */
    String name;
    /**
     * Internal addressPart name
     *
     * See ADDRESSFIELD_ const below for actual address part names
     */
    String addressPart;
    /**
     * If the field is required when editing or creating addresses, false if
     * don't know
     */
    boolean required;
    /**
     * The country code of the field
     */
    String countryCode;
    /**
     * Canonical regular expression that must be followed for this field
     */
    String validationRegex;
    /**
     * Whether the options member is populated
     */
    boolean hasProvince;
    /**
     * List of RegistrationAddressProvince objects describing the options
     */
    List<RegistrationAddressProvince> provinceList;
    /**
     * The label of the Field, translated depends on language
     */
    String label;

    /**
     * Options are gathered while super(result) runs, so the province list can only be sorted after
     * it returns. Provinces are ordered by their untranslated name. Labels set later by the helper
     * do not re-sort them.
     */
    public RegistrationAddressField(JSONObject result) throws JSONException {
        super(result);
        if (this.isHasProvince()) {
            Collections.sort(provinceList);
        }
    }

    /**
     * internal use, used to determine field order
     *
     * See ADDRESSFIELD_ const below for actual address part names
     */
    String[] fieldsInOrder = new String[]{ADDRESSFIELD_LINE_1,
            ADDRESSFIELD_LINE_2, ADDRESSFIELD_LINE_2_2, ADDRESSFIELD_CITY, ADDRESSFIELD_CITY_2,
            ADDRESSFIELD_STATE, ADDRESSFIELD_STATE_2, ADDRESSFIELD_ZIP};

    /**
     * We show field in certain order and some are defined in the json
     * as a different name
     */
    public static final String ADDRESSFIELD_LINE_1 = "line1";
    public static final String ADDRESSFIELD_LINE_2 = "line2";
    public static final String ADDRESSFIELD_LINE_2_2 = "line2.2";
    public static final String ADDRESSFIELD_CITY = "city";
    public static final String ADDRESSFIELD_CITY_2 = "city.2";
    /**
     * Country is not in fieldsInOrder. It gets index 0 and sorts together with line1.
     */
    public static final String ADDRESSFIELD_COUNTRY = "country";
    public static final String ADDRESSFIELD_STATE = "stateProvince";
    public static final String ADDRESSFIELD_STATE_2 = "stateProvnce.2";
    public static final String ADDRESSFIELD_ZIP = "postalCode";

    /**
     * Gets address part index.
     *
     * @param addressPart the address part
     * @return the address part index
     */
    private int getAddressPartIndex(final String addressPart) {
        // Any part not in fieldsInOrder, including an empty one, gets index 0, the same as line1.
        // It therefore sorts before line2. The indices stay within 0 to 7, so subtracting them in
        // compareTo cannot overflow.
        int index = 0;
        for (int i = 0; i < fieldsInOrder.length; i++) {
            if (addressPart.equals(fieldsInOrder[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Gets address part.
     *
     * @return the address part
     */
    public String getAddressPart() {
        return nullSafeGet(addressPart);
    }

    /**
     * Gets country code.
     *
     * @return the country code
     */
    public String getCountryCode() {
        return nullSafeGet(countryCode);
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
     * Gets province list.
     *
     * @return the province list
     */
    public List<RegistrationAddressProvince> getProvinceList() {
        return provinceList;
    }

    /**
     * Gets validation regex.
     *
     * @return the validation regex
     */
    public String getValidationRegex() {
        return nullSafeGet(this.validationRegex);
    }

    @Override
    protected void init() {
        // setValue adds options to this list, so it must exist before any "options" key is
        // handled. If the superclass constructor calls init, a field initializer would not help:
        // it runs only after that constructor returns, so it would be too late for setValue and
        // would also replace the filled list.
        this.provinceList = new ArrayList<>();
    }

    /**
     * Is has province boolean.
     *
     * @return the boolean
     */
    public boolean isHasProvince() {
        return hasProvince;
    }

    /**
     * Is required boolean.
     *
     * @return the boolean
     */
    public boolean isRequired() {
        return required;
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
        // Keys not listed here are ignored.
        if (key.equals(JSON_TAG_NAME)) {
            name = result.getString(key);
        } else if (key.equals(JSON_TAG_ADDRESSPART)) {
            addressPart = result.getString(key);
        } else if (key.equals(JSON_TAG_REQUIRED)) {
            required = result.getBoolean(key);
        } else if (key.equals(JSON_TAG_COUNTRYCODE)) {
            countryCode = result.getString(key);
        } else if (key.equals(JSON_TAG_VALIDATION_REGEX)) {
            validationRegex = result.getString(key);
        } else if (key.equals(JSON_TAG_OPTIONS)) { // If there are options
            // Set as soon as the key is handled, even for an empty array. A value that is not an
            // array, such as JSON null, makes getJSONArray throw JSONException.
            hasProvince = true;
            JSONArray provinceJsonArray = result.getJSONArray(JSON_TAG_OPTIONS);
            for (int i = 0; i < provinceJsonArray.length(); i++) {
                JSONObject provinceJson = provinceJsonArray.getJSONObject(i);
                RegistrationAddressProvince province = new RegistrationAddressProvince(
                        provinceJson);
                provinceList.add(province);
            }
        }
    }

    /**
     * Orders the fields by the position of their address part in
     * fieldsInOrder
     *
     * @param another the field to compare with
     * @return the result
     */
    @Override
    public int compareTo(RegistrationAddressField another) {
        // Compare the indexed of the first field to the second
        return getAddressPartIndex(this.getAddressPart())
                - getAddressPartIndex(another.getAddressPart());
    }
}

/*
 * Holds one registration form question parsed from JSON: setValue copies each recognised key into
 * a field, and the type constants give the question kinds that the type field is compared against.
 * Callers read the parsed values through getters and record the user's response with setAnswer.
 * For text and multi-option questions, getAnswer can fall back to the default value and keeps that
 * fallback. cloneSelf produces an independent copy through serialization, and toJSonObject emits
 * only the id and the mobile flag.
 */
package com.pelvivio.aps.onsite.data;

import app.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationQuestion extends ActiveJSON implements Serializable {

    public static final String TAG_TYPE = "type";
    /**
     * Several kinds have two spellings, a plain one and a PARTICIPANT_-prefixed one, so a
     * comparison against one spelling alone misses the other.
     */
    public static final String QUESTION_TYPE_NAME = "NAME_QUESTION";
    public static final String QUESTION_TYPE_NAME_2 = "PARTICIPANT_NAME_QUESTION";
    public static final String QUESTION_TYPE_EMAIL = "EMAIL_QUESTION";
    public static final String QUESTION_TYPE_EMAIL_2 = "PARTICIPANT_EMAIL_QUESTION";
    public static final String QUESTION_TYPE_TELEPHONE = "TELEPHONE_QUESTION";
    public static final String QUESTION_TYPE_TSHIRT = "TSHIRT_QUESTION";
    public static final String QUESTION_TYPE_ADDRESS = "ADDRESS_QUESTION";
    public static final String QUESTION_TYPE_ADDRESS_2 = "PARTICIPANT_ADDRESS_QUESTION";
    public static final String QUESTION_TYPE_DOB = "PARTICIPANT_DATE_OF_BIRTH_QUESTION";
    public static final String QUESTION_TYPE_GENDER = "GENDER_QUESTION";
    public static final String QUESTION_TYPE_GENDER_2 = "PARTICIPANT_GENDER_QUESTION";
    public static final String QUESTION_TYPE_DATE = "DATE_TIME_QUESTION";
    public static final String QUESTION_TYPE_TEXT = "TEXT_QUESTION";
    public static final String QUESTION_TYPE_MULTI_OPTION = "MULTI_OPTION_QUESTION";
    public static final String QUESTION_TYPE_SECTION_HEADER = "SECTION_HEADER";
    private static final long serialVersionUID = 1L;
    private static final String TAG = RegistrationQuestion.class.getSimpleName();
    private long id;
    private long formId;
    private String label;
    private boolean required;
    private boolean mobile;
    private String type;
    private String defaultValue;
    /**
     * Option labels for a multi-option question, taken only from the first nested array of the
     * JSON value.
     */
    private String[] domainValues;
    /**
     * Filled from a flat JSON array, unlike domainValues; the two arrays are parsed separately, so
     * their lengths are never checked against each other.
     */
    private String[] domainIds;
    private String answer;
    private String priceType;
    private String categoryName;
    private int maxLength;
    /**
     * Transient, so serialization skips it and a copy made by cloneSelf has null categories.
     */
    private transient JSONArray categories;
    /**
     * Maps product name to product id. It is created on the first non-empty mobileProducts value
     * and is added to, not replaced, when that key is set again.
     */
    private Map<String, Long> mobileProducts;
    private boolean validate;
    /**
     * A non-empty array marks this as a secondary question (see isSecondaryQuestion).
     */
    private String[] conditionalMultiOptionResponseIds;
    private boolean isSubQuestionSelected = false;
    private String formType;

    public RegistrationQuestion(JSONObject p) throws JSONException {
        super(p);
    }

    // Deep copy through Java serialization
    public RegistrationQuestion cloneSelf() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        // Writes this object together with every non-transient field of this class, so the arrays
        // and the mobileProducts map end up duplicated rather than shared.
        out.writeObject(this);

        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        ObjectInputStream in = new ObjectInputStream(bis);

        // readObject rebuilds a new object graph from the bytes; a failure while writing or
        // reading propagates as the declared Exception.
        return (RegistrationQuestion) in.readObject();
    }

    public String getAnswer() {
        // The default is stored as the answer only for text and multi-option questions that have
        // no answer yet and a non-empty default. Example: type TEXT_QUESTION, answer null and
        // defaultValue "Blue" set answer to "Blue".
        if (type != null && (type.equals(RegistrationQuestion.QUESTION_TYPE_TEXT) ||
                type.equals(RegistrationQuestion.QUESTION_TYPE_MULTI_OPTION)) && answer == null &&
                !getDefaultValue().isEmpty()) {
            answer = getDefaultValue();
        }
        // Line feeds are removed only from the returned value and the stored answer keeps them,
        // e.g. a stored "a\nb" is returned as "ab".
        return nullSafeGet(answer).replaceAll("\n", "");
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String[] getConditionalMultiOptionResponseIds() {
        return conditionalMultiOptionResponseIds;
    }

    public String getDefaultValue() {
        return nullSafeGet(defaultValue);
    }

    public String[] getDomainIds() {
        return domainIds;
    }

    public String[] getDomainValues() {
        return domainValues;
    }

    public long getFormId() {
        return formId;
    }

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public Map<String, Long> getMobileProducts() {
        return mobileProducts;
    }

    public String getPriceType() {
        return priceType;
    }

    public String getType() {
        return nullSafeGet(type);
    }

    public boolean isMobile() {
        return mobile;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isSecondaryQuestion() {
        // True only when the conditional response id array exists and has at least one entry.
        return conditionalMultiOptionResponseIds != null && conditionalMultiOptionResponseIds.length > 0;
    }

    public boolean isSubQuestionSelected() {
        return isSubQuestionSelected;
    }

    public void setAnswer(String a) {
        answer = a;
    }

    public void setCategories(JSONArray j) {
        categories = j;
    }

    public void setFormType(String formType) {
        this.formType = formType;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSubQuestionSelected(boolean subQuestionSelected) {
        isSubQuestionSelected = subQuestionSelected;
    }

    public void setType(String t) {

        type = t;
    }

    @Override
    protected void setValue(String key, JSONObject p) throws JSONException {
        // These locals are used only by the array branches below; a call runs one branch, so i
        // always starts at zero.
        JSONArray array = null;
        JSONArray innerArray = null;
        int i = 0;

        // Unrecognised keys are ignored. Inside a branch, a JSONException from the getter
        // propagates to the caller and the field is left unchanged.
        if (key.equals("id"))
            id = nullSafeGetId(key, p);
        else if (key.equals("formId"))
            formId = nullSafeGetId(key, p);
        else if (key.equals("label"))
            label = p.getString("label");
        else if (key.equals("required"))
            required = p.getBoolean("required");
        else if (key.equals("mobile"))
            mobile = p.getBoolean("mobile");
        else if (key.equals("type"))
            type = p.getString("type");
        else if (key.equals("categoryName"))
            categoryName = p.getString("categoryName");
        else if (key.equals("priceType"))
            priceType = p.getString("priceType");
        else if (key.equals("answer"))
            answer = p.getString("answer");
        else if (key.equals("categories"))
            setCategories(p.getJSONArray("categories"));
        else if (key.equals("formType"))
            setFormType(p.getString("formType"));
        else if (key.equals("defaultValue"))
            defaultValue = p.getString("defaultValue");
        else if (key.equals("domainValues")) {
            // Expects an array of arrays.
            array = p.getJSONArray("domainValues");
            // Only the first nested array holds the values
            if (array.length() >= 1) {
                // Example: [["S","M"],["L"]] yields {"S","M"}. An empty outer array leaves
                // domainValues as it was.
                innerArray = array.getJSONArray(0);
                domainValues = new String[innerArray.length()];
                // Each element is cast to String, so a non-string entry such as a number throws
                // ClassCastException.
                for (; i < innerArray.length(); i++)
                    domainValues[i] = (String) innerArray.get(i);
            }
        } else if (key.equals("domainIds")) {
            array = p.getJSONArray("domainIds");
            // Sized to the JSON array; it replaces any earlier domainIds.
            domainIds = new String[array.length()];
            for (; i < array.length(); i++)
                domainIds[i] = (String) array.get(i);
        } else if (key.equals("conditionalMultiOptionResponseIds")) {
            array = p.getJSONArray("conditionalMultiOptionResponseIds");
            conditionalMultiOptionResponseIds = new String[array.length()];
            for (; i < array.length(); i++)
                conditionalMultiOptionResponseIds[i] = (String) array.get(i);
        } else if (key.equals("mobileProducts")) {
            // The value is skipped when it is empty text or the empty object "{}", and
            // mobileProducts then keeps whatever it held.
            if (p.getString("mobileProducts") != null && !p.getString("mobileProducts").equals("")
                    && !p.getString("mobileProducts").equals("{}")) {
                Logger.info(getClass(), TAG + " Valid Mobile Products JSON String: " + p.getString("mobileProducts"));
                if (mobileProducts == null) {
                    mobileProducts = new HashMap<>();
                }
                JSONObject jsonObj = p.getJSONObject("mobileProducts");
                Logger.info(getClass(), TAG + " Valid Mobile local products: " + jsonObj.toString());
                Iterator<String> it = jsonObj.keys();
                while (it.hasNext()) {
                    String name = it.next();
                    // Each id is read as a long; a repeated name overwrites the earlier id in the
                    // map.
                    Long value = jsonObj.getLong(name);
                    Logger.info(getClass(), TAG + " Mobile Products Name: " + name + " id: " + value);
                    mobileProducts.put(name, value);

                }
            }
        } else if (key.equals("maxLength")) {
            // maxLength stays 0 when the key is absent.
            maxLength = p.getInt(key);
        }
    }



    public JSONObject toJSonObject() {
        // Only id and mobile are emitted, e.g. id 42 with mobile true gives
        // {"id":42,"mobile":true}.
        Map kvMap = new HashMap();
        kvMap.put("id", this.id);
        kvMap.put("mobile", this.mobile);
        JSONObject json = new JSONObject(kvMap);

        return json;
    }
}

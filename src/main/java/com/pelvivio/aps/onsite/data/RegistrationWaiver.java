/*
 * Represents a registration waiver built from JSON. setValue maps each known key onto a field,
 * turning the waiverType string into a WaiverType int constant and the comma-separated
 * availableProductIds string into a list. After parsing, callers track progress through the viewed
 * and signed flags and the signatory initials, using the setters. equals and hashCode compare only
 * id, name, locale, content, version and the optional flag, and cloneSelf deep copies through
 * serialization.
 */
package com.pelvivio.aps.onsite.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationWaiver extends ActiveJSON implements Serializable {

    private long id;
    private String name;
    private String content;
    private String locale;
    private boolean isOptional;
    private int version;
    private boolean isSigned;
    private boolean isViewed = false;
    /**
     * Holds WaiverType.EVENT (0) or ADDON (1); it is 0, and so EVENT, when no waiverType key was
     * parsed.
     */
    private int waiverType;
    /**
     * Null until an availableProductIds value is parsed.
     */
    private List<String> availableProductIds;
    private String availableType;
    private String availablePriceCategoryIds;
    private String signatoryInitials;
    private static final String WAIVER_TYPE_STRING_ADDON = "ADDON";

    public RegistrationWaiver(JSONObject p) throws JSONException {
        super(p);
    }
    /**
     * Splits on commas without trimming, so "12, 34" yields "12" and " 34". String.split drops
     * trailing empty pieces, so "12,34," yields two ids. Each call replaces the earlier list.
     */
    private void setAvailableProductIdsFromJsonArray(String availableProductIds) {
        String[] temp = availableProductIds.split(",");

        if (temp.length > 0) {
            this.availableProductIds = new ArrayList<>(temp.length);
            this.availableProductIds.addAll(Arrays.asList(temp));
        }
    }

    // Deep copy through Java serialization
    public RegistrationWaiver cloneSelf() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        // No field declared here is transient, so the copy also carries the signing state, the
        // viewed flag and the initials.
        out.writeObject(this);

        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        ObjectInputStream in = new ObjectInputStream(bis);

        return (RegistrationWaiver) in.readObject();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof keeps a subclass instance from being
        // equal to a plain RegistrationWaiver.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RegistrationWaiver waiver = (RegistrationWaiver) o;
        // Signing, viewing, type and availability fields are left out, so a signed and an unsigned
        // instance of the same waiver compare equal.
        return isOptional == waiver.isOptional
                && id == waiver.id
                && version == waiver.version
                && Objects.equals(name, waiver.name)
                && Objects.equals(locale, waiver.locale)
                && Objects.equals(content, waiver.content);
    }

    public String getAvailablePriceCategoryIds() {
        return nullSafeGet(availablePriceCategoryIds);
    }

    public List<String> getAvailableProductIds() {
        return availableProductIds;
    }

    public String getAvailableType() {
        return nullSafeGet(availableType);
    }

    public String getContent() {
        return nullSafeGet(content);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return nullSafeGet(name);
    }

    public String getSignatoryInitials() {
        return nullSafeGet(signatoryInitials);
    }

    public int getVersion() {
        return version;
    }

    public int getWaiverType() {
        return waiverType;
    }

    @Override
    public int hashCode() {
        // Combines exactly the fields equals compares, so equal waivers hash alike. The long id is
        // folded to an int by xoring its high and low 32 bits.
        int ret = name != null ? name.hashCode() : 0;
        ret = 31 * ret + (isOptional ? 1 : 0);
        ret = 31 * ret + (int) (id ^ (id >>> 32));
        ret = 31 * ret + (locale != null ? locale.hashCode() : 0);
        ret = 31 * ret + version;
        ret = 31 * ret + (content != null ? content.hashCode() : 0);
        return ret;
    }

    public boolean isAddonWaiver() {
        return WaiverType.ADDON == waiverType;
    }

    public boolean isOptional() {
        return isOptional;
    }

    public boolean isSigned() {
        return isSigned;
    }

    public boolean isViewed() {
        return isViewed;
    }

    public void setSignatoryInitials(String signatory) {
        this.signatoryInitials = signatory;
    }

    public void setSigned(boolean signed) {
        isSigned = signed;
    }

    @Override
    protected void setValue(String key, JSONObject p) throws JSONException {
        // Keys with no matching case are ignored.
        switch (key) {
            case "id":
                id = nullSafeGetId(key, p);
                break;
            case "name":
                name = p.getString(key);
                break;
            case "optional":
                isOptional = p.getBoolean(key);
                break;
            case "content":
                content = p.getString(key);
                break;
            case "version":
                // The version is read the way an id is and then narrowed to int, which keeps only
                // the low 32 bits of a larger value.
                version = (int) nullSafeGetId(key, p);
                break;
            // Both spellings set the same flag, and whichever key is handled last decides it.
            case "signed":
            case "isSigned":
                isSigned = p.getBoolean(key);
                break;
            case "locale":
                locale = p.getString(key);
                break;
            case "waiverType":
                // Case-insensitive: "addon" or "Addon" give ADDON, and any other string gives
                // EVENT.
                waiverType = WAIVER_TYPE_STRING_ADDON.equalsIgnoreCase(p.getString(key)) ? WaiverType.ADDON : WaiverType.EVENT;
                break;
            case "availableProductIds":
                // The JSON value is read as one comma-separated string, not as a JSON array.
                setAvailableProductIdsFromJsonArray(p.getString(key));
                break;
            case "availableType":
                availableType = p.getString(key);
                break;
            case "availablePriceCategoryIds":
                availablePriceCategoryIds = p.getString(key);
                break;
            case "signatoryInitials":
                signatoryInitials = p.getString(key);
                break;
        }
    }

    public void setViewed(boolean viewed) {
        isViewed = viewed;
    }

    /**
     * SOURCE retention means the annotation is dropped at compile time; here it only holds the int
     * constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface WaiverType {
        int EVENT = 0;
        int ADDON = 1;
    }
}

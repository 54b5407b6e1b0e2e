package com.pelvivio.aps.onsite.service.address;

import android.content.res.AssetManager;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.http.OnSiteHttpClient;

import app.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Determines what address fields to show. The address fields are loaded from
 * a file in the assets and driven by simple code
 *
 * We assume US if attempted to get Address fields by unknown country code
 */
public class AddressInternationalizationHelper {
    /**
     * getUniqueInstance simple singleton pattern
     */
    private static AddressInternationalizationHelper uniqueInstance;

    /**
     * LOCALIZATION_JSON file names
     */
    private static final String LOCALIZATION_JSON = "localizationinfo.json";

    /**
     * JSON_TAG_NAME tags in json file
     */
    private static final String JSON_TAG_NAME_COUNTRIES = "countries";
    private static final String JSON_TAG_NAME_BUNDLE = "bundle";

    /**
     * JSON_TAG_CONST common used JSON element value
     */
    private static final String JSON_TAG_ADDRESS_FORM = "addressForm";
    private static final String JSON_TAG_ADDRESS_FIELDS = "addressFields";
    private static final String JSON_TAG_COUNTRY_US = "US";
    private static final String JSON_TAG_LANGUAGE_EN_US = "en_US";
    private static final String PROVINCE_TRANSLATION_NAME_PREFIX = "stateProvince.displayName.";
    private static final String FIELD_TRANSLATION_NAME_PREFIX = "addressForm.addressField.";
    private static final String COUNTRIES_LABEL_TRANSLATION_NAME = "addressForm.addressField.country";
    private static final int COUNTRY_LIST_INIT_SIZE = 250;
    private static final String TAG = AddressInternationalizationHelper.class
            .getSimpleName();

    /**
     * localizationJson JSON object of the LOCALIZATION_JSON object
     */
    JSONObject localizationJson;

    /**
     * If the asset cannot be read or parsed, this only writes a debug log and localizationJson
     * stays null. Every lookup below reads it without a check.
     */
    private AddressInternationalizationHelper() {
        try {
            initLocalizationJsonFromAsset();
        } catch (IOException e) {
            Logger.debugFormat(getClass(), TAG + " Parse json io error : "
                    + e.getMessage(), e);
        } catch (JSONException e) {
            Logger.debugFormat(getClass(), TAG + " Parse json error: "
                    + e.getMessage(), e);
        }
    }

    /**
     * Get translation name in bundle for the address field, e.g. for US
     * county code field, the name is:
     * addressForm.addressField.US.countyOrDistrict
     *
     * @param field RegistrationAddressField
     * @return address field name
     */
    private String getAddressFieldTranslationName(
            RegistrationAddressField field) {
        return FIELD_TRANSLATION_NAME_PREFIX + field.getCountryCode() + "."
                + field.getAddressPart();
    }

    /**
     * Get translation name in bundle for the province and abbreviation, e.g.
     * for AA in US, the name is:
     * stateProvince.displayName.US.AA
     *
     * @param countryCode  country code string
     * @param abbreviation abbreviation string
     * @return the name of the Province translation
     */
    private String getProvinceTranslationName(String countryCode,
            String abbreviation) {
        return PROVINCE_TRANSLATION_NAME_PREFIX + countryCode + "."
                + abbreviation;

    }

    /**
     * Iterate through provided translation list and determine if name contains
     * defined translation name, if yes return the right translation
     *
     * @param translationJsonArray JSONArray
     * @param translationName      string
     * @return translation of the provided translation name or empty string
     * @throws JSONException
     */
    private String getTranslationByName(JSONArray translationJsonArray,
            String translationName) throws JSONException {
        // Bundle entries have the form "key=value". The contains test is only a quick filter, and
        // the exact key check below decides the match. For example, the key
        // "addressForm.addressField.US.line2" is contained in
        // "addressForm.addressField.US.line2.2=...", but the key there is not equal, so that entry
        // is skipped.
        for (int i = 0; i < translationJsonArray.length(); i++) {
            String bundle = translationJsonArray.getString(i);
            if (bundle.contains(translationName)) {
                // An entry whose value has another '=', or whose value is empty, does not split
                // into exactly two parts. It is skipped as if the key were absent.
                String[] arr = bundle.split("=");
                if (arr != null && arr.length == 2 && arr[0].equals(translationName)) {
                    return arr[1];
                }
            }
        }
        // An empty string means "no translation". Callers compare against "" to fall back.
        return "";
    }

    /**
     * Get a simple singleton instance for AddressInternationalizationHelper
     *
     * @return AddressInternationalizationHelper instance
     */
    public static AddressInternationalizationHelper getUniqueInstance() {
        // The instance is created on first use and then kept. A load that failed in the
        // constructor is never tried again.
        if (uniqueInstance == null) {
            uniqueInstance = new AddressInternationalizationHelper();
        }
        return uniqueInstance;
    }

    /**
     * Set the field name and options label of the passed in
     * RegistrationAddressField based on the language, if passed in field has
     * options, set each option label
     *
     * @param ret      the passed in RegistrationAddressField
     * @param language string
     * @throws JSONException
     */
    void generateAddressFieldTranslation(RegistrationAddressField ret,
            String language) throws JSONException {
        JSONArray translationJsonArray;
        JSONObject bundleObj = localizationJson.getJSONObject(JSON_TAG_NAME_BUNDLE);
        // Only an exact bundle key matches. A locale with no bundle of its own falls back to
        // en_US.
        if (bundleObj.has(language)) {
            translationJsonArray = bundleObj.getJSONArray(language);
        } else {
            translationJsonArray = bundleObj
                    .getJSONArray(JSON_TAG_LANGUAGE_EN_US);
        }
        // A field with no country code has no translation key, so its JSON name is used as the
        // label.
        if (!ret.getCountryCode().equals("")) {
            ret.setLabel(getTranslationByName(translationJsonArray,
                    getAddressFieldTranslationName(ret)));
        } else {
            ret.setLabel(ret.getName());
        }
        // Province labels are keyed by country and abbreviation, e.g.
        // "stateProvince.displayName.US.AA". When a key is missing, the label is empty.
        if (ret.hasProvince) {
            List<RegistrationAddressProvince> provinceList = ret
                    .getProvinceList();
            for (RegistrationAddressProvince province : provinceList) {
                province.setLabel(getTranslationByName(translationJsonArray,
                        getProvinceTranslationName(ret.getCountryCode(),
                                province.getAbbreviation())));
            }
        }
    }

    /**
     * Given countryCode, try to get the right AddressFields object, generate
     * the translations of those RegistrationAddressField based on the
     * language
     *
     * @param countryCode   the countryCode
     * @param currentLocale the currentLocale
     * @return a list of the RegistrationAddressField of the passed in countryCode
     * @throws JSONException
     */
    public List<RegistrationAddressField> getAddressFields(String countryCode,
            String currentLocale) throws JSONException {
        List<RegistrationAddressField> addressFieldList = new ArrayList<>();

        JSONObject countriesObjs = localizationJson
                .getJSONObject(JSON_TAG_NAME_COUNTRIES);
        // Unknown country codes fall back to the US address form.
        JSONObject countryObj = countriesObjs
                .getJSONObject(countriesObjs.has(countryCode) ? countryCode
                        : JSON_TAG_COUNTRY_US);
        JSONObject addressFiledObjs = countryObj
                .getJSONObject(JSON_TAG_ADDRESS_FORM)
                .getJSONObject(JSON_TAG_ADDRESS_FIELDS);
        // The JSON key order says nothing about display order. The sort below sets it.
        Iterator<String> iterator = addressFiledObjs.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            RegistrationAddressField addressField = new RegistrationAddressField(
                    addressFiledObjs.getJSONObject(key));
            generateAddressFieldTranslation(addressField, currentLocale);
            addressFieldList.add(addressField);
        }
        // Sorts by the position of addressPart in RegistrationAddressField.fieldsInOrder. The sort
        // is stable, so parts not in that list share index 0 and keep their key order.
        Collections.sort(addressFieldList);
        return addressFieldList;
    }

    /**
     * Get the country code and country name based the passed in currentLocale
     * and push them in a list
     *
     * @param currentLocale the currentLocale
     * @return a list of RegistrationAddressCountry object which contains the
     * countyCode and name of that country
     * @throws JSONException
     */
    public List<RegistrationAddressCountry> getCountriesByLanguage(
            String currentLocale) throws JSONException {
        // Initial capacity only. The bundle can hold any number of countries.
        List<RegistrationAddressCountry> countriesObjs = new ArrayList<>(COUNTRY_LIST_INIT_SIZE);
        JSONArray translationJsonArray;
        JSONObject bundleObj = localizationJson.getJSONObject(JSON_TAG_NAME_BUNDLE);
        String language;
        // language records which bundle actually supplied the names, so it may be en_US even when
        // another locale was asked for.
        if (bundleObj.has(currentLocale)) {
            translationJsonArray = bundleObj.getJSONArray(currentLocale);
            language = currentLocale;
        } else {
            translationJsonArray = bundleObj
                    .getJSONArray(JSON_TAG_LANGUAGE_EN_US);
            language = JSON_TAG_LANGUAGE_EN_US;
        }
        for (int i = 0; i < translationJsonArray.length(); i++) {
            String bundle = translationJsonArray.getString(i);
            // Country entries look like "country.displayName.CA=Canada". This gives code "CA" and
            // name "Canada". Keys with more or fewer dot segments are skipped.
            String COUNTRY_TRANSLATION_PREFIX = "country.displayName.";
            if (bundle.contains(COUNTRY_TRANSLATION_PREFIX)) {
                String[] arr = bundle.split("=");
                if (arr != null && arr.length == 2) {
                    String[] arr1 = arr[0].split("\\.");
                    if (arr1 != null && arr1.length == 3) {
                        countriesObjs.add(new RegistrationAddressCountry(arr1[2], arr[1], language));
                    }
                }
            }
        }
        // Sorted by the translated name, case-sensitive (see
        // RegistrationAddressCountry.compareTo).
        Collections.sort(countriesObjs);
        return countriesObjs;
    }

    /**
     * Get the Country label translation
     *
     * @param currentLocale the passed in currentLocale
     * @return the country label in current locale, or the en_US label if we
     * cant find it in current specific language
     * @throws JSONException
     */
    public String getCountriesLabelByLanguage(String currentLocale)
            throws JSONException {
        JSONArray translationJsonArray;
        JSONObject bundleObj = localizationJson.getJSONObject(JSON_TAG_NAME_BUNDLE);
        if (bundleObj.has(currentLocale)) {
            translationJsonArray = bundleObj.getJSONArray(currentLocale);
        } else {
            translationJsonArray = bundleObj
                    .getJSONArray(JSON_TAG_LANGUAGE_EN_US);
        }
        String name = getTranslationByName(translationJsonArray,
                COUNTRIES_LABEL_TRANSLATION_NAME);
        // When the locale's bundle lacks the label, en_US is tried. The result can still be "" if
        // en_US lacks it too.
        if (name.equals("")) {
            name = getTranslationByName(bundleObj
                    .getJSONArray(JSON_TAG_LANGUAGE_EN_US), COUNTRIES_LABEL_TRANSLATION_NAME);
        }
        return name;
    }

    /**
     * Initiate and open file with name LOCALIZATION_JSON, underlying method
     * will use that to get updated address field
     * @throws IOException
     * @throws JSONException
     */
    void initLocalizationJsonFromAsset() throws IOException, JSONException {
        // Needs the application instance to exist. The whole asset is read into one string before
        // parsing.
        AssetManager assManger = OnSiteApplication.getInstance().getAssets();
        InputStream inputStream = assManger.open(LOCALIZATION_JSON);
        String text = OnSiteHttpClient.readStreamAsString(inputStream);
        localizationJson = new JSONObject(text);
    }
}

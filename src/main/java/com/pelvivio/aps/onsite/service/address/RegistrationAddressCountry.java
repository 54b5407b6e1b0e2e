package com.pelvivio.aps.onsite.service.address;

/**
 * One entry of the country list: the code, the name in the bundle's language, and which bundle
 * language that was.
 */
public class RegistrationAddressCountry implements Comparable<RegistrationAddressCountry> {

    /**
     * The Country code.
     */
    String countryCode;

    /**
     * The Country name.
     */
    String countryName;

    /**
     * The current language
     */
    String currentLanguage;

    /**
     * Instantiates a new Registration address country.
     *
     * @param countryCode     the country code
     * @param countryName     the country name
     * @param currentLanguage the current language
     */
    public RegistrationAddressCountry(String countryCode, String countryName, String currentLanguage) {
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.currentLanguage = currentLanguage;
    }

    /**
     * Get country code string.
     *
     * @return the string
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Get country name string.
     *
     * @return the string
     */
    public String getCountryName() {
        return countryName;
    }

    /**
     * Gets current language.
     *
     * @return the current language
     */
    public String getCurrentLanguage() {
        return currentLanguage;
    }

    /**
     * Override compare to. Because the country selection, order the list by alphabetic order. Customized the compareTo
     * function based on the country name. consider case sensitive
     *
     * @param another the country name have to compare with
     * @return the result
     */
    @Override
    public int compareTo(RegistrationAddressCountry another) {
        // String.compareTo orders by UTF-16 code units. Uppercase sorts before lowercase, and
        // accented letters sort after 'z'.
        return this.getCountryName().compareTo(another.getCountryName());
    }
}

package com.pelvivio.aps.onsite.data;

/**
 * Driver's licence data read from a magnetic stripe. The expiry, state and street line are not
 * read from the tracks, so they are null.
 */
public class DriverLicenseCardInfo implements CardInfo {

    private final String cardNumber;
    private final String firstName;
    private final String dob;
    private final String city;
    private final String lastName;
    private final String formatCode;

    public DriverLicenseCardInfo(String cardNumber, String firstName, String dob, String city, String lastName, String formatCode) {
        this.cardNumber = cardNumber;
        this.firstName = firstName;
        this.dob = dob;
        this.city = city;
        this.lastName = lastName;
        this.formatCode = formatCode;
    }

    public String getFormatCode() {
        return formatCode;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getDob() {
        return dob;
    }

    @Override
    public String getExpireDate() {
        return null;
    }

    @Override
    public String getCardNumber() {
        return cardNumber;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public String getState() {
        return null;
    }

    @Override
    public String getLine1() {
        return null;
    }
}

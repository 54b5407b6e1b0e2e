package com.pelvivio.aps.onsite.data;

/**
 * Credit card data read from a magnetic stripe (track 1). A card has no date of birth or
 * address, so those are null.
 */
public class CreditCardInfo implements CardInfo {

    private final String firstName;
    private final String lastName;
    private final String expireDate;
    private final String cardNumber;

    public CreditCardInfo(String firstName, String lastName, String expireDate, String cardNumber) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.expireDate = expireDate;
        this.cardNumber = cardNumber;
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
        return null;
    }

    @Override
    public String getExpireDate() {
        return expireDate;
    }

    @Override
    public String getCardNumber() {
        return cardNumber;
    }

    @Override
    public String getCity() {
        return null;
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

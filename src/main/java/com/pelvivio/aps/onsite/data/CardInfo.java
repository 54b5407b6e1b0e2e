/*
 * Read-only view of the name, birth date, expiry, card number and address parts parsed from card
 * track data.
 */
package com.pelvivio.aps.onsite.data;

public interface CardInfo {

    public String getFirstName();

    public String getLastName();

    public String getDob();

    public String getExpireDate();

    public String getCardNumber();

    public String getCity();

    public String getState();

    public String getLine1();
}

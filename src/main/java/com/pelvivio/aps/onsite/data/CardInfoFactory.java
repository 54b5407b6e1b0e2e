/*
 * Lazily created singleton that parses two track strings into a CardInfo. A track1 containing '$'
 * becomes a DriverLicenseCardInfo; otherwise one containing '^' becomes a CreditCardInfo. Any
 * other input, or any exception while parsing, yields null.
 */
package com.pelvivio.aps.onsite.data;

import app.log.Logger;

public class CardInfoFactory {

    private static final String TAG = "CardInfoFactory";

    private static CardInfoFactory factory;

    private CardInfoFactory() {
        super();
    }

    public synchronized static CardInfoFactory getInstance() {
        if (factory == null) {
            factory = new CardInfoFactory();
        }
        return factory;
    }


    /**
     * License path: the format code is characters 1–2, the last name runs to the first '^', and
     * the first name runs from there to the first '$'. The card number lies between the first two
     * '$', and the city is the next '^'-delimited field. In track2, expiry is the 4 characters
     * after the first 'd' and the birth date is the 8 after that.
     */
    public CardInfo createCardInfo(String track1, String track2) {
        CardInfo result = null;
        try {
            if (track1.contains("$")) {
                String formatCode = track1.substring(1, 3);
                String lastName = track1.substring(3, track1.indexOf("^"));
                String firstName = track1.substring(track1.indexOf("^") + 1, track1.indexOf('$'));
                String cardNum = track1.substring(track1.indexOf('$') + 1, track1.indexOf('$', track1.indexOf('$') + 1));
                int pos = track1.indexOf("^", track1.indexOf('$', track1.indexOf('$') + 1) + 1) + 1;
                String city = track1.substring(pos, track1.indexOf("^", pos));
                String expire = track2.substring(track2.indexOf("d") + 1, track2.indexOf("d") + 5);
                String dob = track2.substring(track2.indexOf("d") + 5, track2.indexOf("d") + 13);

                // A "9999" past the first character drops the birth date. Otherwise, if a "99"
                // starts after index 3, every "99" in it is replaced by characters 2–3 of the
                // expiry.
                if (dob.indexOf("9999") > 0) {
                    dob = null;
                } else if (dob.indexOf("99") > 3) {
                    dob = dob.replace("99", expire.substring(2, 4));
                }

                result = new DriverLicenseCardInfo(cardNum, firstName, dob, city, lastName, formatCode);

            } else if (track1.contains("^")) {
                // Credit path: the card number runs from index 2 to the first '^'. The name
                // between the first and last '^' splits on '/' as last/first, and expiry is the 4
                // characters after the last '^'. A name without '/' throws and is caught below.
                String cardNum = track1.substring(2, track1.indexOf('^'));
                String nameStr = track1.substring(track1.indexOf('^') + 1, track1.lastIndexOf('^'));
                String[] names = nameStr.trim().split("/");
                String firstName = names[1];
                String lastName = names[0];
                String expire = track1.substring(track1.lastIndexOf('^') + 1, track1.lastIndexOf('^') + 5);
                result = new CreditCardInfo(firstName, lastName, expire, cardNum);
            } else {
                Logger.info(getClass(), TAG + " unknow");
            }
        } catch (Exception e) {
            Logger.debugFormat(getClass(), TAG + " parsing error", e);
        }
        return result;
    }

}

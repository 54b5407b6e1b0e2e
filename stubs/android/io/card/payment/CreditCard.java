/*
 * Stand-in for card.io's scan result (io.card:android-sdk is served, but its classes fail the JVM's bytecode verifier
 * here): the card a scan read, with the members the app uses. Not card.io's code.
 */
package io.card.payment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class CreditCard implements Parcelable {

    public String cardNumber;
    /** 1-12. */
    public int expiryMonth;
    /** Four digits. */
    public int expiryYear;
    public String cvv;
    public String postalCode;
    public String cardholderName;

    public CreditCard() {
    }

    public CreditCard(String number, int month, int year, String code, String postalCode, String cardholderName) {
        this.cardNumber = number;
        this.expiryMonth = month;
        this.expiryYear = year;
        this.cvv = code;
        this.postalCode = postalCode;
        this.cardholderName = cardholderName;
    }

    /** A month and year given, not before the current month. */
    public boolean isExpiryValid() {
        if (expiryMonth < 1 || expiryMonth > 12 || expiryYear < 1000) return false;
        Calendar now = Calendar.getInstance();
        int current = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH);
        return expiryYear * 12 + expiryMonth - 1 >= current;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(cardNumber);
        out.writeInt(expiryMonth);
        out.writeInt(expiryYear);
        out.writeString(cvv);
        out.writeString(postalCode);
        out.writeString(cardholderName);
    }

    public static final Parcelable.Creator<CreditCard> CREATOR = new Parcelable.Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel in) {
            return new CreditCard(in.readString(), in.readInt(), in.readInt(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };
}

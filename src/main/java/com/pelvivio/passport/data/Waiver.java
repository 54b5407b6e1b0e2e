/*
 * Value type for one waiver, holding a type string, an optional numeric id and a locale, made
 * Parcelable so lists of waivers can travel in an Intent. WaiverActivity uses only the id and
 * locale.
 */
package com.pelvivio.passport.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Waiver implements Parcelable {
    public static final Parcelable.Creator<Waiver> CREATOR = new Parcelable.Creator<Waiver>() {
        @Override
        public Waiver createFromParcel(Parcel source) {
            return new Waiver(source);
        }

        @Override
        public Waiver[] newArray(int size) {
            return new Waiver[size];
        }
    };
    private String waiverType;
    /**
     * A boxed Long, so the id may be null. The parcel code below marks that case.
     */
    private Long waiverId;
    private String waiverLocale;

    public Waiver(String waiverType, Long waiverId, String waiverLocale) {
        this.waiverType = waiverType;
        this.waiverId = waiverId;
        this.waiverLocale = waiverLocale;
    }

    public Long getWaiverId() {
        return waiverId;
    }

    public String getWaiverLocale() {
        return waiverLocale;
    }

    public String getWaiverType() {
        return waiverType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.waiverType);
        // Parcel has no nullable long, so a marker byte comes first: 0 means null with nothing
        // after it, and 1 means a long follows.
        if (this.waiverId == null) {
            dest.writeByte((byte) 0);
        }
        else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.waiverId);
        }
        // writeString accepts null, so a null type or locale comes back as null.
        dest.writeString(this.waiverLocale);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: type, marker byte with
     * optional long, then locale.
     */
    protected Waiver(Parcel in) {
        this.waiverType = in.readString();
        if (in.readByte() == 0) {
            this.waiverId = null;
        }
        else {
            this.waiverId = in.readLong();
        }
        this.waiverLocale = in.readString();
    }
}

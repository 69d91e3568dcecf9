/*
 * Carries a pass barcode's four strings between components as a Parcelable. writeToParcel writes
 * them in a fixed order, and the Parcel constructor reads them back in that order. CREATOR is the
 * static hook Android uses to rebuild instances and arrays.
 */
package com.selreren.pkpass.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The barcode of a pass as pass.json gives it: the message, its format (PKBarcodeFormatQR, ...),
 * the optional alternative text and the message encoding.
 */
public class Barcode implements Parcelable {
    public String message;
    public String format;
    public String altText;
    public String messageEncoding;

    public Barcode(String message, String format, String altText, String messageEncoding) {
        this.message = message;
        this.format = format;
        this.altText = altText;
        this.messageEncoding = messageEncoding;
    }

    protected Barcode(Parcel in) {
        // Java evaluates the arguments left to right, so the reads follow the write order:
        // message, format, altText, messageEncoding. Reordering either side would shift values
        // into the wrong fields.
        this(in.readString(), in.readString(), in.readString(), in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.message);
        dest.writeString(this.format);
        dest.writeString(this.altText);
        dest.writeString(this.messageEncoding);
    }

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel source) {
            return new Barcode(source);
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}

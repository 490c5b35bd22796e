/*
 * Holds a payment currency and reference and lets them travel through an Android Parcel.
 */
package com.torlatro.sdk.feature.qrc.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Currency;

public final class PaymentInfo implements Parcelable {

    /**
     * Parcelable types expose this static CREATOR so Android can rebuild instances from a Parcel.
     */
    public static final Creator<PaymentInfo> CREATOR = new PaymentInfoCreator();

    private final Currency currency;
    private final String reference;

    public PaymentInfo(final Currency currency, final String reference) {
        this.currency = currency;
        this.reference = reference;
    }

    public final Currency getCurrency() {
        return currency;
    }

    public final String getReference() {
        return reference;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // Fields are written currency first, then reference, and createFromParcel reads them back
        // in that order, so the two methods must change together.
        parcel.writeSerializable(currency);
        parcel.writeString(reference);
    }

    public static final class PaymentInfoCreator implements Parcelable.Creator<PaymentInfo> {

        @Override
        public final PaymentInfo createFromParcel(final Parcel source) {
            // readSerializable returns a plain object, so the cast restores the Currency written
            // by writeToParcel.
            return new PaymentInfo((Currency) source.readSerializable(), source.readString());
        }

        @Override
        public final PaymentInfo[] newArray(final int size) {
            return new PaymentInfo[size];
        }
    }
}

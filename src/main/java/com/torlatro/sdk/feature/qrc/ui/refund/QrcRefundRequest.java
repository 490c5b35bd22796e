/*
 * Holds the data of a QR refund and carries it between Android components as a Parcelable. The
 * payment type, refund type, payment reference and note are all written to the parcel in one fixed
 * order. A nested creator reads them back in that same order to rebuild the request.
 */
package com.torlatro.sdk.feature.qrc.ui.refund;

import android.os.Parcel;
import android.os.Parcelable;

import com.torlatro.sdk.feature.qrc.model.QrcPaymentType;
import com.torlatro.sdk.feature.qrc.refund.RefundType;

public final class QrcRefundRequest implements Parcelable {
    /**
     * Android looks up this static CREATOR field by name when it unparcels the class.
     */
    public static final Parcelable.Creator<QrcRefundRequest> CREATOR = new QrcRefundRequestCreator();
    private final String note;
    private final String paymentReference;
    private final QrcPaymentType paymentType;
    private final RefundType refundType;

    public static final class QrcRefundRequestCreator implements Parcelable.Creator<QrcRefundRequest> {
        @Override
        public final QrcRefundRequest createFromParcel(Parcel parcel) {
            // The reads follow the write order in writeToParcel: payment type, refund type,
            // reference, then note. Java evaluates the arguments left to right, so their order
            // here is what keeps the two in step.
            return new QrcRefundRequest(parcel.readParcelable(QrcRefundRequest.class.getClassLoader()), parcel.readParcelable(QrcRefundRequest.class.getClassLoader()), parcel.readString(), parcel.readString());
        }

        @Override
        public final QrcRefundRequest[] newArray(int size) {
            return new QrcRefundRequest[size];
        }
    }

    public QrcRefundRequest(QrcPaymentType qrcPaymentType, RefundType refundType, String paymentReference, String note) {
        this.paymentType = qrcPaymentType;
        this.refundType = refundType;
        this.paymentReference = paymentReference;
        this.note = note;
    }

    public final QrcPaymentType getPaymentType() {
        return this.paymentType;
    }

    public final RefundType getRefundType() {
        return this.refundType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Any change to this order or to the set of fields must be made in createFromParcel as
        // well, or the fields will be read back into the wrong places.
        parcel.writeParcelable(this.paymentType, flags);
        parcel.writeParcelable(this.refundType, flags);
        parcel.writeString(this.paymentReference);
        parcel.writeString(this.note);
    }
}

/*
 * Represents the outcome of a Venmo QR-code refund as a sealed parcelable type with two cases:
 * failed with an optional refund failure reason, and completed with an optional refund. Each case
 * writes its single nullable field with writeParcelable and is rebuilt by a nested creator
 * published through a static CREATOR field. There is no canceled case here.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.refund

import android.os.Parcel
import android.os.Parcelable
import android.os.Parcelable.Creator
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefund
import com.torlatro.sdk.feature.qrc.venmo.refund.VenmoQrcRefundFailureReason
import com.torlatro.sdk.ui.TorlatroResult

public sealed class VenmoQrcRefundResult : Parcelable {

    public class Failed(private val failureReason: VenmoQrcRefundFailureReason?) :
        VenmoQrcRefundResult(),
        TorlatroResult.Failed {
        override fun toString(): String {
            return super.toString() + "#Failed"
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // A null reason is written as a null marker, and RefundFailedCreator reads it back as
            // null.
            dest.writeParcelable(failureReason, flags)
        }

        public class RefundFailedCreator : Creator<Failed> {
            /**
             * Reads the reason with Failed's class loader, in the same single-field order that
             * writeToParcel used.
             */
            override fun createFromParcel(source: Parcel): Failed = Failed(source.readParcelable<VenmoQrcRefundFailureReason>(Failed::class.java.classLoader))

            override fun newArray(size: Int): Array<Failed?> = arrayOfNulls(size)
        }

        public companion object {
            @JvmField
            public val CREATOR: Creator<Failed> = RefundFailedCreator()
        }
    }

    /**
     * Completed reports a QrcRefund through TorlatroResult.Completed, and the refund may be null.
     */
    public class Completed(private val refund: QrcRefund?) : VenmoQrcRefundResult(), TorlatroResult.Completed<QrcRefund> {
        override fun toString(): String {
            return super.toString() + "#Completed"
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(refund, flags)
        }

        public class RefundCompletedCreator : Creator<Completed> {
            override fun createFromParcel(source: Parcel): Completed = Completed(source.readParcelable<QrcRefund>(Completed::class.java.classLoader))

            override fun newArray(size: Int): Array<Completed?> = arrayOfNulls(size)
        }

        public companion object {
            @JvmField
            public val CREATOR: Creator<Completed> = RefundCompletedCreator()
        }
    }

    /**
     * Subclasses build on this name, so a completed refund prints as
     * "VenmoQrcRefundResult#Completed".
     */
    override fun toString(): String = "VenmoQrcRefundResult"
}

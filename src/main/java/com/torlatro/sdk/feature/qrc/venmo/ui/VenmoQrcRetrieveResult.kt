/*
 * Models the outcome of a Venmo QR-code retrieve flow as a sealed parcelable hierarchy with three
 * cases: canceled, failed with an optional reason, and completed with an optional payment payload.
 * Each case writes itself into a Parcel and is rebuilt by its own nested Creator, published as a
 * static CREATOR field, so what a writeToParcel writes must match what its creator reads. The
 * toString overrides chain the base name with a case suffix, giving for example
 * "VenmoQrcRetrieveResult#Failed".
 */
package com.torlatro.sdk.feature.qrc.venmo.ui

import android.os.Parcel
import android.os.Parcelable
import android.os.Parcelable.Creator
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentPayload
import com.torlatro.sdk.feature.qrc.venmo.refund.VenmoQrcRetrieveFailureReason
import com.torlatro.sdk.ui.TorlatroResult

public sealed class VenmoQrcRetrieveResult : Parcelable {

    public companion object

    public class Canceled : VenmoQrcRetrieveResult() {
        override fun toString(): String {
            return super.toString() + "#Canceled"
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Canceled carries no data, so it writes a single int. The creator reads exactly this
            // int back to keep the parcel position aligned.
            dest.writeInt(1)
        }

        public class CanceledCreator : Creator<Canceled> {
            override fun createFromParcel(source: Parcel): Canceled {
                // Consumes the int written by writeToParcel. Its value is ignored because every
                // Canceled is the same.
                source.readInt()
                return Canceled()
            }

            override fun newArray(size: Int): Array<Canceled?> = arrayOfNulls(size)
        }

        public companion object {
            @JvmField
            public val CREATOR: Creator<Canceled> = CanceledCreator()
        }
    }

    public class Failed(private val failureReason: VenmoQrcRetrieveFailureReason?) :
        VenmoQrcRetrieveResult(),
        TorlatroResult.Failed {
        override fun toString(): String {
            return super.toString() + "#Failed"
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The reason may be null. writeParcelable records a null marker and readParcelable
            // then returns null, so a Failed with no reason still round-trips.
            dest.writeParcelable(failureReason, flags)
        }

        public class FailedCreator : Creator<Failed> {
            override fun createFromParcel(source: Parcel): Failed {
                // Uses Failed's class loader so that the concrete class of the reason can be found
                // when unparceling.
                return Failed(source.readParcelable<VenmoQrcRetrieveFailureReason>(Failed::class.java.classLoader))
            }

            override fun newArray(size: Int): Array<Failed?> = arrayOfNulls(size)
        }

        public companion object {
            @JvmField
            public val CREATOR: Creator<Failed> = FailedCreator()
        }
    }

    public class Completed(private val payload: QrcPaymentPayload?) :
        VenmoQrcRetrieveResult(),
        TorlatroResult.Completed<QrcPaymentPayload> {
        override fun toString(): String {
            return super.toString() + "#Completed"
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // This null-tolerant write mirrors Failed. CompletedCreator reads the payload back
            // with Completed's class loader.
            dest.writeParcelable(payload, flags)
        }

        public class CompletedCreator : Creator<Completed> {
            override fun createFromParcel(source: Parcel): Completed {
                return Completed(source.readParcelable<QrcPaymentPayload>(Completed::class.java.classLoader))
            }

            override fun newArray(size: Int): Array<Completed?> = arrayOfNulls(size)
        }

        public companion object {
            @JvmField
            public val CREATOR: Creator<Completed> = CompletedCreator()
        }
    }

    /**
     * Subclasses append "#Canceled", "#Failed" or "#Completed" to this name.
     */
    override fun toString(): String {
        return "VenmoQrcRetrieveResult"
    }
}

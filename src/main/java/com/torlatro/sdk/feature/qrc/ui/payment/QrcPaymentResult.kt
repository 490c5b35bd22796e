/*
 * Wraps the outcome of a QR Code payment, either a completed QrcPayment or a failure with a
 * FailureReason, as a Parcelable that also implements the matching TorlatroResult type. Each case
 * writes its single payload as a nested Parcelable and reads it back with its own class's class
 * loader.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.ui.FailureReason
import com.torlatro.sdk.ui.TorlatroResult

internal sealed class QrcPaymentResult : Parcelable {

    internal class Completed(
        private val payment: QrcPayment,
    ) : QrcPaymentResult(), TorlatroResult.Completed<QrcPayment> {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(payment, flags)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Completed> =
                object : Parcelable.Creator<Completed> {
                    override fun createFromParcel(parcel: Parcel): Completed {
                        // The !! throws NullPointerException if the Parcel holds null here.
                        // writeToParcel above always writes a non-null payment.
                        val payment = parcel.readParcelable<QrcPayment>(
                            Completed::class.java.classLoader
                        )!!
                        return Completed(payment)
                    }

                    override fun newArray(size: Int): Array<out Completed?> =
                        arrayOfNulls(size)
                }
        }
    }

    /**
     * The reason defaults to FailureReason.Unknown.INSTANCE when none is given. A
     * PayPalQrcPaymentFailureReason can be passed, since it implements FailureReason.
     */
    internal class Failed(
        private val reason: FailureReason = FailureReason.Unknown.INSTANCE,
    ) : QrcPaymentResult(), TorlatroResult.Failed {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(reason, flags)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Failed> =
                object : Parcelable.Creator<Failed> {
                    override fun createFromParcel(parcel: Parcel): Failed {
                        // readParcelable looks up the CREATOR of the concrete reason class by
                        // name, for example Timeout's, and uses Failed's class loader to load that
                        // class.
                        val reason = parcel.readParcelable<FailureReason>(
                            Failed::class.java.classLoader
                        )!!
                        return Failed(reason)
                    }

                    override fun newArray(size: Int): Array<out Failed?> =
                        arrayOfNulls(size)
                }
        }
    }
}

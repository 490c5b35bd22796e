/*
 * Carries the outcome of retrieving a card payment across a Parcel: completed with a payload,
 * canceled, or failed with a reason. Completed and Failed each write a single parcelable, and
 * their creators read it back. Those creators return null instead of an object when the parcel or
 * the value they read is null. Canceled writes nothing and reads nothing.
 */
package com.torlatro.sdk.feature.cardreader.ui

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.ui.TorlatroResult

sealed class RetrieveResult: Parcelable {

    class Completed(private val payload: CardPaymentPayload): RetrieveResult(), TorlatroResult.Completed<CardPaymentPayload> {
        fun getPayload(): CardPaymentPayload = payload

        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            // Nothing is written when the parcel is null.
            payload?.also { parcel?.writeParcelable(it, flags) }
        }
        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Completed> {
            /**
             * This returns null rather than throwing when the parcel is null or the stored payload
             * reads back as null, so callers must handle a missing result.
             */
            override fun createFromParcel(parcel: Parcel?): Completed? {
                if (parcel != null) {
                    val cardPaymentPayload = parcel.readParcelable<CardPaymentPayload>(CardPaymentPayload::class.java.classLoader)
                    cardPaymentPayload?.also{
                        return Completed(it)
                    }
                }
               return null
            }

            override fun newArray(size: Int): Array<Completed?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * This is a plain class with no fields and no equals override, so two Canceled instances
     * compare unequal. Check the type instead.
     */
    class Canceled: RetrieveResult(), TorlatroResult.Cancelled {
        override fun writeToParcel(parcel: Parcel?, flags: Int) {
        }
        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Canceled> {
            /**
             * The parcel is ignored, which matches the empty writeToParcel above.
             */
            override fun createFromParcel(parcel: Parcel?): Canceled {
                return Canceled()
            }

            override fun newArray(size: Int): Array<Canceled?> {
                return arrayOfNulls(size)
            }
        }
    }

    class Failed(private val reason: RetrieveCardPaymentFailureReason): RetrieveResult(), TorlatroResult.Failed {
        fun getReason(): RetrieveCardPaymentFailureReason = reason

        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            reason?.also{ parcel?.writeParcelable(it, flags) }
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Failed> {
            override fun createFromParcel(parcel: Parcel?): Failed? {
                // The inner return leaves createFromParcel directly with the Failed. If the parcel
                // or the reason read from it is null, the let chain yields null.
                return parcel?.let {
                    parcel.readParcelable<RetrieveCardPaymentFailureReason>(RetrieveCardPaymentFailureReason::class.java.classLoader)?.let { failureReason ->
                        return Failed(failureReason)
                    }
                }
            }

            override fun newArray(size: Int): Array<Failed?> {
                return arrayOfNulls(size)
            }
        }
    }
}

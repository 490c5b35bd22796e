/*
 * Describes how a card payment ended: cancelled, failed with a CardFailureReason, or completed
 * with a transaction payload. Each variant also implements the matching TorlatroResult interface
 * and can be passed in a Parcel. Failed and Completed nest their main object with writeParcelable,
 * and their CREATORs return null if that object cannot be read back. Canceled always rebuilds,
 * even from a null parcel.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.ui.TorlatroResult

sealed class CardPaymentResult : Parcelable {

    /**
     * code is private and shown only through toString, while message is public but left out of
     * toString.
     */
    class Canceled(private val code: String? = null, val message: String?) :
        CardPaymentResult(),
        TorlatroResult.Cancelled {
        override fun toString() = "Canceled[$code]"

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeString(code)
            dest?.writeString(message)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Canceled> {
            override fun createFromParcel(parcel: Parcel?): Canceled {
                // With a null parcel both reads give null, so the result is Canceled(null, null)
                // rather than an error.
                val code = parcel?.readString()
                val message = parcel?.readString()
                return Canceled(code, message)
            }

            override fun newArray(size: Int): Array<Canceled?> = arrayOfNulls(size)
        }
    }

    class Failed(val reason: CardFailureReason, val message: String?) :
        CardPaymentResult(),
        TorlatroResult.Failed {
        override fun writeToParcel(dest: Parcel?, flags: Int) {
            // writeParcelable stores the reason's class name before its fields. For example,
            // Failed(NotAuthorized(), "declined") writes the NotAuthorized class name, an empty
            // body, then "declined".
            dest?.writeParcelable(reason, flags)
            dest?.writeString(message)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Failed> {
            // Returns null when the parcel is missing or carries no failure reason
            override fun createFromParcel(parcel: Parcel?): Failed? {
                if (parcel != null) {
                    // The class loader must be able to see the CardFailureReason subclasses, so
                    // that readParcelable can find each subclass's CREATOR.
                    val reason = parcel.readParcelable<CardFailureReason>(CardFailureReason::class.java.classLoader)
                    if (reason != null) {
                        return Failed(reason, parcel.readString())
                    }
                }
                return null
            }

            override fun newArray(size: Int): Array<Failed?> = arrayOfNulls(size)
        }
    }

    /**
     * reference is optional and is written after the payload.
     */
    class Completed(val payload: Transaction.ResultPayload, val reference: String?) :
        CardPaymentResult(),
        TorlatroResult.Completed<Transaction.ResultPayload> {
        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeParcelable(payload, flags)
            dest?.writeString(reference)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Completed> {
            // Returns null when the parcel is missing or carries no payload
            override fun createFromParcel(parcel: Parcel?): Completed? {
                if (parcel != null) {
                    // The loader is taken from Transaction, which encloses ResultPayload. The
                    // payload must be read before reference to match the write order.
                    val payload = parcel.readParcelable<Transaction.ResultPayload>(Transaction::class.java.classLoader)
                    if (payload != null) {
                        return Completed(payload, parcel.readString())
                    }
                }
                return null
            }

            override fun newArray(size: Int): Array<Completed?> = arrayOfNulls(size)
        }
    }
}

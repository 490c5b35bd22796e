/*
 * Models the three outcomes of a refund: cancelled, completed with a payload, or failed with a
 * reason. Each is a Parcelable value that also implements the matching TorlatroResult type, so it
 * can be carried in a Parcel. Each subclass writes at most one nested Parcelable, and its creator
 * reads that value back in a single matching step.
 */
package com.torlatro.sdk.feature.cardreader.ui.refunds

import android.os.Parcel
import android.os.Parcelable

import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload
import com.torlatro.sdk.ui.TorlatroResult

internal sealed class RefundResult : Parcelable {

    class Canceled : RefundResult(),
        TorlatroResult.Cancelled {

        override fun describeContents(): Int = 0

        /**
         * Nothing is written because Canceled carries no data, and its creator builds a fresh
         * instance without reading.
         */
        override fun writeToParcel(out: Parcel?, flags: Int) {
            // NO-OP
        }

        private class CanceledCreator : Parcelable.Creator<Canceled> {
            override fun createFromParcel(parcel: Parcel?) = Canceled()
            override fun newArray(size: Int): Array<out Canceled?> = arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Canceled> = CanceledCreator()
        }
    }

    class Completed(
        val payload: RefundPayload
    ) : RefundResult(), TorlatroResult.Completed<RefundPayload> {
        override fun writeToParcel(out: Parcel?, flags: Int) {
            out?.writeParcelable(payload, flags)
        }

        override fun describeContents(): Int = 0

        private class CompletedCreator : Parcelable.Creator<Completed> {
            /**
             * Reads the payload with RefundPayload's class loader. A null parcel or a missing
             * payload yields null instead of a Completed.
             */
            override fun createFromParcel(parcel: Parcel?): Completed? = parcel
                ?.readParcelable<RefundPayload>(
                    RefundPayload::class.java.classLoader
                )?.let {
                    Completed(it)
                }

            override fun newArray(size: Int): Array<Completed?> = arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Completed> = CompletedCreator()
        }
    }

    class Failed(
        val reason: RefundFailureReason
    ) : RefundResult(), TorlatroResult.Failed {
        override fun writeToParcel(out: Parcel?, flags: Int) {
            out?.writeParcelable(reason, flags)
        }

        override fun describeContents(): Int = 0

        private class FailedCreator : Parcelable.Creator<Failed> {
            /**
             * Same as Completed: a null parcel or a missing reason yields null rather than a
             * Failed.
             */
            override fun createFromParcel(parcel: Parcel?): Failed? = parcel?.readParcelable<RefundFailureReason>(
                RefundFailureReason::class.java.classLoader
            )?.let {
                Failed(it)
            }

            override fun newArray(size: Int): Array<Failed?> = arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Failed> = FailedCreator()
        }
    }
}

/*
 * Holds one refund request: its id, amount, the card payment being refunded and a transaction
 * reference. It is Parcelable, with writeToParcel and the Parcel constructor using one field
 * order, and it compares and hashes by all four fields. RefundInfoBuilder creates instances,
 * taking the amount from the card payment when none is set and requiring a reference.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import java.util.UUID

class RefundInfo(
    val id: UUID,
    val amount: Long,
    val cardPayment: CardPaymentPayload,
    val reference: TransactionReference,
) : Parcelable {

    /**
     * Reads in the order writeToParcel writes: id text, amount, card payment, reference. A missing
     * id, card payment or reference throws IllegalArgumentException, and id text that is not a
     * valid UUID makes UUID.fromString throw.
     */
    constructor(parcel: Parcel) : this(
        (parcel.readString() ?: throw IllegalArgumentException("Broken parcel")).run(UUID::fromString),
        parcel.readLong(),
        parcel.readParcelable<CardPaymentPayload>(CardPaymentPayload::class.java.classLoader)
            ?: throw IllegalArgumentException("Broken parcel"),
        parcel.readParcelable<TransactionReference>(TransactionReference::class.java.classLoader)
            ?: throw IllegalArgumentException("Broken parcel"),
    )

    /**
     * Changing this order requires the same change in the Parcel constructor, or fields will be
     * read into the wrong slots.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id.toString())
        parcel.writeLong(amount)
        parcel.writeParcelable(cardPayment, flags)
        parcel.writeParcelable(reference, flags)
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RefundInfo) return false

        if (id != other.id) return false
        if (amount != other.amount) return false
        if (cardPayment != other.cardPayment) return false
        return reference == other.reference
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + amount.hashCode()
        result = 31 * result + cardPayment.hashCode()
        result = 31 * result + reference.hashCode()
        return result
    }

    override fun toString(): String {
        return "RefundInfo(id=$id, amount=$amount, cardPayment=$cardPayment, reference=$reference)"
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<RefundInfo?> = RefundInfoCreator()
    }

    internal class RefundInfoBuilder(
        private val cardPayment: CardPaymentPayload,
    ) {

        private var amount: Long? = null
        private var reference: TransactionReference? = null

        fun setAmount(amount: Long) = apply { this@RefundInfoBuilder.amount = amount }

        fun setReference(reference: TransactionReference) =
            apply { this@RefundInfoBuilder.reference = reference }

        /**
         * Each call draws a new random id, so two builds from one builder differ in id and are not
         * equal. With no setAmount on a card payment of 500, amount becomes 500; with no
         * setReference, build throws.
         */
        fun build(): RefundInfo = RefundInfo(
            UUID.randomUUID(),
            amount ?: cardPayment.amount,
            cardPayment,
            reference ?: throw IllegalArgumentException("Transaction reference must be specified")
        )
    }

    private class RefundInfoCreator : Parcelable.Creator<RefundInfo?> {

        /**
         * A null parcel gives null instead of an exception.
         */
        override fun createFromParcel(parcel: Parcel?): RefundInfo? {
            return parcel?.run(::RefundInfo)
        }

        override fun newArray(size: Int): Array<RefundInfo?> {
            return arrayOfNulls(size)
        }
    }
}

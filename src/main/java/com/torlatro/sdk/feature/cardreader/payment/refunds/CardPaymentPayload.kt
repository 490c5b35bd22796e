package com.torlatro.sdk.feature.cardreader.payment.refunds

import android.os.Parcel
import android.os.Parcelable
import java.util.Currency
import java.util.Date
import java.util.UUID

/**
 * Indicates that this payment should be refunded using card payment
 * @param amount original transaction amount
 * @param currency original transaction amount currency
 * @param isOnline whether the payment was made online
 * @param transactionId mandatory transaction uuid
 * @param authorizationCode optional authorization code
 * @param merchantReference optional original transaction reference
 * @param paymentUuid mandatory payment uuid
 * @param receiptUrl optional url of receipt, associated with this transaction
 * @param cardToken optional card token
 * @param customerEmail optional string representing original transaction e-mail
 */
class CardPaymentPayload(
    private val transactionId: String,
    val amount: Long,
    val paymentUuid: String,
    val isOnline: Boolean,
    val currency: Currency,
    val createdAt: Date,
    val authorizationCode: String?,
    private val merchantReference: String?,
    val cardToken: String?,
    private val receiptUrl: String?,
    private val customerEmail: String?
) : Parcelable {
    // Alias of paymentUuid
    private val originalTransactionId: String = paymentUuid

    /** The card's last digits and its scheme, as CardPaymentParser stores them (PAN last digits, card type). */
    val lastFour: String? get() = cardToken
    val cardScheme: String? get() = authorizationCode

    /**
     * Field order here is the parcel format. The Parcel constructor reads the fields back in
     * exactly this order, so any added, removed or reordered field must change in both places
     * together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(transactionId)
        parcel.writeLong(amount)
        parcel.writeString(paymentUuid)
        // The boolean is written as an int, 1 or 0. The reader treats only 1 as true.
        parcel.writeInt(if (isOnline) 1 else 0)
        parcel.writeSerializable(currency)
        parcel.writeSerializable(createdAt)
        parcel.writeString(authorizationCode)
        parcel.writeString(merchantReference)
        parcel.writeString(cardToken)
        parcel.writeString(receiptUrl)
        parcel.writeString(customerEmail)
    }

    /**
     * Copies every field from payload and replaces only isOnline. Private fields are reachable
     * because this is the same class.
     */
    constructor(payload: CardPaymentPayload, online: Boolean) : this(
        transactionId = payload.transactionId,
        amount = payload.amount,
        paymentUuid = payload.paymentUuid,
        isOnline = online,
        currency = payload.currency,
        createdAt = payload.createdAt,
        authorizationCode = payload.authorizationCode,
        merchantReference = payload.merchantReference,
        cardToken = payload.cardToken,
        receiptUrl = payload.receiptUrl,
        customerEmail = payload.customerEmail
    )

    /**
     * Throws IllegalArgumentException when transactionId or paymentUuid comes back null. A null
     * currency or createdAt fails the non-null cast instead.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: throw IllegalArgumentException("Broken parcel"),
        parcel.readLong(),
        parcel.readString() ?: throw IllegalArgumentException("Broken parcel"),
        parcel.readInt() == 1,
        parcel.readSerializable() as Currency,
        parcel.readSerializable() as Date,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * Builds a payload with random UUIDs and an amount from 0 to 999. It is marked online, in SEK,
     * with the current time, and every optional field is null.
     */
    constructor() : this(
        UUID.randomUUID().toString(),
        (Math.random() * 1000).toLong(),
        UUID.randomUUID().toString(),
        true,
        Currency.getInstance("SEK"),
        Date(),
        null,
        null,
        null,
        null,
        null
    )

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CardPaymentPayload> {
        override fun createFromParcel(parcel: Parcel?): CardPaymentPayload? {
            // A null parcel gives null instead of throwing.
            return parcel?.let { CardPaymentPayload(it) }
        }

        override fun newArray(size: Int): Array<CardPaymentPayload?> {
            return arrayOfNulls(size)
        }
    }
}

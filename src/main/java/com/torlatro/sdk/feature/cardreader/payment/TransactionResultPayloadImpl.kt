/*
 * Carries the result of a card transaction: timestamp, identifiers, status, amount, card details,
 * signature, token and the originating reference, so it can pass through a Parcel. A Parcel is
 * read by position, so writeToParcel and createFromParcel must handle the same fields in the same
 * order and with the same types. Adding or reordering a field means changing both methods
 * together. Nullable numbers are stored as -1 when absent, and the reference is stored as a nested
 * Parcelable.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcel
import android.os.Parcelable

class TransactionResultPayloadImpl(
    override val timestamp: Long,
    val sequenceNumber: Long?,
    val transactionId: String?,
    val merchantId: String?,
    val terminalId: String?,
    val currency: String?,
    val status: String?,
    val authCode: String?,
    val cardType: String?,
    val maskedPan: String?,
    val receiptUrl: String?,
    val message: String?,
    val amount: Long,
    val entryMode: Int,
    val label: String?,
    val aid: String?,
    val statusCode: Int?,
    val errorCode: String?,
    override val reference: TransactionReference?,
    val signature: String?,
    val token: String?
) : Transaction.ResultPayload {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * When dest is null, nothing is written.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.let {
            it.writeLong(timestamp)
            // A null sequence number is stored as -1 and turned back into null on read; for
            // example, null becomes -1 and then null again, while 42 stays 42.
            it.writeLong(sequenceNumber ?: -1)
            it.writeString(transactionId)
            it.writeString(merchantId)
            it.writeString(terminalId)
            it.writeString(currency)
            it.writeString(status)
            it.writeString(authCode)
            it.writeString(cardType)
            it.writeString(maskedPan)
            it.writeString(receiptUrl)
            it.writeString(message)
            it.writeLong(amount)
            it.writeInt(entryMode)
            it.writeString(label)
            it.writeString(aid)
            // The nullable status code uses the same -1 marker, but as an Int rather than a Long.
            it.writeInt(statusCode ?: -1)
            it.writeString(errorCode)
            // A nested Parcelable is written as its class name followed by its contents, so the
            // reader must be able to load that class.
            it.writeParcelable(reference, flags)
            it.writeString(signature)
            it.writeString(token)
        }
    }

    companion object CREATOR : Parcelable.Creator<TransactionResultPayloadImpl> {
        override fun newArray(size: Int) = Array<TransactionResultPayloadImpl?>(size) { null }
        override fun createFromParcel(parcel: Parcel?): TransactionResultPayloadImpl? {
            return parcel?.run {
                TransactionResultPayloadImpl(
                    timestamp = readLong(),
                    sequenceNumber = readLong().takeIf { it != -1L },
                    transactionId = readString(),
                    merchantId = readString(),
                    terminalId = readString(),
                    currency = readString(),
                    status = readString(),
                    authCode = readString(),
                    cardType = readString(),
                    maskedPan = readString(),
                    receiptUrl = readString(),
                    message = readString(),
                    amount = readLong(),
                    entryMode = readInt(),
                    label = readString(),
                    aid = readString(),
                    statusCode = readInt().takeIf { it != -1 },
                    errorCode = readString(),
                    reference = readParcelable(Transaction::class.java.classLoader),
                    signature = readString(),
                    token = readString()
                )
            }
        }
    }
}

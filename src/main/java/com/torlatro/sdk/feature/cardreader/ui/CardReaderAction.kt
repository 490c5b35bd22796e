/*
 * Defines the parcelable actions the card reader feature accepts: a payment, a refund, tipping
 * settings with an optional market URI, plain settings, and a transaction carrying a reference id.
 * Each subclass writes its fields in a fixed order, and its CREATOR reads them back in that same
 * order, so a change on one side must be mirrored on the other. Every variant reports
 * CardReaderFeature.ID as its feature id. Payment and Refund also expose their values through the
 * SDK's payment and refund interfaces.
 */
package com.torlatro.sdk.feature.cardreader.ui

import android.os.Parcel
import android.os.Parcelable
import app.cardpayment.GratuityMode
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.features.Information

sealed class CardReaderAction : CardAction {
    data class Payment(
        val reference: TransactionReference,
        val amount: Long,
        val tippingStyle: GratuityMode,
        val enableInstallments: Boolean,
        val hasAlternatives: Boolean,
    ) : CardReaderAction(), CardAction.CardPayment, com.torlatro.sdk.features.Payment {
        override fun amount(): Long = amount
        override fun gratuityMode(): GratuityMode = tippingStyle
        /**
         * isManual reports the hasAlternatives flag, while enableInstallments is parceled but is
         * not exposed through these overrides.
         */
        override fun isManual(): Boolean = hasAlternatives
        override fun transactionReference(): TransactionReference = reference

        /**
         * The field order here is the format createFromParcel reads: the reference, the amount,
         * the gratuity mode name, then the two flags as 1 or 0 ints.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(reference, flags)
            dest.writeLong(amount)
            // createFromParcel rebuilds this with valueOf, which throws IllegalArgumentException
            // for a name the enum no longer has.
            dest.writeString(tippingStyle.name)
            dest.writeInt(if (enableInstallments) 1 else 0)
            dest.writeInt(if (hasAlternatives) 1 else 0)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Payment> {
            override fun createFromParcel(parcel: Parcel): Payment {
                return Payment(
                    parcel.readParcelable(Payment::class.java.classLoader)!!,
                    parcel.readLong(),
                    GratuityMode.valueOf(parcel.readString()!!),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                )
            }

            override fun newArray(size: Int): Array<Payment?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class Refund(
        val refundReference: TransactionReference,
        val amount: Long,
        val paymentReferenceId: String?,
        val receiptNumber: String?,
        val taxAmount: Long?,
    ) : CardReaderAction(), CardAction.CardRefund, com.torlatro.sdk.features.Refund {
        override fun amount(): Long = amount
        override fun paymentReferenceId(): String? = paymentReferenceId
        override fun transactionReference(): TransactionReference = refundReference

        /**
         * Writes the reference, the amount and the two nullable strings, then taxAmount as a
         * presence flag followed by its value.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(refundReference, flags)
            dest.writeLong(amount)
            dest.writeString(paymentReferenceId)
            dest.writeString(receiptNumber)
            // For a taxAmount of 250 this writes 1 and then 250. For null it writes only 0, which
            // createFromParcel maps back to null without reading a long.
            taxAmount?.let {
                dest.writeInt(1)
                dest.writeLong(it)
            } ?: dest.writeInt(0)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Refund> {
            override fun createFromParcel(parcel: Parcel): Refund {
                return Refund(
                    parcel.readParcelable(Refund::class.java.classLoader)!!,
                    parcel.readLong(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readLong(),
                )
            }

            override fun newArray(size: Int): Array<Refund?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class TippingSettings(val marketUri: String?) : CardReaderAction(), Information {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(marketUri)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<TippingSettings> {
            override fun createFromParcel(parcel: Parcel): TippingSettings {
                return TippingSettings(parcel.readString())
            }

            override fun newArray(size: Int): Array<TippingSettings?> {
                return arrayOfNulls(size)
            }
        }
    }

    object Settings : CardReaderAction(), Information {
        /**
         * Settings carries no data. It writes a single int that its CREATOR reads and discards,
         * which keeps both sides in step.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        override fun describeContents(): Int = 0

        @JvmField
        val CREATOR: Parcelable.Creator<Settings> = object : Parcelable.Creator<Settings> {
            override fun createFromParcel(source: Parcel): Settings {
                source.readInt()
                return Settings
            }

            override fun newArray(size: Int) = arrayOfNulls<Settings>(size)
        }
    }

    data class Transaction(
        private val referenceId: String,
    ) : CardReaderAction(), com.torlatro.sdk.features.Transaction {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(referenceId)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Transaction> {
            override fun createFromParcel(parcel: Parcel): Transaction {
                return Transaction(
                    parcel.readString()!!,
                )
            }

            override fun newArray(size: Int): Array<Transaction?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Every subclass inherits this, so all actions report the same feature id.
     */
    override fun getFeatureId(): String = CardReaderFeature.ID

    companion object
}

package com.torlatro.sdk.feature.qrc

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.features.Action
import java.util.UUID

/**
 * The actions a QR-code payment feature handles; each provider's actions extend these.
 */
sealed class QrcAction : Action {

    override fun describeContents() = 0

    /** Take [checkout]'s amount by QR code; [paymentReference] finds the payment again for a refund. */
    abstract class QrcPayment(
        val paymentId: UUID,
        val checkout: QrcCheckout,
        val paymentReference: String?,
    ) : QrcAction(), com.torlatro.sdk.features.Payment {
        constructor(parcel: Parcel) : this(
            UUID.fromString(parcel.readString()),
            parcel.readSerializable() as QrcCheckout,
            parcel.readString(),
        )

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(paymentId.toString())
            dest.writeSerializable(checkout)
            dest.writeString(paymentReference)
        }
    }

    /**
     * Refund the payment made under the reference [paymentId]: all of it when [amount] is 0 or less,
     * else that amount; [reference] names the refund.
     */
    abstract class QrcRefund(
        val requestId: UUID,
        val type: QrcPaymentType,
        val paymentId: String,
        val amount: Long,
        val reference: String?,
    ) : QrcAction(), com.torlatro.sdk.features.Refund {
        constructor(parcel: Parcel) : this(
            UUID.fromString(parcel.readString()),
            parcel.readParcelable<QrcPaymentType>(QrcPaymentType::class.java.classLoader)!!,
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readString(),
        )

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(requestId.toString())
            dest.writeParcelable(type, flags)
            dest.writeString(paymentId)
            dest.writeLong(amount)
            dest.writeString(reference)
        }
    }

    /** Show the merchant's activation (onboarding) of QR payments. */
    abstract class QrcActivation : QrcAction(), com.torlatro.sdk.features.Information {
        override fun writeToParcel(dest: Parcel, flags: Int) = Unit
    }

    /** Check that QR payments can be taken, without a screen. */
    abstract class QrcTransaction : QrcAction(), com.torlatro.sdk.features.Transaction {
        override fun writeToParcel(dest: Parcel, flags: Int) = Unit
    }
}

/** A parcel creator that reads an instance with [read]. */
internal inline fun <reified T> creator(crossinline read: (Parcel) -> T) = object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel) = read(source)
    override fun newArray(size: Int) = arrayOfNulls<T>(size)
}

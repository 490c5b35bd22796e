package com.torlatro.sdk.feature.qrc.ui.refund

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.qrc.creator

/**
 * A refund made: the provider and its reference of the payment, the amount refunded and the
 * refund's own reference.
 */
class QrcRefund(
    val paymentType: String?,
    val providerId: String?,
    val amount: Long,
    val reference: String?,
    val paymentLink: String?,
    val paymentDate: String?,
) : Parcelable {
    /** A refund as the dev-mode demo makes it up; [paymentAmount], the payment's own amount, is not kept. */
    constructor(paymentType: String, amount: Long, paymentAmount: Long, reference: String, providerId: String, paymentLink: String) :
        this(paymentType, providerId, amount, reference, paymentLink, null)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(paymentType)
        dest.writeString(providerId)
        dest.writeLong(amount)
        dest.writeString(reference)
        dest.writeString(paymentLink)
        dest.writeString(paymentDate)
    }

    companion object {
        @JvmField
        val CREATOR = creator { QrcRefund(it.readString(), it.readString(), it.readLong(), it.readString(), it.readString(), it.readString()) }
    }
}

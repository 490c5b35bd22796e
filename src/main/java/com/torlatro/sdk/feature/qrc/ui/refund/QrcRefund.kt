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

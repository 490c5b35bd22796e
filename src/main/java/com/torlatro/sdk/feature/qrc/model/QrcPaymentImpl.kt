package com.torlatro.sdk.feature.qrc.model

import android.os.Parcel
import android.os.Parcelable
import json.JsonObject2

/**
 * Parcelled as the service's own JSON (and the value set on it), parsed again when read back.
 */
class QrcPaymentImpl @JvmOverloads constructor(
    val json: String,
    override val type: String?,
    val uuid: String,
    val receiverOrganization: String?,
    override val amount: Long,
    val currency: String?,
    val country: String?,
    val referenceNumber: String?,
    val references: BaseQrcReferences?,
    val createdAt: String?,
    val commission: QrcPayment.Commission?,
    override val details: QrcPayment.Details?,
    val value: String? = null,
) : QrcPayment {
    override val id: String get() = uuid
    override val providerId: String? get() = referenceNumber
    override val paymentDate: String? get() = createdAt

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(json)
        dest.writeString(value)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<QrcPaymentImpl> {
            override fun createFromParcel(source: Parcel): QrcPaymentImpl {
                val payment = QrcPaymentJsonParser.parsePayment(JsonObject2(source.readString()!!)) as QrcPaymentImpl
                val value = source.readString()
                return if (value == null) payment else QrcPaymentCopier.copyWithValue(payment, value)
            }

            override fun newArray(size: Int) = arrayOfNulls<QrcPaymentImpl>(size)
        }
    }
}

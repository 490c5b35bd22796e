package com.torlatro.sdk.feature.qrc.ui.payment

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.creator

/**
 * A QR payment as the SDK hands it back to the caller.
 */
class QrcPaymentPayload(val payment: QrcPayment?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeParcelable(payment, flags)

    companion object {
        @JvmField
        val CREATOR = creator { QrcPaymentPayload(it.readParcelable(QrcPayment::class.java.classLoader)) }
    }
}

package com.torlatro.sdk.feature.qrc.paypal.ui.refund

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.qrc.creator
import com.torlatro.sdk.feature.qrc.paypal.refund.PayPalQrcRefundFailureReason
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefund
import com.torlatro.sdk.ui.TorlatroResult

/**
 * What a PayPal QR refund hands back to the caller.
 */
sealed class PayPalQrcRefundResult : Parcelable {

    class Completed(val refund: QrcRefund?) : PayPalQrcRefundResult(), TorlatroResult.Completed<QrcRefund> {
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeParcelable(refund, flags)

        companion object {
            @JvmField val CREATOR = creator { Completed(it.readParcelable(QrcRefund::class.java.classLoader)) }
        }
    }

    class Failed(val failureReason: PayPalQrcRefundFailureReason?) : PayPalQrcRefundResult(), TorlatroResult.Failed {
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeParcelable(failureReason, flags)

        companion object {
            @JvmField val CREATOR = creator { Failed(it.readParcelable(PayPalQrcRefundFailureReason::class.java.classLoader)) }
        }
    }

    override fun describeContents() = 0
}

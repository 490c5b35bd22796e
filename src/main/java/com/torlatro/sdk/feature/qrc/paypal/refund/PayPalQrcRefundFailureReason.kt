package com.torlatro.sdk.feature.qrc.paypal.refund

import android.os.Parcel
import com.torlatro.sdk.feature.qrc.creator
import com.torlatro.sdk.ui.FailureReason

/**
 * Why a PayPal QR refund failed, as the SDK hands it back.
 */
sealed class PayPalQrcRefundFailureReason(private val name: String) : FailureReason {

    class AlreadyRefunded : PayPalQrcRefundFailureReason("AlreadyRefunded") {
        companion object { @JvmField val CREATOR = creator { AlreadyRefunded() } }
    }

    class AmountTooHigh : PayPalQrcRefundFailureReason("AmountTooHigh") {
        companion object { @JvmField val CREATOR = creator { AmountTooHigh() } }
    }

    class Failed : PayPalQrcRefundFailureReason("Failed") {
        companion object { @JvmField val CREATOR = creator { Failed() } }
    }

    class InsufficientFunds : PayPalQrcRefundFailureReason("InsufficientFunds") {
        companion object { @JvmField val CREATOR = creator { InsufficientFunds() } }
    }

    class NetworkError : PayPalQrcRefundFailureReason("NetworkError") {
        companion object { @JvmField val CREATOR = creator { NetworkError() } }
    }

    class NotAuthenticated : PayPalQrcRefundFailureReason("NotAuthenticated") {
        companion object { @JvmField val CREATOR = creator { NotAuthenticated() } }
    }

    class NotAuthorized : PayPalQrcRefundFailureReason("NotAuthorized") {
        companion object { @JvmField val CREATOR = creator { NotAuthorized() } }
    }

    class NotFound : PayPalQrcRefundFailureReason("NotFound") {
        companion object { @JvmField val CREATOR = creator { NotFound() } }
    }

    class PartialRefundNotSupported : PayPalQrcRefundFailureReason("PartialRefundNotSupported") {
        companion object { @JvmField val CREATOR = creator { PartialRefundNotSupported() } }
    }

    class RefundExpired : PayPalQrcRefundFailureReason("RefundExpired") {
        companion object { @JvmField val CREATOR = creator { RefundExpired() } }
    }

    class TechnicalError : PayPalQrcRefundFailureReason("TechnicalError") {
        companion object { @JvmField val CREATOR = creator { TechnicalError() } }
    }

    override fun toString() = "PayPalQrcRefundFailureReason#$name"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = Unit
}

package com.torlatro.sdk.feature.qrc.venmo.refund

import android.os.Parcel
import com.torlatro.sdk.feature.qrc.creator
import com.torlatro.sdk.ui.FailureReason

/**
 * Why a Venmo QR refund failed, as the SDK hands it back.
 */
sealed class VenmoQrcRefundFailureReason(private val name: String) : FailureReason {

    class AlreadyRefunded : VenmoQrcRefundFailureReason("AlreadyRefunded") {
        companion object { @JvmField val CREATOR = creator { AlreadyRefunded() } }
    }

    class AmountTooHigh : VenmoQrcRefundFailureReason("AmountTooHigh") {
        companion object { @JvmField val CREATOR = creator { AmountTooHigh() } }
    }

    class Failed : VenmoQrcRefundFailureReason("Failed") {
        companion object { @JvmField val CREATOR = creator { Failed() } }
    }

    class InsufficientFunds : VenmoQrcRefundFailureReason("InsufficientFunds") {
        companion object { @JvmField val CREATOR = creator { InsufficientFunds() } }
    }

    class NetworkError : VenmoQrcRefundFailureReason("NetworkError") {
        companion object { @JvmField val CREATOR = creator { NetworkError() } }
    }

    class NotAuthenticated : VenmoQrcRefundFailureReason("NotAuthenticated") {
        companion object { @JvmField val CREATOR = creator { NotAuthenticated() } }
    }

    class NotAuthorized : VenmoQrcRefundFailureReason("NotAuthorized") {
        companion object { @JvmField val CREATOR = creator { NotAuthorized() } }
    }

    class NotFound : VenmoQrcRefundFailureReason("NotFound") {
        companion object { @JvmField val CREATOR = creator { NotFound() } }
    }

    class PartialRefundNotSupported : VenmoQrcRefundFailureReason("PartialRefundNotSupported") {
        companion object { @JvmField val CREATOR = creator { PartialRefundNotSupported() } }
    }

    class RefundExpired : VenmoQrcRefundFailureReason("RefundExpired") {
        companion object { @JvmField val CREATOR = creator { RefundExpired() } }
    }

    class TechnicalError : VenmoQrcRefundFailureReason("TechnicalError") {
        companion object { @JvmField val CREATOR = creator { TechnicalError() } }
    }

    override fun toString() = "VenmoQrcRefundFailureReason#$name"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = Unit
}

package com.torlatro.sdk.feature.qrc.refund

import android.os.Parcel
import android.os.Parcelable

/**
 * Why a refund failed. Each reason is an object and reads back from a parcel as itself.
 */
sealed class RefundFailureReason(private val name: String) : Parcelable {
    object AlreadyRefunded : RefundFailureReason("AlreadyRefunded") { @JvmField val CREATOR = Creator { AlreadyRefunded } }
    object AmountTooHigh : RefundFailureReason("AmountTooHigh") { @JvmField val CREATOR = Creator { AmountTooHigh } }
    object Failed : RefundFailureReason("Failed") { @JvmField val CREATOR = Creator { Failed } }
    object InsufficientFunds : RefundFailureReason("InsufficientFunds") { @JvmField val CREATOR = Creator { InsufficientFunds } }
    object NetworkError : RefundFailureReason("NetworkError") { @JvmField val CREATOR = Creator { NetworkError } }
    object NotAuthenticated : RefundFailureReason("NotAuthenticated") { @JvmField val CREATOR = Creator { NotAuthenticated } }
    object NotAuthorized : RefundFailureReason("NotAuthorized") { @JvmField val CREATOR = Creator { NotAuthorized } }
    object NotFound : RefundFailureReason("NotFound") { @JvmField val CREATOR = Creator { NotFound } }
    object PartialRefundNotSupported : RefundFailureReason("PartialRefundNotSupported") { @JvmField val CREATOR = Creator { PartialRefundNotSupported } }
    object RefundExpired : RefundFailureReason("RefundExpired") { @JvmField val CREATOR = Creator { RefundExpired } }
    object TechnicalError : RefundFailureReason("TechnicalError") { @JvmField val CREATOR = Creator { TechnicalError } }

    override fun toString() = name
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = Unit

    class Creator(private val instance: () -> RefundFailureReason) : Parcelable.Creator<RefundFailureReason> {
        override fun createFromParcel(source: Parcel) = instance()
        override fun newArray(size: Int) = arrayOfNulls<RefundFailureReason>(size)
    }
}

package com.torlatro.sdk.feature.qrc.venmo.refund

import android.os.Parcel
import com.torlatro.sdk.feature.qrc.creator
import com.torlatro.sdk.ui.FailureReason

/**
 * Why a Venmo QR payment could not be looked up, as the SDK hands it back.
 */
sealed class VenmoQrcRetrieveFailureReason(private val name: String) : FailureReason {

    class NotFound : VenmoQrcRetrieveFailureReason("NotFound") {
        companion object { @JvmField val CREATOR = creator { NotFound() } }
    }

    class NotAuthorized : VenmoQrcRetrieveFailureReason("NotAuthorized") {
        companion object { @JvmField val CREATOR = creator { NotAuthorized() } }
    }

    class NotAuthenticated : VenmoQrcRetrieveFailureReason("NotAuthenticated") {
        companion object { @JvmField val CREATOR = creator { NotAuthenticated() } }
    }

    class TechnicalError : VenmoQrcRetrieveFailureReason("TechnicalError") {
        companion object { @JvmField val CREATOR = creator { TechnicalError() } }
    }

    class NetworkError : VenmoQrcRetrieveFailureReason("NetworkError") {
        companion object { @JvmField val CREATOR = creator { NetworkError() } }
    }

    override fun toString() = "VenmoQrcRetrieveFailureReason#$name"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = Unit
}

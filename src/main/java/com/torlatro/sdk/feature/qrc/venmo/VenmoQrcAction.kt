package com.torlatro.sdk.feature.qrc.venmo

import android.os.Parcel
import com.torlatro.sdk.feature.qrc.QrcAction
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.creator
import java.util.UUID

/**
 * The Venmo QR feature's actions, for ActionUtils.charge / show.
 */
sealed interface VenmoQrcAction {

    class Payment : QrcAction.QrcPayment, VenmoQrcAction {
        constructor(paymentId: UUID, checkout: QrcCheckout, paymentReference: String?) : super(paymentId, checkout, paymentReference)
        private constructor(parcel: Parcel) : super(parcel)
        override fun getFeatureId() = VenmoQrcFeatureHolder.ID

        companion object {
            @JvmField val CREATOR = creator { Payment(it) }
        }
    }

    class Refund : QrcAction.QrcRefund, VenmoQrcAction {
        constructor(requestId: UUID, paymentId: String, amount: Long, reference: String?) :
            super(requestId, QrcPaymentType.Venmo, paymentId, amount, reference)
        private constructor(parcel: Parcel) : super(parcel)
        override fun getFeatureId() = VenmoQrcFeatureHolder.ID

        companion object {
            @JvmField val CREATOR = creator { Refund(it) }
        }
    }

    object Activation : QrcAction.QrcActivation(), VenmoQrcAction {
        override fun getFeatureId() = VenmoQrcFeatureHolder.ID
        @JvmField val CREATOR = creator { Activation }
    }

    object Transaction : QrcAction.QrcTransaction(), VenmoQrcAction {
        override fun getFeatureId() = VenmoQrcFeatureHolder.ID
        @JvmField val CREATOR = creator { Transaction }
    }
}

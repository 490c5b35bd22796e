package com.torlatro.sdk.feature.qrc.paypal

import android.os.Parcel
import com.torlatro.sdk.feature.qrc.QrcAction
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.creator
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import java.util.UUID

/**
 * The PayPal QR feature's actions, for ActionUtils.charge / show.
 */
sealed interface PayPalQrcAction {

    class Payment : QrcAction.QrcPayment, PayPalQrcAction {
        constructor(paymentId: UUID, checkout: QrcCheckout, paymentReference: String?) : super(paymentId, checkout, paymentReference)
        private constructor(parcel: Parcel) : super(parcel)
        override fun getFeatureId() = PayPalQrcFeature.ID

        companion object {
            @JvmField val CREATOR = creator { Payment(it) }
        }
    }

    class Refund : QrcAction.QrcRefund, PayPalQrcAction {
        constructor(requestId: UUID, paymentId: String, amount: Long, reference: String?) :
            super(requestId, QrcPaymentType.PayPal, paymentId, amount, reference)
        private constructor(parcel: Parcel) : super(parcel)
        override fun getFeatureId() = PayPalQrcFeature.ID

        companion object {
            @JvmField val CREATOR = creator { Refund(it) }
        }
    }

    object Activation : QrcAction.QrcActivation(), PayPalQrcAction {
        override fun getFeatureId() = PayPalQrcFeature.ID
        @JvmField val CREATOR = creator { Activation }
    }

    object Transaction : QrcAction.QrcTransaction(), PayPalQrcAction {
        override fun getFeatureId() = PayPalQrcFeature.ID
        @JvmField val CREATOR = creator { Transaction }
    }
}

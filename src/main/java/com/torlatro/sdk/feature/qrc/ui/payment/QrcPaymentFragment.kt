package com.torlatro.sdk.feature.qrc.ui.payment

import androidx.fragment.app.Fragment
import com.torlatro.sdk.feature.qrc.QrcAction
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.model.QrcPaymentCopier
import com.torlatro.sdk.feature.qrc.model.QrcPaymentImpl
import com.torlatro.sdk.ui.TorlatroResult
import nk.FeatureFragment
import qrc.R
import qrc.transaction.QrcCancelReason
import java.util.UUID

/**
 * The screen of a QR payment action: it shows the payment's screens inside [createHostFragment]'s
 * fragment and hands the outcome back to the SDK host.
 */
abstract class QrcPaymentFragment : FeatureFragment() {

    private val action: QrcAction.QrcPayment
        get() = featureHost().action() as? QrcAction.QrcPayment
            ?: throw IllegalArgumentException("The Action must be of type QrcPayment")

    val paymentId: UUID get() = action.paymentId

    val checkout: QrcCheckout get() = action.checkout

    val paymentReference: String? get() = action.paymentReference

    private var payment: QrcPayment? = null

    abstract fun createHostFragment(): ToolbarFragment

    fun renderPayment(state: QrcPaymentState) {
        when (state) {
            is QrcPaymentState.CompletedState -> {
                payment = state.payment
                showHost()
            }
            // The result is handed back once the completion screen is done.
            is QrcPaymentState.FinishState -> payment?.let { featureHost().finish(QrcPaymentResult.Completed(withReference(it))) }
            // A failure the merchant has seen and dismissed ends the screen.
            is QrcPaymentState.FailedState -> if (state.isRetryable) featureHost().finish(toErrorResult(state.failure)) else showHost()
            is QrcPaymentState.InvalidState -> featureHost().close()
            else -> showHost()
        }
    }

    private fun withReference(payment: QrcPayment): QrcPayment =
        if (payment is QrcPaymentImpl) QrcPaymentCopier.copyWithValue(payment, paymentReference ?: "") else payment

    private fun toErrorResult(reason: QrcCancelReason): TorlatroResult = when (reason) {
        QrcCancelReason.CancelledByBuyer, QrcCancelReason.CancelledByMerchant -> TorlatroResult.Cancelled.CANCELLED
        else -> QrcPaymentResult.Failed(PayPalQrcPaymentFailureReasonMapper.toPayPalFailureReason(reason))
    }

    private fun showHost() {
        if (!isAdded || childFragmentManager.findFragmentById(R.id.qrc_payment_container) != null) return
        val host: Fragment = createHostFragment()
        childFragmentManager.beginTransaction().replace(R.id.qrc_payment_container, host).commitNow()
    }
}

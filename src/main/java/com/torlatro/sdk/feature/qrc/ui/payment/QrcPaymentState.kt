package com.torlatro.sdk.feature.qrc.ui.payment

import com.torlatro.sdk.feature.qrc.model.QrcPayment
import qrc.transaction.CheckoutInfo
import qrc.transaction.QrcCancelReason
import qrc.transaction.QrcPaymentFlow

/**
 * Every state carries a fixed label for logging.
 */
sealed class QrcPaymentState(private val label: String) {

    /**
     * Log lines show the label only, for example "Failed(true)" for a FailedState with isRetryable
     * true. Card and transaction details are left out.
     */
    override fun toString(): String = label

    // internal flag to indicate that payment is still not started
    object InitialState : QrcPaymentState("Initial")

    // starting new payment flow
    object StartingState : QrcPaymentState("Starting")

    // QR code requested, payment in progress
    class InProgressState(
        val message: String,
        val card: CheckoutInfo,
        val transaction: QrcPaymentFlow,
    ) : QrcPaymentState("InProgress")

    // QR code scanned
    class ScannedState(val card: CheckoutInfo, val transaction: QrcPaymentFlow) : QrcPaymentState("Scanned")

    // Payment authorizing, waiting for result
    class AuthorizingState(private val card: CheckoutInfo, private val transaction: QrcPaymentFlow) : QrcPaymentState("Authorizing")

    // Error or cancelled
    class FailedState(val isRetryable: Boolean, val card: CheckoutInfo, val failure: QrcCancelReason) : QrcPaymentState("Failed($isRetryable)")

    // payment completed
    class CompletedState(private val card: CheckoutInfo, val payment: QrcPayment) : QrcPaymentState("Completed")

    // internal flag to indicate that the payment flow is no longer valid
    object InvalidState : QrcPaymentState("Invalid")

    // flag to indicate that the payment flow can be finished
    object FinishState : QrcPaymentState("Finish")
}

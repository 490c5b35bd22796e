/*
 * States of the QR payment flow; Failed carries whether it is retryable and the cancel reason, and
 * Completed carries the resulting payment.
 */
package qrc.payment.ui2

import com.torlatro.sdk.feature.qrc.model.QrcPayment
import qrc.transaction.QrcCancelReason

internal sealed class PaymentState(
    private val name: String
) {

    object Initial : PaymentState("Initial")
    object Selection : PaymentState("Selection")
    object Loading : PaymentState("Loading")
    class Failed(val retryable: Boolean, val failure: QrcCancelReason) : PaymentState("Failed($retryable)")
    class Completed(val payment: QrcPayment) : PaymentState("Completed")
    object Invalid : PaymentState("Invalid")
}

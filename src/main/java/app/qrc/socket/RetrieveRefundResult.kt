/*
 * Outcome of fetching a payment for a refund: either the payment or a retrieve failure reason.
 */
package app.qrc.socket

import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.refund.RetrieveFailureReason

sealed class RetrieveRefundResult {
    class Payment(val payment: QrcPayment) : RetrieveRefundResult()
    class Failure2(val reason: RetrieveFailureReason) : RetrieveRefundResult()
}

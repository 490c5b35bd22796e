/*
 * Outcome of a refund: either the refunded payment or a failure reason.
 */
package app.qrc.socket

import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason

sealed class RefundResult2 {
    class Refunded(val payment: QrcPayment) : RefundResult2()
    class Failed(val reason: RefundFailureReason) : RefundResult2()
}

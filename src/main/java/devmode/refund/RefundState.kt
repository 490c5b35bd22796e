/*
 * Refund screen states: Idle until loading starts, then the scenario list, then progress, and
 * finally Completed or Failed carrying the payload or the reason.
 */
package devmode.refund

import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload

sealed class RefundState {

    object Idle : RefundState()

    object ShowScenario : RefundState()

    object ShowProgress : RefundState()

    class Completed(val payload: RefundPayload) : RefundState()

    class Failed(val reason: RefundFailureReason) : RefundState()
}

/*
 * A closed set of refund screen states. There are three stateless objects, plus success carrying a
 * QrcRefund and failure carrying its reason.
 */
package refund

import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefund

sealed class RefundViewState {
    object IdleState : RefundViewState()
    object ReadyState : RefundViewState()
    object LoadingState : RefundViewState()
    class SuccessState(val refund: QrcRefund) : RefundViewState()
    class FailureState(val reason: RefundFailureReason) : RefundViewState()
}

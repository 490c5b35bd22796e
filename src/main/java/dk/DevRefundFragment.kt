package dk

import com.torlatro.sdk.feature.qrc.venmo.refund.VenmoQrcRefundFailureReasonMapper
import com.torlatro.sdk.feature.qrc.venmo.ui.refund.VenmoQrcRefundResult
import refund.BaseRefundFragment
import refund.RefundViewState

/** The Venmo QR refund in dev mode: the developer picks the outcome. */
class DevRefundFragment : BaseRefundFragment() {
    override fun toSuccessResult(success: RefundViewState.SuccessState) = VenmoQrcRefundResult.Completed(success.refund)

    override fun toFailureResult(failure: RefundViewState.FailureState) =
        VenmoQrcRefundResult.Failed(VenmoQrcRefundFailureReasonMapper.toVenmoFailureReason(failure.reason))
}

package devrefund

import com.torlatro.sdk.feature.qrc.paypal.refund.PayPalQrcRefundFailureReasonMapper
import com.torlatro.sdk.feature.qrc.paypal.ui.refund.PayPalQrcRefundResult
import refund.BaseRefundFragment
import refund.RefundViewState

/** The PayPal QR refund in dev mode: the developer picks the outcome. */
class RefundDevFragment : BaseRefundFragment() {
    override fun toSuccessResult(success: RefundViewState.SuccessState) = PayPalQrcRefundResult.Completed(success.refund)

    override fun toFailureResult(failure: RefundViewState.FailureState) =
        PayPalQrcRefundResult.Failed(PayPalQrcRefundFailureReasonMapper.toPayPalFailureReason(failure.reason))
}

package devrefund

import com.torlatro.sdk.feature.qrc.paypal.refund.PayPalQrcRefundFailureReasonMapper
import com.torlatro.sdk.feature.qrc.paypal.ui.refund.PayPalQrcRefundResult
import com.torlatro.sdk.feature.qrc.ui.refund.BaseRefundFragment
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefundViewModel

/** The PayPal QR refund in dev mode, which asks for no sign-in or location first. */
class RefundDevFragment : BaseRefundFragment() {
    override fun QrcRefundViewModel.State.Success.toSuccessResult() = PayPalQrcRefundResult.Completed(refund)

    override fun QrcRefundViewModel.State.Failed.toFailureResult() =
        PayPalQrcRefundResult.Failed(PayPalQrcRefundFailureReasonMapper.toPayPalFailureReason(reason))
}

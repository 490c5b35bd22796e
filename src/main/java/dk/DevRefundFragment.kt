package dk

import com.torlatro.sdk.feature.qrc.ui.refund.BaseRefundFragment
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefundViewModel
import com.torlatro.sdk.feature.qrc.venmo.refund.VenmoQrcRefundFailureReasonMapper
import com.torlatro.sdk.feature.qrc.venmo.ui.refund.VenmoQrcRefundResult

/** The Venmo QR refund in dev mode, which asks for no sign-in or location first. */
class DevRefundFragment : BaseRefundFragment() {
    override fun QrcRefundViewModel.State.Success.toSuccessResult() = VenmoQrcRefundResult.Completed(refund)

    override fun QrcRefundViewModel.State.Failed.toFailureResult() =
        VenmoQrcRefundResult.Failed(VenmoQrcRefundFailureReasonMapper.toVenmoFailureReason(reason))
}

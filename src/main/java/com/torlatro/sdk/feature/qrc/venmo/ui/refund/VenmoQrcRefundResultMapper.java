/*
 * Turns the shared refund screen's final states into Venmo refund results. A success wraps the
 * refund, and a failure wraps its reason converted to the Venmo reason type.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.refund;

import com.torlatro.sdk.feature.qrc.ui.refund.BaseRefundFragment;
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefundViewModel;
import com.torlatro.sdk.feature.qrc.venmo.refund.VenmoQrcRefundFailureReasonMapper;
import com.torlatro.sdk.ui.TorlatroResult;

public final class VenmoQrcRefundResultMapper extends BaseRefundFragment {
    @Override
    public TorlatroResult toSuccessResult(QrcRefundViewModel.State.Success success) {
        return new VenmoQrcRefundResult.Completed(success.getRefund());
    }

    @Override
    public TorlatroResult toFailureResult(QrcRefundViewModel.State.Failed failed) {
        // The conversion delegates to VenmoQrcRefundFailureReasonMapper, so an unmapped reason
        // throws here.
        return new VenmoQrcRefundResult.Failed(VenmoQrcRefundFailureReasonMapper.toVenmoFailureReason(failed.getReason()));
    }
}

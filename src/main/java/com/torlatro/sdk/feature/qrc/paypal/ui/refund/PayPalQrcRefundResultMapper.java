/*
 * Overrides the two result hooks of BaseRefundFragment so that refund view-model states become
 * PayPal refund results.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.refund;

import com.torlatro.sdk.feature.qrc.paypal.refund.PayPalQrcRefundFailureReasonMapper;
import com.torlatro.sdk.feature.qrc.ui.refund.BaseRefundFragment;
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefundViewModel;
import com.torlatro.sdk.ui.TorlatroResult;

public final class PayPalQrcRefundResultMapper extends BaseRefundFragment {

    @Override
    public TorlatroResult toSuccessResult(final QrcRefundViewModel.State.Success success) {
        return new PayPalQrcRefundResult.Completed(success.getRefund());
    }

    @Override
    public TorlatroResult toFailureResult(final QrcRefundViewModel.State.Failed failed) {
        // The generic failure reason is converted through PayPalQrcRefundFailureReasonMapper,
        // which throws for a reason it does not know.
        return new PayPalQrcRefundResult.Failed(PayPalQrcRefundFailureReasonMapper.toPayPalFailureReason(failed.getReason()));
    }
}

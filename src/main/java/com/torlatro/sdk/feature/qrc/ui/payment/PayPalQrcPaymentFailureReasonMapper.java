/*
 * Translates the transaction layer's cancel reasons into the failure reasons of the PayPal QR
 * payment flow. The translation is one chain of type checks that returns one value per input.
 * Several server-side or setup problems collapse into a single TechnicalError. Amount limits keep
 * their amount, and buyer or merchant cancellations are refused outright.
 */
package com.torlatro.sdk.feature.qrc.ui.payment;

import kotlin.NoWhenBranchMatchedException;

import qrc.transaction.QrcCancelReason;

public final class PayPalQrcPaymentFailureReasonMapper {
    /**
     * BackendError, NotAuthenticated, ProductWithoutDescription and TechnicalError all yield
     * TechnicalError. The other reasons map to a PayPal reason of the same name, except
     * TimeoutReason, which yields Timeout. Singleton INSTANCE values are returned wherever the
     * target carries no data.
     */
    public static final PayPalQrcPaymentFailureReason toPayPalFailureReason(QrcCancelReason qrcCancelReason) {
        PayPalQrcPaymentFailureReason payPalQrcPaymentFailureReason;
        if (qrcCancelReason instanceof QrcCancelReason.ActivationNotCompleted) {
            payPalQrcPaymentFailureReason = PayPalQrcPaymentFailureReason.ActivationNotCompleted.INSTANCE;
        } else if (qrcCancelReason instanceof QrcCancelReason.BackendError) {
            payPalQrcPaymentFailureReason = PayPalQrcPaymentFailureReason.TechnicalError.INSTANCE;
        } else if (qrcCancelReason instanceof QrcCancelReason.CancelledByBuyer) {
            // Cancellation by the buyer or merchant has no failure counterpart, so callers must
            // route those reasons elsewhere before calling this method. Otherwise an
            // AssertionError is thrown.
            throw new AssertionError("Should not happen");
        } else if (qrcCancelReason instanceof QrcCancelReason.CancelledByMerchant) {
            throw new AssertionError("Should not happen");
        } else if (qrcCancelReason instanceof QrcCancelReason.LocationFetchFailed) {
            payPalQrcPaymentFailureReason = PayPalQrcPaymentFailureReason.LocationFetchFailed.INSTANCE;
        } else if (qrcCancelReason instanceof QrcCancelReason.NetworkError) {
            payPalQrcPaymentFailureReason = PayPalQrcPaymentFailureReason.NetworkError.INSTANCE;
        } else if (qrcCancelReason instanceof QrcCancelReason.NotAuthenticated) {
            payPalQrcPaymentFailureReason = PayPalQrcPaymentFailureReason.TechnicalError.INSTANCE;
        } else if (qrcCancelReason instanceof QrcCancelReason.ProductWithoutDescription) {
            payPalQrcPaymentFailureReason = PayPalQrcPaymentFailureReason.TechnicalError.INSTANCE;
        } else if (qrcCancelReason instanceof QrcCancelReason.TechnicalError) {
            payPalQrcPaymentFailureReason = PayPalQrcPaymentFailureReason.TechnicalError.INSTANCE;
        } else if (qrcCancelReason instanceof QrcCancelReason.TimeoutReason) {
            payPalQrcPaymentFailureReason = PayPalQrcPaymentFailureReason.Timeout.INSTANCE;
        } else if (qrcCancelReason instanceof QrcCancelReason.FeatureNotEnabled) {
            payPalQrcPaymentFailureReason = PayPalQrcPaymentFailureReason.FeatureNotEnabled.INSTANCE;
        } else if (qrcCancelReason instanceof QrcCancelReason.SellerDataError) {
            payPalQrcPaymentFailureReason = PayPalQrcPaymentFailureReason.SellerDataError.INSTANCE;
        } else if (qrcCancelReason instanceof QrcCancelReason.AboveMaximum) {
            // The limit amount is copied across unchanged, so AboveMaximum carrying amount X
            // becomes a PayPal AboveMaximum carrying the same X.
            payPalQrcPaymentFailureReason = new PayPalQrcPaymentFailureReason.AboveMaximum(((QrcCancelReason.AboveMaximum) qrcCancelReason).getAmount());
        } else if (qrcCancelReason instanceof QrcCancelReason.BelowMinimum) {
            payPalQrcPaymentFailureReason = new PayPalQrcPaymentFailureReason.BelowMinimum(((QrcCancelReason.BelowMinimum) qrcCancelReason).getAmount());
        } else {
            // Reached for a null argument, since null fails every instanceof check, and for any
            // cancel reason subtype not listed above.
            throw new NoWhenBranchMatchedException();
        }
        return payPalQrcPaymentFailureReason;
    }
}

/*
 * Maps each generic refund failure reason onto the PayPal failure reason of the same name, one new
 * instance per call.
 */
package com.torlatro.sdk.feature.qrc.paypal.refund;

import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason;

import kotlin.NoWhenBranchMatchedException;

public final class PayPalQrcRefundFailureReasonMapper {

    /**
     * Each of the eleven known subtypes is checked with instanceof and mapped to the same-named
     * PayPal type.
     */
    public static final PayPalQrcRefundFailureReason toPayPalFailureReason(final RefundFailureReason failureReason) {
        final PayPalQrcRefundFailureReason paypalFailureReason;

        if (failureReason instanceof RefundFailureReason.AlreadyRefunded) {
            paypalFailureReason = new PayPalQrcRefundFailureReason.AlreadyRefunded();
        } else if (failureReason instanceof RefundFailureReason.AmountTooHigh) {
            paypalFailureReason = new PayPalQrcRefundFailureReason.AmountTooHigh();
        } else if (failureReason instanceof RefundFailureReason.Failed) {
            paypalFailureReason = new PayPalQrcRefundFailureReason.Failed();
        } else if (failureReason instanceof RefundFailureReason.InsufficientFunds) {
            paypalFailureReason = new PayPalQrcRefundFailureReason.InsufficientFunds();
        } else if (failureReason instanceof RefundFailureReason.NetworkError) {
            paypalFailureReason = new PayPalQrcRefundFailureReason.NetworkError();
        } else if (failureReason instanceof RefundFailureReason.NotAuthenticated) {
            paypalFailureReason = new PayPalQrcRefundFailureReason.NotAuthenticated();
        } else if (failureReason instanceof RefundFailureReason.NotAuthorized) {
            paypalFailureReason = new PayPalQrcRefundFailureReason.NotAuthorized();
        } else if (failureReason instanceof RefundFailureReason.NotFound) {
            paypalFailureReason = new PayPalQrcRefundFailureReason.NotFound();
        } else if (failureReason instanceof RefundFailureReason.PartialRefundNotSupported) {
            paypalFailureReason = new PayPalQrcRefundFailureReason.PartialRefundNotSupported();
        } else if (failureReason instanceof RefundFailureReason.RefundExpired) {
            paypalFailureReason = new PayPalQrcRefundFailureReason.RefundExpired();
        } else if (failureReason instanceof RefundFailureReason.TechnicalError) {
            paypalFailureReason = new PayPalQrcRefundFailureReason.TechnicalError();
        } else {
            throw new NoWhenBranchMatchedException();
        }

        return paypalFailureReason;
    }
}

/*
 * Converts the refund layer's generic failure reasons into the Venmo-specific failure reasons
 * exposed by the Venmo QR refund flow. The conversion is a single static chain of type checks, and
 * each generic reason corresponds to exactly one Venmo reason of the same name. No reason is
 * merged or dropped, so the two hierarchies must grow together. A new RefundFailureReason subtype
 * needs a matching branch here, or conversion of that subtype fails at runtime.
 */
package com.torlatro.sdk.feature.qrc.venmo.refund;

import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason;

import kotlin.NoWhenBranchMatchedException;

public final class VenmoQrcRefundFailureReasonMapper {
    /**
     * Each branch constructs a new Venmo reason object on every call rather than returning a
     * shared instance. None of the source reason's own data is carried over, only its type.
     */
    public static final VenmoQrcRefundFailureReason toVenmoFailureReason(RefundFailureReason refundFailureReason) {
        VenmoQrcRefundFailureReason venmoQrcRefundFailureReason;
        if (refundFailureReason instanceof RefundFailureReason.AlreadyRefunded) {
            venmoQrcRefundFailureReason = new VenmoQrcRefundFailureReason.AlreadyRefunded();
        } else if (refundFailureReason instanceof RefundFailureReason.AmountTooHigh) {
            venmoQrcRefundFailureReason = new VenmoQrcRefundFailureReason.AmountTooHigh();
        } else if (refundFailureReason instanceof RefundFailureReason.Failed) {
            venmoQrcRefundFailureReason = new VenmoQrcRefundFailureReason.Failed();
        } else if (refundFailureReason instanceof RefundFailureReason.InsufficientFunds) {
            venmoQrcRefundFailureReason = new VenmoQrcRefundFailureReason.InsufficientFunds();
        } else if (refundFailureReason instanceof RefundFailureReason.NetworkError) {
            venmoQrcRefundFailureReason = new VenmoQrcRefundFailureReason.NetworkError();
        } else if (refundFailureReason instanceof RefundFailureReason.NotAuthenticated) {
            venmoQrcRefundFailureReason = new VenmoQrcRefundFailureReason.NotAuthenticated();
        } else if (refundFailureReason instanceof RefundFailureReason.NotAuthorized) {
            venmoQrcRefundFailureReason = new VenmoQrcRefundFailureReason.NotAuthorized();
        } else if (refundFailureReason instanceof RefundFailureReason.NotFound) {
            venmoQrcRefundFailureReason = new VenmoQrcRefundFailureReason.NotFound();
        } else if (refundFailureReason instanceof RefundFailureReason.PartialRefundNotSupported) {
            venmoQrcRefundFailureReason = new VenmoQrcRefundFailureReason.PartialRefundNotSupported();
        } else if (refundFailureReason instanceof RefundFailureReason.RefundExpired) {
            venmoQrcRefundFailureReason = new VenmoQrcRefundFailureReason.RefundExpired();
        } else if (refundFailureReason instanceof RefundFailureReason.TechnicalError) {
            venmoQrcRefundFailureReason = new VenmoQrcRefundFailureReason.TechnicalError();
        } else {
            // Thrown for a null argument, since null fails every instanceof check, and for any
            // subtype without a branch above.
            throw new NoWhenBranchMatchedException();
        }
        return venmoQrcRefundFailureReason;
    }
}

/*
 * Translates a card reader PaymentError into the CardPaymentResult the UI reports, and passes the
 * caller's paymentReferenceId through unchanged into every result. An instanceof chain picks the
 * outcome. Backend, user, reader, gratuity, signature and installment cancellations or timeouts
 * become Canceled, and every other listed error becomes Failed with a CardFailureReason. Most
 * failures collapse into a TechnicalError tagged with a fixed name string, and a few map to
 * dedicated reasons the UI can tell apart.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment;

import com.torlatro.sdk.feature.cardreader.payment.PaymentError;

import kotlin.NoWhenBranchMatchedException;

public final class CardPaymentResultMapper {
    /**
     * Any PaymentError subtype missing from this chain matches no branch and throws, so a new
     * subtype will fail here until a branch is added for it.
     */
    public static final CardPaymentResult toPaymentResult(final PaymentError error, final String paymentReferenceId) {
        final CardPaymentResult result;

        // Argument errors get their own reason instead of a TechnicalError, so callers can tell
        // bad input from reader or backend faults.
        if (error instanceof PaymentError.InvalidArgumentsError) {
            result = new CardPaymentResult.Failed(new CardFailureReason.IllegalArguments(), paymentReferenceId);
        } else if (error instanceof PaymentError.ReaderDisconnectedError) {
            // Technical errors carry a fixed name string and a null detail; for example, a
            // ReaderDisconnectedError yields Failed(TechnicalError("ReaderDisconnected", null),
            // paymentReferenceId).
            result = new CardPaymentResult.Failed(new CardFailureReason.TechnicalError("ReaderDisconnected", null), paymentReferenceId);
        } else if (error instanceof PaymentError.CantFetchDescriptorsError) {
            result = new CardPaymentResult.Failed(new CardFailureReason.TechnicalError("CantFetchDescriptors", null), paymentReferenceId);
        } else if (error instanceof PaymentError.NoInitTransactionCommandError) {
            result = new CardPaymentResult.Failed(new CardFailureReason.TechnicalError("NoInitTransactionCommand", null), paymentReferenceId);
        } else if (error instanceof PaymentError.NoCaptureGratuityCommandError) {
            result = new CardPaymentResult.Failed(new CardFailureReason.TechnicalError("NoCaptureGratuityCommand", null), paymentReferenceId);
        } else if (error instanceof PaymentError.GratuityError) {
            result = new CardPaymentResult.Failed(new CardFailureReason.TechnicalError("GratuityError", null), paymentReferenceId);
        } else if (error instanceof PaymentError.InitializationFailedError) {
            result = new CardPaymentResult.Failed(new CardFailureReason.TechnicalError("InitializationFailed", null), paymentReferenceId);
        } else if (error instanceof PaymentError.EmptyResponseError) {
            result = new CardPaymentResult.Failed(new CardFailureReason.TechnicalError("EmptyResponse", null), paymentReferenceId);
        } else if (error instanceof PaymentError.BackendError) {
            // Only the backend error forwards its own detail into the TechnicalError, so this is
            // the one technical failure whose second field can be non-null.
            result = new CardPaymentResult.Failed(new CardFailureReason.TechnicalError("BackendError", ((PaymentError.BackendError) error).getDetail()), paymentReferenceId);
        } else if (error instanceof PaymentError.CanceledByBackendError) {
            // A backend cancellation is reported as Canceled rather than Failed, and it is the
            // only Canceled outcome that keeps a detail from the error.
            result = new CardPaymentResult.Canceled(((PaymentError.CanceledByBackendError) error).getDetail(), paymentReferenceId);
        } else if (error instanceof PaymentError.EmptyContextError) {
            result = new CardPaymentResult.Failed(new CardFailureReason.TechnicalError("EmptyContext", null), paymentReferenceId);
        } else if (error instanceof PaymentError.EmptyPayloadError) {
            result = new CardPaymentResult.Failed(new CardFailureReason.TechnicalError("EmptyPayload", null), paymentReferenceId);
        } else if (error instanceof PaymentError.UnsupportedConversationError) {
            result = new CardPaymentResult.Failed(new CardFailureReason.TechnicalError("UnsupportedConversation", null), paymentReferenceId);
        } else if (error instanceof PaymentError.NetworkError) {
            // Network failures, the amount limits below and missing authorization each map to
            // their own CardFailureReason instead of a TechnicalError.
            result = new CardPaymentResult.Failed(new CardFailureReason.NetworkError(), paymentReferenceId);
        } else if (error instanceof PaymentError.AboveMaximumError) {
            result = new CardPaymentResult.Failed(new CardFailureReason.AboveMaximum(), paymentReferenceId);
        } else if (error instanceof PaymentError.BelowMinimumError) {
            result = new CardPaymentResult.Failed(new CardFailureReason.BelowMinimum(), paymentReferenceId);
        } else if (error instanceof PaymentError.RequireBankVerificationError) {
            // Bank verification, configuration and minimum-amount problems are reported only as
            // TechnicalError names, as are the unsupported method, unsupported currency and
            // outdated software cases below.
            result = new CardPaymentResult.Failed(new CardFailureReason.TechnicalError("RequireBankVerification", null), paymentReferenceId);
        } else if (error instanceof PaymentError.EmptyConfigurationError) {
            result = new CardPaymentResult.Failed(new CardFailureReason.TechnicalError("EmptyConfiguration", null), paymentReferenceId);
        } else if (error instanceof PaymentError.EmptyMinimumAmountError) {
            result = new CardPaymentResult.Failed(new CardFailureReason.TechnicalError("EmptyMinimumAmount", null), paymentReferenceId);
        } else if (error instanceof PaymentError.PaymentMethodNotSupportedError) {
            result = new CardPaymentResult.Failed(new CardFailureReason.TechnicalError("PaymentMethodNotSupported", null), paymentReferenceId);
        } else if (error instanceof PaymentError.CurrencyNotSupportedError) {
            result = new CardPaymentResult.Failed(new CardFailureReason.TechnicalError("CurrencyNotSupported", null), paymentReferenceId);
        } else if (error instanceof PaymentError.AuthRequiredError) {
            result = new CardPaymentResult.Failed(new CardFailureReason.NotAuthorized(), paymentReferenceId);
        } else if (error instanceof PaymentError.OutdatedSoftwareError) {
            result = new CardPaymentResult.Failed(new CardFailureReason.TechnicalError("OutdatedSoftware", null), paymentReferenceId);
        } else if (error instanceof PaymentError.GratuityTimeoutError) {
            // From here down, every timeout or cancellation becomes Canceled with a null detail,
            // so the caller cannot tell these cases apart.
            result = new CardPaymentResult.Canceled(null, paymentReferenceId);
        } else if (error instanceof PaymentError.GratuityCanceledByReaderError) {
            result = new CardPaymentResult.Canceled(null, paymentReferenceId);
        } else if (error instanceof PaymentError.CanceledByUserError) {
            result = new CardPaymentResult.Canceled(null, paymentReferenceId);
        } else if (error instanceof PaymentError.CanceledByReaderError) {
            result = new CardPaymentResult.Canceled(null, paymentReferenceId);
        } else if (error instanceof PaymentError.SignatureTimeoutError) {
            result = new CardPaymentResult.Canceled(null, paymentReferenceId);
        } else if (error instanceof PaymentError.SignatureCanceledError) {
            result = new CardPaymentResult.Canceled(null, paymentReferenceId);
        } else if (error instanceof PaymentError.InstallmentsTimeoutError) {
            result = new CardPaymentResult.Canceled(null, paymentReferenceId);
        } else {
            // A null error also lands here because instanceof is false for null, so callers must
            // pass a non-null error.
            throw new NoWhenBranchMatchedException();
        }

        return result;
    }
}

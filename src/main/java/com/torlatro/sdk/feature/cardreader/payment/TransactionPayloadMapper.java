/*
 * Copies a TransactionRequest into a Transaction.ResultPayload field by field. Two values are
 * derived: the gratuity amount, parsed from the reference's gratuityAmount metadata, and the
 * reference rebuilt through withOptions with the request itself.
 */
package com.torlatro.sdk.feature.cardreader.payment;

import app.cardpayment.TransactionRequest;

public final class TransactionPayloadMapper {

    public static final Transaction.ResultPayload map(TransactionRequest request) {
        Long gratuityAmount;
        long timestamp = request.getTimestamp();
        // The gratuity stays null when there is no reference, no metadata value, or a value that
        // is not a decimal long. For example, "250" gives 250 while "2.5" gives null, so a bad
        // value never fails the mapping.
        try {
            TransactionReference reference = request.getReference();
            if (reference != null) {
                String value = reference.getMetadataValue("gratuityAmount");
                if (value != null) {
                    gratuityAmount = Long.parseLong(value);
                } else {
                    gratuityAmount = null;
                }
            } else {
                gratuityAmount = null;
            }
        } catch (NumberFormatException e) {
            gratuityAmount = null;
        }
        String refundRef = request.getRefundRef();
        String description = request.getDescription();
        String authCode = request.getAuthCode();
        String note = request.getNote();
        String mode = request.getMode();
        String merchantRef = request.getMerchantRef();
        String receipt = request.getReceipt();
        String duration = request.getDuration();
        String label = request.getLabel();
        String startedAt = request.getStartedAt();
        long total = request.getTotal();
        int retries = request.getRetries();
        String pin = request.getPin();
        String signature = request.getSignature();
        Integer tipAmount = request.getTipAmount();
        String terminalId = request.getTerminalId();
        TransactionReference reference2 = request.getReference();
        // The reference is read again here. A null reference stays null; otherwise it is rebuilt
        // with the request's options.
        TransactionReference resolvedReference = reference2 != null ? reference2.withOptions(request) : null;
        String source = request.getSource();
        String orderRef = request.getOrderRef();
        // Arguments are positional, so their order must match the payload constructor.
        return new TransactionResultPayloadImpl(timestamp, gratuityAmount, refundRef, description, authCode, note, mode, merchantRef, receipt, duration, label, startedAt, total, retries, pin, signature, tipAmount, terminalId, resolvedReference, source, orderRef);
    }
}

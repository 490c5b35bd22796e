/*
 * A reader event that pairs a transaction id with the payment error it failed with. It has the
 * same shape as TransactionOutcome but is a distinct type, so handlers tell the two apart by
 * class.
 */
package app.cardpayment;

import card.reader.ReaderEvent;

import com.torlatro.sdk.feature.cardreader.payment.PaymentError;

import java.util.UUID;

public final class TransactionFailed implements ReaderEvent {
    private final UUID transactionId;
    private final PaymentError result;

    public TransactionFailed(UUID transactionId, PaymentError result) {
        this.transactionId = transactionId;
        this.result = result;
    }

    public final UUID getTransactionId() {
        return this.transactionId;
    }

    public final PaymentError getResult() {
        return this.result;
    }
}

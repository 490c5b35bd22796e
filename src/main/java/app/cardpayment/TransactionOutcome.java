/*
 * A reader event that holds a transaction id and a PaymentError result, both set once. Field for
 * field it matches TransactionFailed, and only its class tells the two apart.
 */
package app.cardpayment;

import card.reader.ReaderEvent;

import com.torlatro.sdk.feature.cardreader.payment.PaymentError;

import java.util.UUID;

public final class TransactionOutcome implements ReaderEvent {
    private final UUID transactionId;
    private final PaymentError result;

    public TransactionOutcome(UUID transactionId, PaymentError result) {
        this.transactionId = transactionId;
        this.result = result;
    }

    public final PaymentError getResult() {
        return this.result;
    }

    public final UUID getTransactionId() {
        return this.transactionId;
    }
}

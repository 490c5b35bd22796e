/*
 * Reader event carrying only a transaction id, set once in the constructor and read through
 * getTransactionId.
 */
package app.cardpayment;

import card.reader.ReaderEvent;

import java.util.UUID;

public final class TransactionId implements ReaderEvent {

    private final UUID transactionId;

    public TransactionId(UUID transactionId) {
        this.transactionId = transactionId;
    }

    public final UUID getTransactionId() {
        return this.transactionId;
    }
}

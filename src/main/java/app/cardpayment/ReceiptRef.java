/*
 * Reader event linking a transaction id to a TransactionRequest held as the receipt; both are
 * final and set once.
 */
package app.cardpayment;

import card.reader.ReaderEvent;

import java.util.UUID;

public final class ReceiptRef implements ReaderEvent {

    private final UUID transactionId;
    /**
     * Held by reference and returned unchanged by getReceipt.
     */
    private final TransactionRequest receipt;

    public ReceiptRef(UUID transactionId, TransactionRequest receipt) {
        this.transactionId = transactionId;
        this.receipt = receipt;
    }

    public final TransactionRequest getReceipt() {
        return this.receipt;
    }

    public final UUID getTransactionId() {
        return this.transactionId;
    }
}

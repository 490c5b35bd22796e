/*
 * Minimal immutable state holding only the SDK transaction, typed as a connecting-to-transaction
 * event; toString yields the fixed label ConnectingToTransaction.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

public final class ConnectingToTransactionState implements CardReaderPayment.PaymentEventState.ConnectingToTransactionEvent, PaymentViewModelImpl.TransactionHolder {
    private final Transaction transaction;

    public ConnectingToTransactionState(Transaction transaction) {
        this.transaction = transaction;
    }

    @Override
    public Transaction getTransaction() {
        return transaction;
    }

    @Override
    public String toString() {
        return "ConnectingToTransaction";
    }
}

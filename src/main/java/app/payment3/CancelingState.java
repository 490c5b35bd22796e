/*
 * The smallest cancel state, holding only the SDK transaction so that the transaction-holder
 * interface can still return it while cancelling.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import org.jetbrains.annotations.NotNull;

public final class CancelingState implements CardReaderPayment.PaymentEventState.CancelEvent, PaymentViewModelImpl.TransactionHolder {
    @NotNull
    private final Transaction transaction;

    public CancelingState(@NotNull Transaction transaction) {
        this.transaction = transaction;
    }

    @Override
    @NotNull
    public Transaction getTransaction() {
        return this.transaction;
    }

    @Override
    @NotNull
    public String toString() {
        return "Canceling";
    }
}

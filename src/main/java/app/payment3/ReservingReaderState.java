/*
 * Immutable state for reserving a reader, identified by a reader id string. It carries the payment
 * transaction and the SDK transaction but no reader descriptor. For that reason it implements only
 * HasTransaction and Marker, not HasReader, on top of the base event state.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import org.jetbrains.annotations.NotNull;

import app.cardpayment.PaymentTransaction;

public final class ReservingReaderState implements CardReaderPayment.PaymentEventState, CardReaderPayment.HasTransaction, CardReaderPayment.Marker, PaymentViewModelImpl.TransactionHolder {
    @NotNull
    private final PaymentTransaction reader;
    @NotNull
    private final Transaction transaction;
    @NotNull
    private final String readerId;

    /**
     * The reader id comes first here, ahead of the objects that the other states take first.
     */
    public ReservingReaderState(@NotNull String readerId, @NotNull PaymentTransaction reader, @NotNull Transaction transaction) {
        this.readerId = readerId;
        this.reader = reader;
        this.transaction = transaction;
    }

    @Override
    @NotNull
    public PaymentTransaction getPaymentTransaction() {
        return this.reader;
    }

    @Override
    @NotNull
    public Transaction getTransaction() {
        return this.transaction;
    }

    @NotNull
    public String getReaderId() {
        return this.readerId;
    }

    @Override
    @NotNull
    public String toString() {
        // Embeds the reader id in the label; for example, an id of r1 gives ReservingReader[r1].
        return "ReservingReader[" + this.getReaderId() + "]";
    }
}

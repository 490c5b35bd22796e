/*
 * Immutable state for waiting until the card is removed, carrying the payment session, reader
 * descriptor and SDK transaction. Each value is returned exactly as passed in, and the class is
 * typed as a waiting-card-removal event.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;

public final class WaitingCardRemovalState implements CardReaderPayment.PaymentEventState.WaitingCardRemovalEvent, PaymentViewModelImpl.TransactionHolder {
    private final PaymentTransaction session;
    private final ReaderDescriptor reader;
    private final Transaction transaction;

    public WaitingCardRemovalState(PaymentTransaction session, ReaderDescriptor reader, Transaction transaction) {
        this.session = session;
        this.reader = reader;
        this.transaction = transaction;
    }

    @Override
    public PaymentTransaction getPaymentTransaction() {
        return session;
    }

    @Override
    public ReaderDescriptor getReader() {
        return reader;
    }

    @Override
    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * Only the fixed name is printed; the reader and transaction are left out of the string.
     */
    @Override
    public String toString() {
        return "WaitingCardRemoval";
    }
}

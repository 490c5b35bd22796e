/*
 * Immutable state for a reader connection in progress, pairing the payment session and SDK
 * transaction with the descriptor of the reader being connected. The values are set once in the
 * constructor and returned unchanged.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;

public final class ConnectingToReaderState implements CardReaderPayment.PaymentEventState.ConnectingEvent, PaymentViewModelImpl.TransactionHolder {
    private final PaymentTransaction session;
    private final ReaderDescriptor reader;
    private final Transaction transaction;

    public ConnectingToReaderState(PaymentTransaction session, ReaderDescriptor reader, Transaction transaction) {
        this.session = session;
        this.reader = reader;
        this.transaction = transaction;
    }

    @Override
    public PaymentTransaction getPaymentTransaction() {
        return session;
    }

    /**
     * Returns the stored descriptor as given, with no null check, so a null passed to the
     * constructor comes back here.
     */
    @Override
    public ReaderDescriptor getReader() {
        return reader;
    }

    @Override
    public Transaction getTransaction() {
        return transaction;
    }

    @Override
    public String toString() {
        return "ConnectingToReader";
    }
}

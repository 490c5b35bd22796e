/*
 * Immutable state reported after a wrong PIN, holding two boolean flags plus the payment session,
 * reader descriptor and SDK transaction. The values are set once by the constructor and read back
 * through the wrong-PIN event and holder interfaces.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;

public final class WrongPinEnteredState implements CardReaderPayment.PaymentEventState.WrongPinEnteredEvent, PaymentViewModelImpl.TransactionHolder {
    private final boolean pinRequired;
    private final boolean pinEntered;
    private final PaymentTransaction session;
    private final ReaderDescriptor reader;
    private final Transaction transaction;

    /**
     * The two boolean parameters come first and are easy to swap at call sites: pinRequired is the
     * first and pinEntered the second.
     */
    public WrongPinEnteredState(boolean pinRequired, boolean pinEntered, PaymentTransaction session, ReaderDescriptor reader, Transaction transaction) {
        this.pinRequired = pinRequired;
        this.pinEntered = pinEntered;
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
     * Returns the second constructor flag unchanged; nothing here ties it to pinRequired, so any
     * combination of the two is stored.
     */
    @Override
    public boolean isPinEntered() {
        return pinEntered;
    }

    @Override
    public String toString() {
        return "WrongPinEntered";
    }
}

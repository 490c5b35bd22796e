/*
 * Immutable state for PIN entry, holding whether the PIN may be bypassed, the expected PIN length,
 * and the payment session, reader descriptor and SDK transaction. It is typed through the
 * NoAppsEvent interface, so handlers reach the PIN values through that type.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;

public final class PinEntranceState implements CardReaderPayment.PaymentEventState.NoAppsEvent, PaymentViewModelImpl.TransactionHolder {
    private final boolean pinBypass;
    /**
     * Stored as given with no range check; a zero or negative value passes through unchanged to
     * getPinLength.
     */
    private final int pinLength;
    private final PaymentTransaction session;
    private final ReaderDescriptor reader;
    private final Transaction transaction;

    public PinEntranceState(boolean pinBypass, int pinLength, PaymentTransaction session, ReaderDescriptor reader, Transaction transaction) {
        this.pinBypass = pinBypass;
        this.pinLength = pinLength;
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

    @Override
    public boolean isPinBypassed() {
        return pinBypass;
    }

    @Override
    public int getPinLength() {
        return pinLength;
    }

    @Override
    public String toString() {
        return "PinEntrance";
    }
}

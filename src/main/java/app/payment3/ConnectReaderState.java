/*
 * Immutable state for the step where a reader must be connected; it carries only the payment
 * session and SDK transaction, with no reader descriptor, and is typed as a connect-reader event.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import app.cardpayment.PaymentTransaction;

public final class ConnectReaderState implements CardReaderPayment.PaymentEventState.ConnectReaderEvent, PaymentViewModelImpl.TransactionHolder {
    private final PaymentTransaction session;
    private final Transaction transaction;

    public ConnectReaderState(PaymentTransaction session, Transaction transaction) {
        this.session = session;
        this.transaction = transaction;
    }

    @Override
    public PaymentTransaction getPaymentTransaction() {
        return session;
    }

    @Override
    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * This fixed label is what logs print for this state.
     */
    @Override
    public String toString() {
        return "ConnectReader";
    }
}

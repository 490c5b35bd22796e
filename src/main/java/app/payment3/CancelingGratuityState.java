/*
 * Immutable state for cancelling gratuity entry. It carries the payment transaction, reader
 * descriptor and SDK transaction, and it implements the cancel-gratuity event and the
 * transaction-holder interface.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import org.jetbrains.annotations.NotNull;

import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;

public final class CancelingGratuityState implements CardReaderPayment.PaymentEventState.CancelingGratuityEvent, PaymentViewModelImpl.TransactionHolder {
    /**
     * reader holds the PaymentTransaction, which getPaymentTransaction returns.
     */
    @NotNull
    private final PaymentTransaction reader;
    /**
     * session holds the ReaderDescriptor. Unlike most sibling states, this class does not override
     * getReader.
     */
    @NotNull
    private final ReaderDescriptor session;
    @NotNull
    private final Transaction transaction;

    public CancelingGratuityState(@NotNull PaymentTransaction reader, @NotNull ReaderDescriptor session, @NotNull Transaction transaction) {
        this.reader = reader;
        this.session = session;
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

    @Override
    @NotNull
    public String toString() {
        return "CancelingGratuity";
    }
}

/*
 * Holds the values of an approved card payment: the app-side payment transaction, the reader
 * descriptor and the SDK transaction. All three are final and fixed at construction. It serves
 * both as a payment event state and as a transaction holder for the view model.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import org.jetbrains.annotations.NotNull;

import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;

public final class ApprovedState implements CardReaderPayment.PaymentEventState.ApprovedEvent, PaymentViewModelImpl.TransactionHolder {
    /**
     * The field names do not match their types: reader holds the PaymentTransaction and session
     * holds the ReaderDescriptor, as the getters show.
     */
    @NotNull
    private final PaymentTransaction reader;
    @NotNull
    private final ReaderDescriptor session;
    @NotNull
    private final Transaction transaction;

    public ApprovedState(@NotNull PaymentTransaction reader, @NotNull ReaderDescriptor session, @NotNull Transaction transaction) {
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
    public ReaderDescriptor getReader() {
        return this.session;
    }

    @Override
    @NotNull
    public Transaction getTransaction() {
        return this.transaction;
    }

    @Override
    @NotNull
    public String toString() {
        // A fixed label with none of the held values, so log lines cannot tell two approved
        // payments apart.
        return "Approved";
    }
}

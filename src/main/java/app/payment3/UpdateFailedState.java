/*
 * Immutable state for a failed reader update. It carries the payment transaction, reader
 * descriptor, update error and SDK transaction. The error is read through this class's own getter
 * and also appears in the label.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import org.jetbrains.annotations.NotNull;

import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;
import update.UpdateError;

public final class UpdateFailedState implements CardReaderPayment.PaymentEventState.UpdateFailedEvent, PaymentViewModelImpl.TransactionHolder {
    /**
     * reader holds the PaymentTransaction and session holds the ReaderDescriptor.
     */
    @NotNull
    private final PaymentTransaction reader;
    @NotNull
    private final ReaderDescriptor session;
    @NotNull
    private final UpdateError updateError;
    @NotNull
    private final Transaction transaction;

    public UpdateFailedState(@NotNull PaymentTransaction reader, @NotNull ReaderDescriptor session, @NotNull UpdateError updateError, @NotNull Transaction transaction) {
        this.reader = reader;
        this.session = session;
        this.updateError = updateError;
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

    @NotNull
    public UpdateError getUpdateError() {
        return this.updateError;
    }

    @Override
    @NotNull
    public String toString() {
        // Appends the error's own toString result, so the label's detail depends entirely on that
        // type.
        return "UpdateFailed[" + this.getUpdateError() + "]";
    }
}

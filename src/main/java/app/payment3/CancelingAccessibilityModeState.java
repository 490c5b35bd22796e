/*
 * Immutable state for cancelling the accessibility mode, holding the payment transaction, reader
 * descriptor and SDK transaction. It has no dedicated event sub-interface. It joins the base
 * PaymentEventState with the HasTransaction, HasReader and Marker interfaces, so code that tests
 * for those capabilities, not for a specific event type, is what picks it up.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import org.jetbrains.annotations.NotNull;

import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;

public final class CancelingAccessibilityModeState implements CardReaderPayment.PaymentEventState, CardReaderPayment.HasTransaction, CardReaderPayment.HasReader, CardReaderPayment.Marker, PaymentViewModelImpl.TransactionHolder {
    /**
     * reader holds the PaymentTransaction and session holds the ReaderDescriptor, as the getters
     * show.
     */
    @NotNull
    private final PaymentTransaction reader;
    @NotNull
    private final ReaderDescriptor session;
    @NotNull
    private final Transaction transaction;

    public CancelingAccessibilityModeState(@NotNull PaymentTransaction reader, @NotNull ReaderDescriptor session, @NotNull Transaction transaction) {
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
        return "CancelingAccessibilityMode";
    }
}

/*
 * Immutable state for selecting an accessibility mode. It carries the payment transaction, reader
 * descriptor, selected mode and SDK transaction. Like the canceling counterpart, it implements the
 * base PaymentEventState with HasTransaction, HasReader and Marker rather than an event
 * sub-interface, so its mode is reachable only through this class's own getter.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import org.jetbrains.annotations.NotNull;

import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;
import card.reader.AccessibilityMode;

public final class SelectingAccessibilityModeState implements CardReaderPayment.PaymentEventState, CardReaderPayment.HasTransaction, CardReaderPayment.HasReader, CardReaderPayment.Marker, PaymentViewModelImpl.TransactionHolder {
    /**
     * reader holds the PaymentTransaction and session holds the ReaderDescriptor.
     */
    @NotNull
    private final PaymentTransaction reader;
    @NotNull
    private final ReaderDescriptor session;
    @NotNull
    private final AccessibilityMode accessibilityMode;
    @NotNull
    private final Transaction transaction;

    public SelectingAccessibilityModeState(@NotNull PaymentTransaction reader, @NotNull ReaderDescriptor session, @NotNull AccessibilityMode accessibilityMode, @NotNull Transaction transaction) {
        this.reader = reader;
        this.session = session;
        this.accessibilityMode = accessibilityMode;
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

    /**
     * This getter overrides no interface method, so callers must cast to this class to read the
     * mode.
     */
    @NotNull
    public AccessibilityMode getAccessibilityMode() {
        return this.accessibilityMode;
    }

    @Override
    @NotNull
    public Transaction getTransaction() {
        return this.transaction;
    }

    @Override
    @NotNull
    public String toString() {
        return "SelectingAccessibilityMode";
    }
}

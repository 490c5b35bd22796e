/*
 * Immutable snapshot of the payment flow while an accessibility contrast choice applies, holding
 * the payment session, reader descriptor, SDK transaction, an AccessibilityMode and a
 * ContrastOption. Every value is set once by the constructor and read back unchanged, so any
 * change needs a new instance.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;
import card.reader.AccessibilityMode;
import card.reader.ContrastOption;

/**
 * It implements the payment-event interface plus the transaction and reader holder interfaces, so
 * code typed to any one of them can read this state.
 */
public final class ConfiguringAccessibilityModeState implements CardReaderPayment.PaymentEventState, CardReaderPayment.HasTransaction, CardReaderPayment.HasReader, PaymentViewModelImpl.TransactionHolder {
    private final PaymentTransaction session;
    private final ReaderDescriptor reader;
    private final AccessibilityMode settings;
    private final ContrastOption accessibilityConfig;
    private final Transaction transaction;

    public ConfiguringAccessibilityModeState(PaymentTransaction session, ReaderDescriptor reader, AccessibilityMode settings, ContrastOption accessibilityConfig, Transaction transaction) {
        this.session = session;
        this.reader = reader;
        this.settings = settings;
        this.accessibilityConfig = accessibilityConfig;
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

    public ContrastOption getAccessibilityConfig() {
        return accessibilityConfig;
    }

    /**
     * Returns a fixed label rather than field values, so logs show which state was reached but not
     * its contents.
     */
    @Override
    public String toString() {
        return "ConfiguringAccessibilityMode";
    }
}

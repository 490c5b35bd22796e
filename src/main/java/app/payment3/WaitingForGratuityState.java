/*
 * Immutable state while gratuity is awaited, holding the payment session, reader descriptor, SDK
 * transaction, an AmountTiming configuration, a count, an enabled flag and a list of
 * AccessibilityMode options. Each value is returned unchanged through an interface getter, and
 * none is derived from another.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import java.util.List;

import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;
import card.reader.AccessibilityMode;
import gratuity.AmountTiming;

public final class WaitingForGratuityState implements CardReaderPayment.PaymentEventState.WaitingForGratuityEvent, PaymentViewModelImpl.TransactionHolder {
    private final PaymentTransaction session;
    private final ReaderDescriptor reader;
    private final Transaction transaction;
    private final AmountTiming gratuityConfig;
    /**
     * Stored independently of gratuityOptions; nothing here checks that it equals the list's size,
     * so for example a count of 2 with three options is kept as given.
     */
    private final int gratuityCount;
    /**
     * Held as passed in; the constructor does not derive it from the count or the options, so
     * false with three options is stored as is.
     */
    private final boolean gratuityEnabled;
    private final List<AccessibilityMode> gratuityOptions;

    public WaitingForGratuityState(PaymentTransaction session, ReaderDescriptor reader, Transaction transaction, AmountTiming gratuityConfig, int gratuityCount, boolean gratuityEnabled, List<? extends AccessibilityMode> gratuityOptions) {
        this.session = session;
        this.reader = reader;
        this.transaction = transaction;
        this.gratuityConfig = gratuityConfig;
        this.gratuityCount = gratuityCount;
        this.gratuityEnabled = gratuityEnabled;
        // The cast changes only the static element type without copying, so the caller's list is
        // the one getGratuityOptions returns, and a null list is accepted.
        this.gratuityOptions = (List<AccessibilityMode>) gratuityOptions;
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
    public List<AccessibilityMode> getGratuityOptions() {
        return gratuityOptions;
    }

    @Override
    public AmountTiming getGratuityConfig() {
        return gratuityConfig;
    }

    @Override
    public Transaction getTransaction() {
        return transaction;
    }

    @Override
    public int getGratuityCount() {
        return gratuityCount;
    }

    @Override
    public boolean isGratuityEnabled() {
        return gratuityEnabled;
    }

    @Override
    public String toString() {
        return "WaitingForGratuity";
    }
}

/*
 * Immutable state for choosing a gratuity. It holds the payment transaction, reader descriptor,
 * SDK transaction, gratuity options, a gratuity amount and a required flag. The reader and
 * transaction getters satisfy the gratuity event and transaction-holder interfaces. The option,
 * amount and required getters are specific to this class, so callers need this type to read them.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import org.jetbrains.annotations.NotNull;

import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;
import gratuity.AmountTiming;

public final class SelectingGratuityState implements CardReaderPayment.PaymentEventState.GratuityEvent, PaymentViewModelImpl.TransactionHolder {
    /**
     * reader holds the PaymentTransaction and session holds the ReaderDescriptor.
     */
    @NotNull
    private final PaymentTransaction reader;
    @NotNull
    private final ReaderDescriptor session;
    @NotNull
    private final Transaction transaction;
    /**
     * The gratuity options are typed as AmountTiming and returned unchanged by getGratuityOptions.
     */
    @NotNull
    private final AmountTiming gratuityOptions;
    /**
     * Stored as given with no range check; zero and negative values are kept.
     */
    private final long gratuityAmount;
    /**
     * A plain flag with no link to gratuityAmount inside this class; a required gratuity may carry
     * any amount.
     */
    private final boolean gratuityRequired;

    public SelectingGratuityState(@NotNull PaymentTransaction reader, @NotNull ReaderDescriptor session, @NotNull Transaction transaction, @NotNull AmountTiming gratuityOptions, long gratuityAmount, boolean gratuityRequired) {
        this.reader = reader;
        this.session = session;
        this.transaction = transaction;
        this.gratuityOptions = gratuityOptions;
        this.gratuityAmount = gratuityAmount;
        this.gratuityRequired = gratuityRequired;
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

    @NotNull
    public AmountTiming getGratuityOptions() {
        return this.gratuityOptions;
    }

    @Override
    @NotNull
    public Transaction getTransaction() {
        return this.transaction;
    }

    public long getGratuityAmount() {
        return this.gratuityAmount;
    }

    public boolean isGratuityRequired() {
        return this.gratuityRequired;
    }

    @Override
    @NotNull
    public String toString() {
        return "SelectingGratuity";
    }
}

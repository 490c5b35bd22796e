/*
 * Immutable state for a payment in which gratuity is not supported, holding the payment session,
 * reader descriptor, SDK transaction and an AmountTiming gratuity configuration, each fixed at
 * construction.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;
import gratuity.AmountTiming;

/**
 * Besides the gratuity event interface it implements TransactionHolder, so code that only needs
 * the transaction can accept this state through that narrower type.
 */
public final class GratuityNotSupportedState implements CardReaderPayment.PaymentEventState.GratuityNotSupportedEvent, PaymentViewModelImpl.TransactionHolder {
    private final PaymentTransaction session;
    private final ReaderDescriptor reader;
    private final Transaction transaction;
    private final AmountTiming gratuityConfig;

    public GratuityNotSupportedState(PaymentTransaction session, ReaderDescriptor reader, Transaction transaction, AmountTiming gratuityConfig) {
        this.session = session;
        this.reader = reader;
        this.transaction = transaction;
        this.gratuityConfig = gratuityConfig;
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

    /**
     * As in the other states, toString gives only a fixed name and leaves out the gratuity
     * configuration.
     */
    @Override
    public String toString() {
        return "GratuityNotSupported";
    }
}

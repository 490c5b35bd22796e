/*
 * Immutable state reporting a gratuity value that was not accepted, holding the payment session,
 * reader descriptor, SDK transaction, an AmountTiming configuration and the SDK GratuityLimit. The
 * values are set once by the constructor and read back unchanged through the event and holder
 * interfaces.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;
import gratuity.AmountTiming;

public final class WrongGratuityValueState implements CardReaderPayment.PaymentEventState.WrongGratuityValueEvent, PaymentViewModelImpl.TransactionHolder {
    private final PaymentTransaction session;
    private final ReaderDescriptor reader;
    private final Transaction transaction;
    private final AmountTiming gratuityConfig;
    /**
     * Uses the SDK GratuityLimit type, fully qualified, and getGratuityValue hands it back exactly
     * as received, with no check against the AmountTiming configuration.
     */
    private final com.torlatro.sdk.feature.cardreader.payment.GratuityLimit gratuityValue;

    public WrongGratuityValueState(PaymentTransaction session, ReaderDescriptor reader, Transaction transaction, AmountTiming gratuityConfig, com.torlatro.sdk.feature.cardreader.payment.GratuityLimit gratuityValue) {
        this.session = session;
        this.reader = reader;
        this.transaction = transaction;
        this.gratuityConfig = gratuityConfig;
        this.gratuityValue = gratuityValue;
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

    @Override
    public com.torlatro.sdk.feature.cardreader.payment.GratuityLimit getGratuityValue() {
        return gratuityValue;
    }

    /**
     * The fixed label leaves out the limit, so logs do not show which value was rejected.
     */
    @Override
    public String toString() {
        return "WrongGratuityValue";
    }
}

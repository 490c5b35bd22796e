/*
 * Immutable value holding an id, a transaction reference, a gratuity mode and a timeout, exposed
 * by final getters without change. Its fields and event type match
 * ConnectingToTransactionsManagerState; only the toString label differs, so code telling the two
 * apart must check the class, not the data.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;

import app.cardpayment.GratuityMode;

public final class LoadingPaymentConfigurationState implements CardReaderPayment.PaymentEventState.ConnectingToTransactionEvent {
    private final long id;
    private final TransactionReference reference;
    private final GratuityMode config;
    private final long timeout;

    public LoadingPaymentConfigurationState(long id, TransactionReference reference, GratuityMode config, long timeout) {
        this.id = id;
        this.reference = reference;
        this.config = config;
        this.timeout = timeout;
    }

    public final long getId() {
        return id;
    }

    public final long getTimeout() {
        return timeout;
    }

    public final TransactionReference getReference() {
        return reference;
    }

    public final GratuityMode getConfig() {
        return config;
    }

    @Override
    public String toString() {
        return "LoadingPaymentConfiguration";
    }
}

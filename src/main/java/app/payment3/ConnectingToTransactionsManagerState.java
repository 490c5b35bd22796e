/*
 * Immutable value carrying an id, a transaction reference, a gratuity mode and a timeout, each
 * returned exactly as passed to the constructor. It shares the connecting-to-transaction event
 * type with other states but holds no Transaction object, only a reference to one.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;

import app.cardpayment.GratuityMode;

public final class ConnectingToTransactionsManagerState implements CardReaderPayment.PaymentEventState.ConnectingToTransactionEvent {
    private final long id;
    private final TransactionReference reference;
    private final GratuityMode config;
    private final long timeout;

    public ConnectingToTransactionsManagerState(long id, TransactionReference reference, GratuityMode config, long timeout) {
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

    /**
     * This label is the only output that tells it apart from LoadingPaymentConfigurationState,
     * which has identical fields.
     */
    @Override
    public String toString() {
        return "ConnectingToTransactionsManager";
    }
}

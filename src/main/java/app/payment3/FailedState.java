/*
 * Immutable failure state pairing the SDK PaymentFailure with a message string, both returned
 * exactly as given.
 */
package app.payment3;

public final class FailedState implements CardReaderPayment.PaymentEventState.FailedEvent {
    /**
     * The field named transaction holds the PaymentFailure, which getFailedTransaction returns
     * unchanged.
     */
    private final com.torlatro.sdk.feature.cardreader.payment.PaymentFailure transaction;
    private final String message;

    public FailedState(com.torlatro.sdk.feature.cardreader.payment.PaymentFailure transaction, String message) {
        this.transaction = transaction;
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public com.torlatro.sdk.feature.cardreader.payment.PaymentFailure getFailedTransaction() {
        return transaction;
    }

    @Override
    public String toString() {
        return "Failed";
    }
}

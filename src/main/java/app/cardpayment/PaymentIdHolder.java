/*
 * Reader event carrying only a payment id, set once in the constructor and read through
 * getPaymentId.
 */
package app.cardpayment;

import card.reader.ReaderEvent;

import java.util.UUID;

public final class PaymentIdHolder implements ReaderEvent {

    private final UUID paymentId;

    public PaymentIdHolder(UUID paymentId) {
        this.paymentId = paymentId;
    }

    public final UUID getPaymentId() {
        return this.paymentId;
    }
}

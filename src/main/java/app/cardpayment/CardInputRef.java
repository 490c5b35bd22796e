/*
 * Reader event linking a transaction id to a PaymentFailure input; both are final and set once in
 * the constructor.
 */
package app.cardpayment;

import card.reader.ReaderEvent;

import com.torlatro.sdk.feature.cardreader.payment.PaymentFailure;

import java.util.UUID;

public final class CardInputRef implements ReaderEvent {

    private final UUID transactionId;
    /**
     * Held by reference; getCardInput returns the same object that was passed to the constructor.
     */
    private final PaymentFailure cardInput;

    public CardInputRef(UUID transactionId, PaymentFailure cardInput) {
        this.transactionId = transactionId;
        this.cardInput = cardInput;
    }

    public final PaymentFailure getCardInput() {
        return this.cardInput;
    }

    public final UUID getTransactionId() {
        return this.transactionId;
    }
}

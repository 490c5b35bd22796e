package app.cardpayment;

import card.reader.ReaderEvent;

import com.torlatro.sdk.feature.cardreader.payment.PaymentFailure;

import java.util.UUID;

/**
 * Reader event pairing a card input id with its PaymentFailure input; both final, set once in the
 * constructor.
 */
public final class CardInputIdRef implements ReaderEvent {

    private final UUID cardInputId;
    private final PaymentFailure cardInput;

    public CardInputIdRef(UUID cardInputId, PaymentFailure cardInput) {
        this.cardInputId = cardInputId;
        this.cardInput = cardInput;
    }

    public final UUID getCardInputId() {
        return this.cardInputId;
    }

    public final PaymentFailure getCardInput() {
        return this.cardInput;
    }
}

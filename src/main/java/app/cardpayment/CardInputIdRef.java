package app.cardpayment;

import card.reader.ReaderEvent;

import com.torlatro.sdk.feature.cardreader.payment.m0_2;

import java.util.UUID;

/**
 * Reader event pairing a card input id with its m0_2 input; both final, set once in the
 * constructor.
 */
public final class CardInputIdRef implements ReaderEvent {

    private final UUID cardInputId;
    private final m0_2 cardInput;

    public CardInputIdRef(UUID cardInputId, m0_2 cardInput) {
        this.cardInputId = cardInputId;
        this.cardInput = cardInput;
    }

    public final UUID getCardInputId() {
        return this.cardInputId;
    }

    public final m0_2 getCardInput() {
        return this.cardInput;
    }
}

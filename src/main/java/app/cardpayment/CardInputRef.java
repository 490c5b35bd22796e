package app.cardpayment;

import card.reader.ReaderEvent;

import com.torlatro.sdk.feature.cardreader.payment.m0_2;

import java.util.UUID;

/**
 * Reader event pairing a transaction id with its card input; both fields are fixed at
 * construction.
 */
public final class CardInputRef implements ReaderEvent {

    private final UUID transactionId;
    private final m0_2 cardInput;

    public CardInputRef(UUID transactionId, m0_2 cardInput) {
        this.transactionId = transactionId;
        this.cardInput = cardInput;
    }

    public final m0_2 getCardInput() {
        return this.cardInput;
    }

    public final UUID getTransactionId() {
        return this.transactionId;
    }
}

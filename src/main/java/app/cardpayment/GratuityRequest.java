/*
 * A reader event that pairs a request id with the gratuity transaction request it carries, both
 * stored as given and never changed.
 */
package app.cardpayment;

import card.reader.ReaderEvent;

import java.util.UUID;

public final class GratuityRequest implements ReaderEvent {
    private final UUID requestId;
    private final TransactionRequest gratuity;

    public GratuityRequest(UUID requestId, TransactionRequest gratuity) {
        this.requestId = requestId;
        this.gratuity = gratuity;
    }

    public final UUID getRequestId() {
        return this.requestId;
    }

    public final TransactionRequest getGratuity() {
        return this.gratuity;
    }
}

/*
 * Reader event pairing a refund id with the TransactionRequest describing the refund; both
 * references are final and set once.
 */
package app.cardpayment;

import card.reader.ReaderEvent;

import java.util.UUID;

public final class RefundRef implements ReaderEvent {

    private final UUID refundId;
    /**
     * Returned as given by getRefundInfo, without copying.
     */
    private final TransactionRequest refundInfo;


    public RefundRef(UUID refundId, TransactionRequest refundInfo) {
        this.refundId = refundId;
        this.refundInfo = refundInfo;
    }

    public final TransactionRequest getRefundInfo() {
        return this.refundInfo;
    }

    public final UUID getRefundId() {
        return this.refundId;
    }
}

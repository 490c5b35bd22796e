package com.torlatro.sdk.feature.cardreader.payment;

import app.cardpayment.TransactionRequest;
import emv.HoldInfo;
import java.util.List;
import card.reader.TlvMessage;
import card.reader.CardReaderInfo;

/**
 * States that come after configuration, so each subtype exposes both its transaction config and
 * its transaction.
 */
public interface PaymentStateBase extends PaymentState.Configured {

    /** The reader the payment runs on (the session handlers send backend requests for it). */
    default CardReaderInfo getCardReader() {
        return getCard();
    }

    /** The backend's authorization request is back: a reversal goes through the signature checks first. */
    public interface AuthorizeState extends PaymentStateBase {
        TransactionRequest getRequest();

        boolean isCancelled();
    }

    /** The transaction completed on the reader: [getRefundInfo] is what the reader is told. */
    public interface CompleteState extends PaymentStateBase {
        TransactionRequest getRefundInfo();
    }

    /**
     * A card read exposes both the parsed TLV messages and the raw payload bytes.
     */
    public interface CardRead extends PaymentStateBase {
        HoldInfo getHoldInfo();

        List<TlvMessage> getMessages();

        List<byte[]> getPayloads();

        TransactionRequest getRequest();
    }

    public interface Cancelling extends PaymentStateBase {
        TransactionRequest getRequest();
    }

    public interface Decision extends PaymentStateBase {
        TransactionRequest getRequest();

        boolean isApproved();
    }

    public interface Held extends PaymentStateBase {
        HoldInfo getHoldInfo();
    }

    public interface Pending extends PaymentStateBase {
    }

    public interface PayloadState extends PaymentStateBase {
        List<byte[]> getPayloads();
    }
}

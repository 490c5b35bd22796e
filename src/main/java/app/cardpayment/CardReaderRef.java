/*
 * Reader event pairing a PaymentTransaction with HoldInfo details; both references are final and
 * set once.
 */
package app.cardpayment;

import card.reader.ReaderEvent;

import emv.HoldInfo;

public final class CardReaderRef implements ReaderEvent {

    private final PaymentTransaction reader;
    /**
     * Returned as given by getReaderInfo, with no copying or null check.
     */
    private final HoldInfo readerInfo;

    public CardReaderRef(PaymentTransaction reader, HoldInfo readerInfo) {
        this.reader = reader;
        this.readerInfo = readerInfo;
    }

    public  final HoldInfo  getReaderInfo() {
        return this.readerInfo;
    }

    public final PaymentTransaction getReader() {
        return this.reader;
    }
}

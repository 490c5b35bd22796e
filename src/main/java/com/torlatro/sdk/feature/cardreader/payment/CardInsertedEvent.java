package com.torlatro.sdk.feature.cardreader.payment;

import card.reader.ReaderSession;

/**
 * The payment's card was inserted: [getSession] tells how it was entered (ReaderRegistry shows
 * "approved, remove card" for an inserted card and completes the transaction otherwise).
 */
public interface CardInsertedEvent extends PaymentState {
    ReaderSession getSession();
}

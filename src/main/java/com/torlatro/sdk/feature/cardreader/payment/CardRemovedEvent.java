package com.torlatro.sdk.feature.cardreader.payment;

import card.reader.ReaderSession;

/**
 * The payment's card was taken out of the reader: [getSession] tells how it had been entered.
 */
public interface CardRemovedEvent extends PaymentState {
    ReaderSession getSession();
}

package app.cardpayment;

import card.reader.ReaderEvent;

import com.torlatro.sdk.feature.cardreader.payment.m0_2;

/**
 * Reader event pairing a PaymentTransaction with an m0_2 input; both references are final and set
 * once.
 */
public final class CardReaderInput implements ReaderEvent {

    private final PaymentTransaction reader;
    private final m0_2 input;

    public CardReaderInput(PaymentTransaction reader, m0_2 input) {
        this.reader = reader;
        this.input = input;
    }

    public final m0_2 getInput() {
        return this.input;
    }

    public final PaymentTransaction getReader() {
        return this.reader;
    }
}

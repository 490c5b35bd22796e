package app.cardpayment;

import card.reader.ReaderEvent;

import com.torlatro.sdk.feature.cardreader.payment.PaymentFailure;

/**
 * Reader event pairing a PaymentTransaction with an PaymentFailure input; both references are final and set
 * once.
 */
public final class CardReaderInput implements ReaderEvent {

    private final PaymentTransaction reader;
    private final PaymentFailure input;

    public CardReaderInput(PaymentTransaction reader, PaymentFailure input) {
        this.reader = reader;
        this.input = input;
    }

    public final PaymentFailure getInput() {
        return this.input;
    }

    public final PaymentTransaction getReader() {
        return this.reader;
    }
}

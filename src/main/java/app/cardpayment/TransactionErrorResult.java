/*
 * A reader event that carries a payment error together with the PaymentTransaction it came from;
 * both references are set once in the constructor and exposed through getters.
 */
package app.cardpayment;

import card.reader.ReaderEvent;

import com.torlatro.sdk.feature.cardreader.payment.PaymentError;

public final class TransactionErrorResult implements ReaderEvent {
    private final PaymentTransaction source;
    private final PaymentError result;

    public TransactionErrorResult(PaymentTransaction source, PaymentError result) {
        this.source = source;
        this.result = result;
    }

    public final PaymentError getResult() {
        return this.result;
    }

    public final PaymentTransaction getSource() {
        return this.source;
    }
}

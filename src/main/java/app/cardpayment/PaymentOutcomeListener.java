/*
 * A payment listener that also exposes a TransactionRequest as its outcome.
 */
package app.cardpayment;

import com.torlatro.sdk.feature.cardreader.payment.PaymentState;

public interface PaymentOutcomeListener extends PaymentListener {
    TransactionRequest getOutcome();
}

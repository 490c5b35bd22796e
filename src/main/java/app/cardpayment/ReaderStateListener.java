/*
 * A second marker extending the payment-state reader listener, also adding no members.
 */
package app.cardpayment;

import com.torlatro.sdk.feature.cardreader.payment.PaymentState;

public interface ReaderStateListener extends PaymentState.ReaderListener {
}

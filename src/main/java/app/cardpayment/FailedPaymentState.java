/*
 * Marker for errored payment states that ReaderRegistry sessions forward to readers.
 */
package app.cardpayment;

import com.torlatro.sdk.feature.cardreader.payment.PaymentState;

public interface FailedPaymentState extends PaymentState.Errored {
}

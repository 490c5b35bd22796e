/*
 * Marker payment event with no added members.
 */
package app.cardpayment;

import com.torlatro.sdk.feature.cardreader.payment.PaymentState;

public interface PaymentStepEvent extends PaymentEvent {
}

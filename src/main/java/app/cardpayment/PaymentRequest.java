package app.cardpayment;

import com.torlatro.sdk.feature.cardreader.payment.RunningPaymentState;

/**
 * Declares no members of its own; all behaviour comes from RunningPaymentState.
 */
public interface PaymentRequest extends RunningPaymentState{

}

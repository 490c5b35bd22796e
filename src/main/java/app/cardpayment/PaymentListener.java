package app.cardpayment;

import com.torlatro.sdk.feature.cardreader.payment.RunningPaymentState;

/**
 * Declares no members of its own; everything comes from RunningPaymentState.Listener.
 */
public interface PaymentListener extends RunningPaymentState.Listener{


}

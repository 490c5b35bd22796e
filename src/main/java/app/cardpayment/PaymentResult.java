package app.cardpayment;

import com.torlatro.sdk.feature.cardreader.payment.RunningPaymentState;

public interface PaymentResult extends RunningPaymentState.Result{

    /**
     * Outcome of the payment; see PaymentOutcome for the four possible values.
     */
    PaymentOutcome getStatus();

    long getElapsedMillis();

    /** How the tip was asked for in this payment. */
    gratuity.AmountTiming timing();

}

package app.cardpayment;

import com.torlatro.sdk.feature.cardreader.payment.r0_2;

public interface PaymentResult extends r0_2.o_2{

    /**
     * Outcome of the payment; see PaymentOutcome for the four possible values.
     */
    PaymentOutcome getStatus();

    long getElapsedMillis();

    /** How the tip was asked for in this payment. */
    gratuity.AmountTiming timing();

}

package app.cardpayment;

import com.torlatro.sdk.feature.cardreader.payment.r0_2;

/**
 * Declares no members of its own; everything comes from r0_2.b_2.
 */
public interface PaymentEvent extends r0_2.b_2{

}

package app.cardpayment;

import com.torlatro.sdk.feature.cardreader.payment.r0_2;

/**
 * Declares no members of its own; all behaviour comes from r0_2.
 */
public interface PaymentRequest extends r0_2{

}

/*
 * Running payment state that also exposes the installment option chosen for it.
 */
package app.cardpayment;

import com.torlatro.sdk.feature.cardreader.payment.RunningPaymentState;

public interface PaymentSession extends RunningPaymentState{

    InstallmentOption getInstallmentOption();

}

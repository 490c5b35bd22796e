package app.cardpayment;

import com.torlatro.sdk.feature.cardreader.payment.r0_2;

public interface PaymentSession extends r0_2{

    /**
     * Installment choice for this session, as an InstallmentOption with plan and count.
     */
    InstallmentOption getInstallmentOption();

}

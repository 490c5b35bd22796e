package app.cardpayment;

import com.torlatro.sdk.feature.cardreader.payment.RunningPaymentState;

import java.util.List;

public interface PaymentItems extends RunningPaymentState.Items{

    /**
     * Items attached to this payment, beyond whatever RunningPaymentState.Items itself declares.
     */
    List<NamedEntity> getItems();

}

package app.cardpayment;

import com.torlatro.sdk.feature.cardreader.payment.r0_2;

import java.util.List;

public interface PaymentItems extends r0_2.l_2{

    /**
     * Items attached to this payment, beyond whatever r0_2.l_2 itself declares.
     */
    List<NamedEntity> getItems();

}

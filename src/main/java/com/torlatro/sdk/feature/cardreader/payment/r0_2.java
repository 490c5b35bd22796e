package com.torlatro.sdk.feature.cardreader.payment;

import app.cardpayment.PaymentTransaction;

/**
 * Reader states of a running payment: each holds the payment's transaction. The nested kinds are
 * the steps the payment registries react to (app.cardpayment.PaymentRequest, PaymentSession,
 * PaymentEventListener, PaymentListener, PaymentResult, PaymentItems, PaymentEvent).
 */
public interface r0_2 extends PaymentReaderState {

    PaymentTransaction getTransaction();

    interface a_2 extends r0_2 {
    }

    interface b_2 extends r0_2 {
    }

    interface g_2 extends r0_2 {
    }

    interface l_2 extends r0_2 {
    }

    interface o_2 extends r0_2 {
    }

    interface q_2 extends r0_2 {
    }
}

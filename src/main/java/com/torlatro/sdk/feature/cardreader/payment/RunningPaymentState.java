package com.torlatro.sdk.feature.cardreader.payment;

import app.cardpayment.PaymentTransaction;

/**
 * Reader states of a running payment: each holds the payment's transaction. The nested kinds are
 * the steps the payment registries react to (app.cardpayment.PaymentRequest, PaymentSession,
 * PaymentEventListener, PaymentListener, PaymentResult, PaymentItems, PaymentEvent).
 */
public interface RunningPaymentState extends PaymentReaderState {

    PaymentTransaction getTransaction();

    interface a_2 extends RunningPaymentState {
    }

    interface Event extends RunningPaymentState {
    }

    interface Listener extends RunningPaymentState {
    }

    interface Items extends RunningPaymentState {
    }

    interface Result extends RunningPaymentState {
    }

    interface EventListener extends RunningPaymentState {
    }
}

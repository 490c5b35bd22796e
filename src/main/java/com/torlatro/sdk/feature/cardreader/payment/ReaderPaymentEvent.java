/*
 * Marker over PaymentState.Requested that adds nothing to it.
 */
package com.torlatro.sdk.feature.cardreader.payment;

public interface ReaderPaymentEvent extends PaymentState.Requested {
}

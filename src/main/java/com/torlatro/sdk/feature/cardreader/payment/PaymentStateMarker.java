/*
 * Marker over PaymentState.Processing that adds no members.
 */
package com.torlatro.sdk.feature.cardreader.payment;

public interface PaymentStateMarker extends PaymentState.Processing {
}

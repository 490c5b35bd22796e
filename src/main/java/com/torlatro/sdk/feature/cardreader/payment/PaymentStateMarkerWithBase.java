/*
 * Marker over Processing.Gratuity; adds no members beyond it.
 */
package com.torlatro.sdk.feature.cardreader.payment;

public interface PaymentStateMarkerWithBase extends PaymentState.Processing.Gratuity {
}

package com.torlatro.sdk.features;

/**
 * Marker subtype of Action for refunds, and it adds no members.
 */
public interface Refund extends Action {
}

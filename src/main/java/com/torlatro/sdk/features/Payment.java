package com.torlatro.sdk.features;

/**
 * Marker subtype of Action for payments, launched by ActionUtils.charge.
 */
public interface Payment extends Action {
}

package com.torlatro.sdk.features;

/**
 * Marker subtype of Action for display actions, launched by ActionUtils.show.
 */
public interface Information extends Action {
}

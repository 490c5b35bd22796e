package com.torlatro.sdk.features;

/**
 * Thrown by ActionUtils when an action fails its own validation; the cause says why.
 */
public final class ActionValidationError extends RuntimeException {
    public ActionValidationError(Throwable cause) {
        super(cause);
    }
}

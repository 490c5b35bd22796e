package com.cyridor.common.obnedex.executor;

/**
 * Runs the action configured for an event; false when it could not be started.
 */
public interface ActionExecutor {
    boolean trigger(String event, String data, ActionResultHandler handler);
}

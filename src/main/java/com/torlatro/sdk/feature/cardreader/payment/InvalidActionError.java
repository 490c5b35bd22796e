/*
 * Signals an action that a transaction state cannot take, naming the action and the state's simple
 * class name.
 */
package com.torlatro.sdk.feature.cardreader.payment;

public final class InvalidActionError extends AssertionError {
    public InvalidActionError(Transaction.State state, Transaction.Action action) {
        super("Invalid action " + action + " in state " + state.getClass().getSimpleName());
    }
}

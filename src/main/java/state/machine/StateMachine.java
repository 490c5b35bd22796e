/*
 * Generic machine that accepts intents and exposes its state as an observable.
 */
package state.machine;

import app.observable.Observable;

public interface StateMachine<S, I> {
    void dispatch(I intent);
    Observable<S> getState();
}

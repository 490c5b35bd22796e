/*
 * Accepts reader events through onEvent, which returns a boolean, and exposes the current reader
 * state as an Observable.
 */
package card.reader;

import app.observable.Observable;

public interface ReaderStateListener {

    /**
     * Refers to a singleton with no members.
     */
    StateListenerHolder INSTANCE = StateListenerHolder.INSTANCE;

    boolean onEvent(ReaderEvent event);

    Observable<ReaderState> getState();

    public final class StateListenerHolder {
        static final StateListenerHolder INSTANCE = new StateListenerHolder();

        private StateListenerHolder() {
        }
    }
}

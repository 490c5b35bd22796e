/*
 * Android ViewModel that exposes a ReaderState store as a state machine: actions go straight to
 * the store, and the store's state stream is handed out unchanged. The store receives Start on the
 * first start() call and Cleared when the ViewModel is destroyed.
 */
package app.reader.ui;

import androidx.lifecycle.ViewModel;

import app.observable.Observable;
import state.machine.StateMachine;

import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature;

import reader.viewmodel.ReaderState;

public final class ReaderSelectionViewModel extends ViewModel implements StateMachine<ReaderState.ReaderStateEvent, ReaderState.ReaderAction> {
    private boolean started;
    /**
     * The store watches a new pairing session of the card-reader feature; its dispatcher is the
     * main thread's.
     */
    private final ReaderState store = new ReaderState(CardReaderFeature.CardReaderFeatureImpl.getReaderSession().getSession());
    private final Observable<ReaderState.ReaderStateEvent> state;

    public ReaderSelectionViewModel() {
        // Field initializers run before this body, so the store already exists here, and the same
        // observable is returned by every getState() call.
        this.state = this.store.getState();
    }

    @Override
    public void dispatch(ReaderState.ReaderAction _action) {
        this.store.dispatch(_action);
    }

    public final void start() {
        // Later start() calls, such as after a screen rotation that reuses this ViewModel, do
        // nothing, so only the first one dispatches Start.
        if (this.started) {
            return;
        }
        this.started = true;
        this.store.dispatch(ReaderState.ReaderAction.Start.INSTANCE);
    }

    @Override
    public Observable<ReaderState.ReaderStateEvent> getState() {
        return this.state;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // Cleared is dispatched on every destruction, even if start() was never called.
        this.store.dispatch(ReaderState.ReaderAction.Cleared.INSTANCE);
    }
}

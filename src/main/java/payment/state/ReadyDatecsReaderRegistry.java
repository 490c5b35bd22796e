/*
 * Keeps one ReadyDatecsReader per connected DatecsV2 reader and turns that reader's DeepSleep
 * state into a ReaderReady event. Connection creates and stores the observer under the registry
 * lock and then subscribes it to the reader's state observable through the shared Dispatcher.
 * Disconnection removes and unsubscribes it, and an unknown identifier is ignored.
 */
package payment.state;

import app.observable.Observer;
import app.thread.Dispatcher;
import card.reader.ReaderCallback;
import card.reader.ReaderState;
import card.reader.ReaderStateListener;
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ReadyDatecsReaderRegistry implements ReaderCallback {
    private final Dispatcher stateHub;

    /**
     * Guarded by this; one entry per identifier between connect and disconnect.
     */
    private final Map<String, ReadyDatecsReader> readers;

    public ReadyDatecsReaderRegistry(Dispatcher stateHub) {
        this.stateHub = stateHub;
        readers = new LinkedHashMap<>();
    }

    @Override
    public void onReaderConnected(String identifier, ReaderModel model, ReaderStateListener output) {
        if (model != ReaderModel.DatecsV2) {
            return;
        }

        final ReadyDatecsReader ready;
        synchronized (this) {
            // A repeated connect for an identifier that is still registered is treated as a
            // programming error.
            if (readers.containsKey(identifier)) {
                throw new AssertionError("Reader with tag '" + identifier + "' already registered");
            }
            ready = new ReadyDatecsReader(output);
            readers.put(identifier, ready);
        }
        // Subscribing after the lock is released keeps the lock to the map update.
        ready.enter(stateHub);
    }

    @Override
    public void onReaderDisconnected(String identifier) {
        final ReadyDatecsReader ready;
        synchronized (this) {
            ready = readers.remove(identifier);
        }
        if (ready != null) {
            ready.exit();
        }
    }

    public static final class ReadyDatecsReader implements Observer<ReaderState> {
        private final ReaderStateListener output;

        public ReadyDatecsReader(ReaderStateListener output) {
            this.output = output;
        }

        private final void notifyReady() {
            output.onEvent(ReaderReady.INSTANCE);
        }

        @Override
        public void onEvent(ReaderState state) {
            // Every DeepSleep state sends ReaderReady again, so repeated DeepSleep states give
            // repeated events; other states are ignored.
            if (state instanceof ReaderStateMachine.ReaderState.DeepSleep) {
                notifyReady();
            }
        }

        public final void enter(Dispatcher stateHub) {
            output.getState().addObserverWithContext(this, stateHub);
        }

        public final void exit() {
            output.getState().removeObserver(this);
        }
    }
}

/*
 * Keeps one DatecsV2Reader per connected DatecsV2 reader and decrypts the data carried by that
 * reader's WakingUp state. Connection creates and stores the observer under the registry lock,
 * then subscribes it to the reader's state observable via the shared Dispatcher; disconnection
 * removes and unsubscribes it. On each WakingUp state the observer fetches the Cipher2 stored for
 * its tag and emits ResponseData with the decrypted bytes. When no cipher is stored it emits
 * ChannelMissing instead.
 */
package payment.state;

import app.observable.Observer;
import app.thread.Dispatcher;
import app.update.storage.Cipher2;
import app.update.storage.KeyManager;
import card.reader.ReaderCallback;
import card.reader.ReaderState;
import card.reader.ReaderStateListener;
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DatecsV2ReaderRegistry implements ReaderCallback {
    private final Dispatcher stateHub;
    private final KeyManager channelStore;

    /**
     * Guarded by this and keyed by the connection identifier, which is also the tag used for the
     * cipher lookup.
     */
    private final Map<String, DatecsV2Reader> readers;

    public DatecsV2ReaderRegistry(KeyManager channelStore, Dispatcher stateHub) {
        this.channelStore = channelStore;
        this.stateHub = stateHub;
        readers = new LinkedHashMap<>();
    }

    @Override
    public void onReaderConnected(String identifier, ReaderModel model, ReaderStateListener output) {
        if (model != ReaderModel.DatecsV2) {
            return;
        }

        final DatecsV2Reader ready;
        synchronized (this) {
            if (readers.containsKey(identifier)) {
                // A duplicate connect without an intervening disconnect fails with an
                // AssertionError.
                throw new AssertionError("Reader with tag '" + identifier + "' already registered");
            }
            ready = new DatecsV2Reader(identifier, output, this.channelStore);
            readers.put(identifier, ready);
        }
        ready.enter(stateHub);
    }

    @Override
    public void onReaderDisconnected(String identifier) {
        final DatecsV2Reader ready;
        synchronized (this) {
            ready = readers.remove(identifier);
        }
        if (ready != null) {
            ready.exit();
        }
    }

    public static final class DatecsV2Reader implements Observer<ReaderState> {
        private final String tag;
        private final ReaderStateListener output;
        private final KeyManager channelStore;

        public DatecsV2Reader(String tag, ReaderStateListener output, KeyManager channelStore) {
            this.tag = tag;
            this.output = output;
            this.channelStore = channelStore;
        }

        private final void handleResponse(ReaderStateMachine.ReaderState.WakingUp state) {
            Cipher2 cipher = channelStore.getCipher(tag);
            if (cipher == null) {
                output.onEvent(ChannelMissing.INSTANCE);
            } else {
                // The output buffer matches the input length and both offsets are 0, so 32 input
                // bytes are decrypted into a 32-byte array.
                byte[] buffer = new byte[state.getData().length];
                try {
                    cipher.decrypt(state.getData(), 0, state.getData().length, buffer, 0);
                } catch (java.io.IOException | InterruptedException e) {
                    // Checked failures are rethrown unchecked, so they leave onEvent and no
                    // ResponseData is sent.
                    throw new IllegalStateException(e);
                }
                output.onEvent(new ResponseData(buffer));
            }
        }

        @Override
        public void onEvent(ReaderState state) {
            // Every other state is ignored.
            if (state instanceof ReaderStateMachine.ReaderState.WakingUp) {
                handleResponse((ReaderStateMachine.ReaderState.WakingUp) state);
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

/*
 * Keeps one DatecsV2ChannelReader per connected DatecsV2 reader, keyed by identifier, and answers
 * that reader's state changes with channel events. On connection the registry creates the observer
 * under its own lock and then subscribes it to the reader's state observable through the shared
 * Dispatcher. On disconnection it removes and unsubscribes it. The observer reacts to two states:
 * Unauthorized triggers a cipher lookup in the KeyManager that yields ChannelAvailable or
 * ChannelMissing, and VerifyKey yields a ReplyPayload.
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

public final class DatecsV2ChannelReaderRegistry implements ReaderCallback {
    private final Dispatcher stateHub;
    private final KeyManager channelStore;

    /**
     * Guarded by this; holds only readers whose connect has been seen and whose disconnect has
     * not.
     */
    private final Map<String, DatecsV2ChannelReader> readers;

    public DatecsV2ChannelReaderRegistry(KeyManager channelStore, Dispatcher stateHub) {
        this.channelStore = channelStore;
        this.stateHub = stateHub;
        readers = new LinkedHashMap<>();
    }

    @Override
    public void onReaderConnected(String identifier, ReaderModel model, ReaderStateListener output) {
        // Other models are ignored, so no entry is created and a later disconnect for that
        // identifier finds nothing.
        if (model != ReaderModel.DatecsV2) {
            return;
        }

        final DatecsV2ChannelReader ready;
        synchronized (this) {
            // A second connect for the same identifier without a disconnect in between is treated
            // as a programming error and fails hard.
            if (readers.containsKey(identifier)) {
                throw new AssertionError("Reader with tag '" + identifier + "' already registered");
            }
            ready = new DatecsV2ChannelReader(identifier, output, channelStore);
            readers.put(identifier, ready);
        }
        // Subscription happens after the lock is released, so the lock covers only the map update.
        ready.enter(stateHub);
    }

    @Override
    public void onReaderDisconnected(String identifier) {
        final DatecsV2ChannelReader ready;
        synchronized (this) {
            ready = readers.remove(identifier);
        }
        // Null means the identifier was never registered or was already removed, so there is
        // nothing to unsubscribe.
        if (ready != null) {
            ready.exit();
        }
    }

    public static final class DatecsV2ChannelReader implements Observer<ReaderState> {
        private final String tag;
        private final ReaderStateListener output;
        private final KeyManager channelStore;

        public DatecsV2ChannelReader(String tag, ReaderStateListener output, KeyManager channelStore) {
            this.tag = tag;
            this.output = output;
            this.channelStore = channelStore;
        }

        private final void handleReply(ReaderStateMachine.ReaderState.VerifyKey state) {
            // Forwards the stored key's check value as raw bytes: the machine sends it as the key check.
            output.onEvent(new ReplyPayload(state.getChallenge().getIv()));
        }

        private final void sendChannel() {
            // The cipher is looked up on each Unauthorized state rather than cached, so a cipher
            // stored after connection is picked up.
            Cipher2 cipher = channelStore.getCipher(tag);
            if (cipher != null) {
                output.onEvent(new ChannelAvailable(cipher));
            } else {
                output.onEvent(ChannelMissing.INSTANCE);
            }
        }

        @Override
        public void onEvent(ReaderState state) {
            // States other than these two are ignored.
            if (state instanceof ReaderStateMachine.ReaderState.Unauthorized) {
                sendChannel();
            } else if (state instanceof ReaderStateMachine.ReaderState.VerifyKey) {
                handleReply((ReaderStateMachine.ReaderState.VerifyKey) state);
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

/*
 * Tracks an analytics event whenever a connected reader enters the Resetting state, recording the
 * state seen just before it. Unlike the DatecsV2 registries, it registers every connected reader,
 * whatever its model. It keeps one ResettingReader per identifier under the registry lock and
 * subscribes it through the shared Dispatcher after the lock is released. Each ResettingReader
 * remembers the last state it observed, and on Resetting it sends an EventRecord whose JSON holds
 * that previous state, the command status and the SDK version.
 */
package payment.state;

import analytics.dispatch.EventRecord;
import analytics.dispatch.EventTracker2;
import app.observable.Observer;
import app.sdk.info.AppInfo;
import app.thread.Dispatcher;
import card.reader.ReaderCallback;
import card.reader.ReaderState;
import card.reader.ReaderStateListener;
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel;
import format.IntFormatter;
import json.JsonObject2;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ResettingReaderRegistry implements ReaderCallback {
    private final AppInfo analytics;
    private final Dispatcher stateHub;
    private final EventTracker2 payments;

    private final Map<String, ResettingReader> readers;

    public ResettingReaderRegistry(EventTracker2 payments, Dispatcher stateHub, AppInfo analytics) {
        this.payments = payments;
        this.stateHub = stateHub;
        this.analytics = analytics;
        readers = new LinkedHashMap<>();
    }

    @Override
    public void onReaderConnected(String identifier, ReaderModel model, ReaderStateListener output) {
        // There is no model check here, so any reader model gets an entry.
        final ResettingReader ready;
        synchronized (this) {
            if (readers.containsKey(identifier)) {
                throw new AssertionError("Reader with tag '" + identifier + "' already registered");
            }
            ready = new ResettingReader(output, this.payments, this.analytics);
            readers.put(identifier, ready);
        }
        ready.enter(stateHub);
    }

    @Override
    public void onReaderDisconnected(String identifier) {
        final ResettingReader ready;
        synchronized (this) {
            ready = readers.remove(identifier);
        }
        if (ready != null) {
            ready.exit();
        }
    }

    public static final class ResettingReader {
        private final EventTracker2 payments;
        private final AppInfo analytics;
        private final ReaderStateListener output;
        /**
         * Held in a field so that exit removes the same instance that enter added.
         */
        private final Observer<ReaderState> listener;

        /**
         * Written by the listener on every state; null until the first state arrives.
         */
        private ReaderState lastEvent;

        public ResettingReader(ReaderStateListener output, EventTracker2 payments, AppInfo analytics) {
            this.output = output;
            this.payments = payments;
            this.analytics = analytics;
            this.listener = new Observer<ReaderState>() {
                @Override
                public void onEvent(ReaderState readerState) {
                    ReaderState state = readerState;
                    if (state instanceof ReaderStateMachine.ReaderState.Resetting) {
                        JsonObject2 forward = new JsonObject2();
                        ReaderState value = lastEvent;
                        // Null on the very first state, so a reader that starts in Resetting
                        // reports a null currentState.
                        forward.put("currentState", value != null ? value.toString() : null);
                        Integer status = ((ReaderStateMachine.ReaderState.Resetting) state).getCommandStatus();
                        // A missing command status is written as null rather than skipped.
                        forward.put("commandStatus", status != null ? IntFormatter.format(status.intValue()) : null);
                        forward.put("sdkVersionV2", ResettingReader.this.analytics.sdkVersion());
                        ResettingReader.this.payments.track(new EventRecord("Payments", "CardReaders", "Background", "Reset", forward));
                    }

                    // Updated only after tracking, so the event sees the previous state; two
                    // Resetting states in a row make the second report the first.
                    lastEvent = state;
                }
            };
        }

        public final void enter(Dispatcher stateHub) {
            output.getState().addObserverWithContext(listener, stateHub);
        }

        public final void exit() {
            output.getState().removeObserver(listener);
        }
    }
}

/*
 * Implements ReaderCallback with a map of ReaderEntry objects keyed by reader tag, and takes no
 * action when a reader connects. A disconnect removes the tag's entry while holding the registry's
 * monitor. It then unsubscribes the entry's observer from that reader's state after the lock is
 * released.
 */
package com.torlatro.sdk.feature.cardreader.payment;

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel;
import java.util.LinkedHashMap;
import java.util.Map;
import app.observable.Observer;
import card.reader.ReaderCallback;
import card.reader.ReaderState;
import card.reader.ReaderStateListener;
import app.thread.Dispatcher;

public final class ReaderRegistryLite implements ReaderCallback {
    private final Dispatcher dispatcher;
    private final Map<String, ReaderEntry> readers = new LinkedHashMap();

    public ReaderRegistryLite(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void onReaderConnected(String reader, ReaderModel model, ReaderStateListener stateListener) {
    }

    @Override
    public void onReaderDisconnected(String reader) {
        ReaderEntry readerEntry;
        synchronized (this) {
            readerEntry = this.readers.remove(reader);
        }
        // An unknown or already removed tag is ignored.
        if (readerEntry != null) {
            readerEntry.stop();
        }
    }

    public static final class ReaderEntry {
        private ReaderStateListener listener;
        private Observer<ReaderState> observer;

        /**
         * Detaches the observer from the state of the listener held in this entry.
         */
        public final void stop() {
            this.listener.getState().removeObserver(this.observer);
        }
    }
}

/*
 * Times each payment on each connected reader for analytics. A connect registers a ReaderEntry
 * under the reader's tag and subscribes the entry's observer to that reader's state on the given
 * dispatcher. A disconnect removes the entry and unsubscribes it. An entry stores a start time and
 * entry-mode label when a transaction first reaches Configured. On Awaiting or Errored it removes
 * that record and tracks a TimedEvent with the start time and elapsed time: Completed, or an event
 * named after the error. The readers map is guarded by the registry's monitor. Each entry's
 * transactions map is not locked and is touched only from its observer.
 */
package com.torlatro.sdk.feature.cardreader.payment;

import analytics.dispatch.Event;
import analytics.dispatch.EventTracker2;
import analytics.dispatch.ReportState;
import analytics.dispatch.TimedEvent;
import app.cardpayment.CardEntryMode;
import app.cardpayment.PaymentLabelsKt;
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel;
import app.sdk.info.BluetoothConfig;
import app.sdk.info.Clock;
import java.util.LinkedHashMap;
import java.util.Map;
import app.observable.Observer;
import card.reader.ReaderCallback;
import card.reader.ReaderState;
import card.reader.ReaderStateListener;
import app.thread.Dispatcher;

public final class ReaderRegistry2 implements ReaderCallback {
    private final Dispatcher dispatcher;
    /**
     * Keyed by reader tag and read or written only inside synchronized(this).
     */
    private final Map<String, ReaderEntry> readers = new LinkedHashMap();
    private final EventTracker2 tracker;

    public ReaderRegistry2(EventTracker2 tracker, Dispatcher dispatcher) {
        this.tracker = tracker;
        this.dispatcher = dispatcher;
    }

    @Override
    public void onReaderConnected(String reader, ReaderModel model, ReaderStateListener stateListener) {
        ReaderEntry readerEntry;
        synchronized (this) {
            if (this.readers.containsKey(reader)) {
                // A tag must be disconnected before it can connect again. On a duplicate, the
                // existing entry stays registered and subscribed.
                throw new AssertionError("Reader with tag '" + reader + "' already registered");
            }
            readerEntry = new ReaderEntry(stateListener, this.tracker, BluetoothConfig.Companion.clock());
            this.readers.put(reader, readerEntry);
        }
        // The subscription is made after the lock is released, once the entry is already in the
        // map.
        readerEntry.start(this.dispatcher);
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
        private final ReaderStateListener listener;
        private final Observer<ReaderState> observer;
        private final Clock settings;
        private final EventTracker2 tracker;
        /**
         * Keyed by transaction id string. A record lives from the first Configured state until an
         * Awaiting or Errored state for that id.
         */
        private final Map<String, PendingTransaction> transactions;

        public static final class PendingTransaction {
            public final long startedAt;
            public final String entryMode;

            public PendingTransaction(long startedAt, String entryMode) {
                this.startedAt = startedAt;
                this.entryMode = entryMode;
            }
        }

        public ReaderEntry(ReaderStateListener listener, EventTracker2 tracker, Clock settings) {
            this.listener = listener;
            this.tracker = tracker;
            this.settings = settings;
            this.transactions = new LinkedHashMap();
            this.observer = new Observer<ReaderState>() {
                @Override
                public void onEvent(ReaderState value) {
                    // Configured is tested first, so it wins if a state implements several of
                    // these; all other states are ignored.
                    if (value instanceof PaymentState.Configured) {
                        startTransaction((PaymentState.Configured) value);
                    } else if (value instanceof PaymentState.Awaiting) {
                        finishTransaction((PaymentState.Awaiting) value);
                    } else if (value instanceof PaymentState.Errored) {
                        failTransaction((PaymentState.Errored) value);
                    }
                }
            };
        }

        private final void finishTransaction(PaymentState.Awaiting state) {
            String transactionId = state.getTransaction().getId().toString();
            PendingTransaction pendingTransaction = this.transactions.remove(transactionId);
            // An Awaiting for a transaction never seen in Configured, or already ended, tracks
            // nothing.
            if (pendingTransaction != null) {
                // The duration is now minus the start. For example, start 1000 and now 1750 give
                // duration 750, with the start kept at 1000, in the clock's units.
                this.tracker.track(new TimedEvent(new ReportState.Text(pendingTransaction.entryMode), pendingTransaction.startedAt, this.settings.now() - pendingTransaction.startedAt, Event.Completed.INSTANCE));
            }
        }

        private final void startTransaction(PaymentState.Configured state) {
            String transactionId = state.getTransaction().getId().toString();
            // A repeated Configured keeps the first start time, so the duration spans from the
            // first one.
            if (!this.transactions.containsKey(transactionId)) {
                // The value from getTransactionConfig().getAmount() is passed to entryModeName as
                // the CardEntryMode.
                this.transactions.put(transactionId, new PendingTransaction(this.settings.now(), entryModeName(state.getTransactionConfig().getAmount())));
            }
        }

        private final void failTransaction(PaymentState.Errored state) {
            String transactionId = state.getTransaction().getId().toString();
            PendingTransaction pendingTransaction = this.transactions.remove(transactionId);
            if (pendingTransaction != null) {
                PaymentError error = state.getError();
                String paymentErrorName = PaymentLabelsKt.getPaymentErrorName(error);
                if (error instanceof PaymentError.BackendError) {
                    PaymentError.BackendError backendError = (PaymentError.BackendError) error;
                    if (backendError.getCode() != null) {
                        // The backend code is appended after a space, so a name N and code C give
                        // "N C". A null code leaves the name alone.
                        paymentErrorName = paymentErrorName + " " + backendError.getCode();
                    }
                }
                this.tracker.track(new TimedEvent(new ReportState.Text(pendingTransaction.entryMode), pendingTransaction.startedAt, this.settings.now() - pendingTransaction.startedAt, new Event.NamedEvent(paymentErrorName)));
            }
        }

        /**
         * Maps Chip, Swipe and Contactless to their report labels. Any other value throws
         * NoWhenBranchMatchedException.
         */
        private final String entryModeName(CardEntryMode entryMode) {
            switch (entryMode) {
                case Chip:
                    return "EMV";
                case Swipe:
                    return "MAGSTRIPE";
                case Contactless:
                    return "CONTACTLESS_EMV";
                default:
                    throw new kotlin.NoWhenBranchMatchedException();
            }
        }

        public final void start(Dispatcher dispatcher) {
            // Observer callbacks run on the given dispatcher.
            this.listener.getState().addObserverWithContext(this.observer, dispatcher);
        }

        public final void stop() {
            // Unsubscribing leaves any pending records in the map; they are dropped along with the
            // entry.
            this.listener.getState().removeObserver(this.observer);
        }
    }
}

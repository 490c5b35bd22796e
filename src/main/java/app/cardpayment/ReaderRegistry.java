/*
 * Tracks connected readers by tag and subscribes to each reader's state stream, so that selected
 * payment and card events become transaction events sent back to that reader. On connect it builds
 * a ReaderSession, registers it under the object lock and then attaches its observer on the
 * dispatcher. On disconnect it removes the session under the lock and then detaches it. The lock
 * guards only the map, and attaching and detaching happen outside it.
 */
package app.cardpayment;

import app.observable.Observer;
import app.thread.Dispatcher;

import card.reader.CardEntryMethod;
import card.reader.ReaderStateListener;
import card.reader.ReaderCallback;
import card.reader.ReaderMessage;
import card.reader.ReaderState;
import card.reader.Translations;

import com.torlatro.sdk.feature.cardreader.payment.CardInsertedEvent;
import com.torlatro.sdk.feature.cardreader.payment.CardRemovedEvent;
import com.torlatro.sdk.feature.cardreader.payment.ReaderPaymentEvent;
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ReaderRegistry implements ReaderCallback {
    private final Translations translations;
    private final Dispatcher dispatcher;
    /**
     * Insertion-ordered map from tag to session, read and written only inside synchronized(this).
     */
    private final Map<String, ReaderSession> readers = new LinkedHashMap();

    public ReaderRegistry(Translations translations, Dispatcher dispatcher) {
        this.translations = translations;
        this.dispatcher = dispatcher;
    }

    @Override
    public void onReaderConnected(String tag, ReaderModel model, ReaderStateListener reader) {
        ReaderSession readerSession;
        synchronized (this) {
            // Connecting the same tag twice without a disconnect in between throws AssertionError
            // and leaves the existing session registered.
            if (this.readers.containsKey(tag)) {
                throw new AssertionError("Reader with tag '" + tag + "' already registered");
            }
            readerSession = new ReaderSession(reader, this.translations);
            this.readers.put(tag, readerSession);
        }
        // The observer is attached after the lock is released, so the dispatcher registration
        // never holds the registry lock.
        readerSession.attach(this.dispatcher);
    }

    @Override
    public void onReaderDisconnected(String tag) {
        ReaderSession readerSession;
        synchronized (this) {
            // Removing returns null for an unknown or already removed tag, so a repeated
            // disconnect does nothing.
            readerSession = this.readers.remove(tag);
        }
        if (readerSession != null) {
            readerSession.detach();
        }
    }

    /**
     * Binds one reader to an observer that filters the reader's own state stream and answers it
     * with transaction events.
     */
    public static final class ReaderSession {
        private final ReaderStateListener reader;
        private final Translations translations;
        private final Observer<ReaderState> listener;

        public ReaderSession(ReaderStateListener reader, Translations translations) {
            this.reader = reader;
            this.translations = translations;
            // Each state is dispatched by its runtime type: failed payment first, then card
            // inserted, then card removed, and any other state is ignored. A state that matches
            // more than one type takes the first branch.
            this.listener = new Observer<ReaderState>() {
                @Override
                public void onEvent(ReaderState state) {
                    if (state instanceof FailedPaymentState) {
                        ReaderSession.forwardPayment(ReaderSession.this, (FailedPaymentState) state);
                    } else if (state instanceof CardInsertedEvent) {
                        ReaderSession.forwardCardInserted(ReaderSession.this, (CardInsertedEvent) state);
                    } else if (state instanceof CardRemovedEvent) {
                        ReaderSession.forwardCardRemoved(ReaderSession.this, (CardRemovedEvent) state);
                    }
                }
            };
        }

        /**
         * Static forwarders that the observer calls, each handing its argument to the matching
         * private dispatch method of the given session.
         */
        public static final void forwardPayment(ReaderSession session, FailedPaymentState state) {
            session.dispatchPaymentResult(state);
        }

        public static final void forwardCardInserted(ReaderSession session, CardInsertedEvent event) {
            session.dispatchCardInserted(event);
        }

        public static final void forwardCardRemoved(ReaderSession session, CardRemovedEvent event) {
            session.dispatchCardRemoved(event);
        }

        private final void dispatchPaymentResult(FailedPaymentState paymentState) {
            // A failed state that is also a ReaderPaymentEvent is dropped and sends nothing.
            if (paymentState instanceof ReaderPaymentEvent) {
                return;
            }
            // A Chip value from the transaction config sends TransactionCancelled, and any other
            // value sends TransactionCompleted, both keyed by the transaction id.
            if (paymentState.getTransactionConfig().getAmount() == CardEntryMode.Chip) {
                this.reader.onEvent(new TransactionEvent.TransactionCancelled(paymentState.getTransaction().getId()));
            } else {
                this.reader.onEvent(new TransactionEvent.TransactionCompleted(paymentState.getTransaction().getId()));
            }
        }

        private final void dispatchCardInserted(CardInsertedEvent cardInsertedEvent) {
            // An inserted card gets a status change carrying the translated ApprovedRemoveCard
            // text, and any other entry method completes the transaction at once.
            if (cardInsertedEvent.getSession().getEntryMethod() == CardEntryMethod.CardInserted) {
                String message = this.translations.translateById(Translations.TranslationScope.Account, TranslationKey.ApprovedRemoveCard);
                this.reader.onEvent(new TransactionEvent.TransactionStatusChanged(cardInsertedEvent.getTransaction().getId(), message, ReaderMessage.ApprovedRemoveCard));
                return;
            }
            this.reader.onEvent(new TransactionEvent.TransactionCompleted(cardInsertedEvent.getTransaction().getId()));
        }

        private final void dispatchCardRemoved(CardRemovedEvent cardRemovedEvent) {
            // Removal completes the transaction only for entry methods other than CardInserted;
            // removing an inserted card sends nothing here.
            if (cardRemovedEvent.getSession().getEntryMethod() != CardEntryMethod.CardInserted) {
                this.reader.onEvent(new TransactionEvent.TransactionCompleted(cardRemovedEvent.getTransaction().getId()));
            }
        }

        /**
         * Observer callbacks run in the dispatcher's context, and detach passes the same listener
         * instance, which is why it is kept in a field.
         */
        public final void attach(Dispatcher dispatcher) {
            this.reader.getState().addObserverWithContext(this.listener, dispatcher);
        }

        public final void detach() {
            this.reader.getState().removeObserver(this.listener);
        }
    }
}

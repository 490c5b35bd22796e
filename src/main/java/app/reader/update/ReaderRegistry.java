/*
 * Tracks connected card readers of three specific models and reacts to their conversation states.
 * On connect, a ReaderObserver is stored under the device id and subscribed to the reader's state
 * through the shared Dispatcher; on disconnect it is removed and unsubscribed. The observer turns
 * software update and reset states into ReaderUpdateEvent or UpdateEvent values sent back to the
 * same reader. It takes named commands from the state's ConfigEntry and reports configuration
 * failures with a translated generic error message.
 */
package app.reader.update;

import app.cardreader.configurator.ConfigError;
import app.connection.ErrorKeys;
import app.device.status.SoftwareUpdateState;
import app.http.NetworkClientFactory;
import app.http2.PaymentAction;
import app.http2.ApiConfig;
import app.logging.Logger2;
import app.observable.Observer;
import com.torlatro.sdk.feature.cardreader.readers.core.update.DescriptorUpdateResult;
import app.thread.Dispatcher;
import card.reader.ReaderCallback;
import card.reader.ReaderState;
import card.reader.ReaderStateListener;
import card.reader.Translations;
import card.reader.Message2;
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ReaderRegistry implements ReaderCallback {
    private final NetworkClientFactory client;
    private final Dispatcher machine;
    private final Translations messages;
    /**
     * Guarded by synchronized(this) and keyed by device id; LinkedHashMap keeps insertion order.
     */
    private final Map<String, ReaderObserver> readers;

    public ReaderRegistry(NetworkClientFactory client, Translations messages, Dispatcher machine) {
        this.client = client;
        this.messages = messages;
        this.machine = machine;
        this.readers = new LinkedHashMap();
    }

    @Override // card.reader.ReaderCallback
    public void onReaderConnected(String deviceId, ReaderModel readerModel, ReaderStateListener reader) {
        // Other reader models are ignored and get no observer.
        if (!(readerModel == ReaderModel.DatecsV1 || readerModel == ReaderModel.DatecsV2 || readerModel == ReaderModel.DatecsTouchV1)) {
            return;
        }
        // The observer is built outside the lock. A duplicate id throws AssertionError and leaves
        // the first registration in place.
        ReaderObserver readerObserver = new ReaderObserver(this.client, reader, this.messages);
        synchronized (this) {
            if (!this.readers.containsKey(deviceId)) {
                this.readers.put(deviceId, readerObserver);
            } else {
                throw new AssertionError("Reader with tag '" + deviceId + "' already registered");
            }
        }
        // Subscribing happens after the lock is released, so the map already holds the observer
        // once it is attached.
        readerObserver.attach(this.machine);
    }

    @Override // card.reader.ReaderCallback
    public void onReaderDisconnected(String deviceId) {
        ReaderObserver observer;
        synchronized (this) {
            // Removal happens under the lock and detaching happens outside it; an unknown id does
            // nothing.
            observer = this.readers.remove(deviceId);
        }
        if (observer != null) {
            observer.detach();
        }
    }

    /**
     * Routes reader states to the update handlers. Only software update and reset events are acted
     * on; all others are ignored.
     */
    public static final class ReaderObserver implements Observer<ReaderState> {
        private final NetworkClientFactory client;
        private final Translations messages;
        private final ReaderStateListener reader;

        public ReaderObserver(NetworkClientFactory client, ReaderStateListener reader, Translations messages) {
            this.client = client;
            this.reader = reader;
            this.messages = messages;
        }

        private final void handleSoftwareUpdate(ConversationEvent.SoftwareUpdateEvent softwareUpdateEvent) {
            // Only the Available and Necessary states start an update; any other state reports
            // Skipped.
            if (softwareUpdateEvent.getState().getSoftwareUpdateState() == SoftwareUpdateState.Available || softwareUpdateEvent.getState().getSoftwareUpdateState() == SoftwareUpdateState.Necessary) {
                Message2 namedCommand = softwareUpdateEvent.getState().getNamedCommands().get("SOFTWARE_UPDATE");
                // A missing SOFTWARE_UPDATE command, or one with no parts, ends the flow with a
                // ConfigFailure instead of starting an update.
                if (namedCommand == null || namedCommand.getParts().isEmpty()) {
                    ReaderUpdaterHolder.INSTANCE.getUpdater(Logger2.Companion).warning("Missing software update named command", null);
                    String message = this.messages.translateById(Translations.TranslationScope.Account, ErrorKeys.GENERIC);
                    this.reader.onEvent(new ReaderUpdateEvent.ConfigFailure(ConfigError.EmptySoftwareUpdateCommand, message));
                    return;
                }
                String context = namedCommand.getContext();
                // The update needs a context; without one an EmptyContext failure is sent instead.
                if (context == null) {
                    String message = this.messages.translateById(Translations.TranslationScope.Account, ErrorKeys.GENERIC);
                    this.reader.onEvent(new ReaderUpdateEvent.ConfigFailure(ConfigError.EmptyContext, message));
                    return;
                }
                this.reader.onEvent(new ReaderUpdateEvent.StartSoftwareUpdate(context, namedCommand.getParts()));
                return;
            }
            this.reader.onEvent(new ReaderUpdateEvent.StatusChanged(DescriptorUpdateResult.Skipped.INSTANCE));
        }

        private final void handleReset(ConversationEvent.ResetEvent resetEvent) {
            // The payload count works as a progress index: with three commands and one payload,
            // commands[1] is sent next. The reset step starts only once the payloads reach the
            // command count.
            int size = resetEvent.getPayloads().size();
            if (size < resetEvent.getCommands().size()) {
                this.reader.onEvent(new UpdateEvent.UpdateCommand(resetEvent.getCommands().get(size).builder()));
                return;
            }
            // Once all commands are answered, exactly one RESET_DEVICE part is required: none
            // sends a ConfigFailure, and more than one throws AssertionError.
            Message2 namedCommand = resetEvent.getState().getNamedCommands().get("RESET_DEVICE");
            if (namedCommand == null || namedCommand.getParts().isEmpty()) {
                ReaderUpdaterHolder.INSTANCE.getUpdater(Logger2.Companion).warning("Missing reset device named command", null);
                String message = this.messages.translateById(Translations.TranslationScope.Account, ErrorKeys.GENERIC);
                this.reader.onEvent(new ReaderUpdateEvent.ConfigFailure(ConfigError.EmptyResetDeviceCommand, message));
                return;
            } else if (namedCommand.getParts().size() > 1) {
                throw new AssertionError("Enforced by backend that reset named command will always be only one command");
            } else {
                // Moves to Preparing with the collected payloads and a ReaderCommand. Its session
                // id is the state's update time, and it carries the single reset part and a card
                // payment network client.
                this.reader.onEvent(new ReaderUpdateEvent.StatusChanged(new ReaderUpdateStatus.Preparing(resetEvent.getPayloads(), new ReaderCommand(resetEvent.getState().getUpdateTime(), resetEvent.getContext(), namedCommand.getParts().get(0), NetworkClientFactory.Defaults.createNetworkClientWithDefaults(this.client, ApiConfig.CardPayment, PaymentAction.Payment, null, null, 0L, 0L, 0L, null, 252, null)))));
                return;
            }
        }

        @Override // app.observable.Observer
        public void onEvent(ReaderState event) {
            if (event instanceof ConversationEvent.SoftwareUpdateEvent) {
                handleSoftwareUpdate((ConversationEvent.SoftwareUpdateEvent) event);
            } else if (event instanceof ConversationEvent.ResetEvent) {
                handleReset((ConversationEvent.ResetEvent) event);
            }
        }

        /**
         * Registers this observer on the reader's state with the dispatcher; pair each call with
         * detach().
         */
        public final void attach(Dispatcher machine) {
            this.reader.getState().addObserverWithContext(this, machine);
        }

        public final void detach() {
            this.reader.getState().removeObserver(this);
        }
    }
}

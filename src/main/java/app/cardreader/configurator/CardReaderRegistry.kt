/*
 * Keeps one configuration session per connected card reader, keyed by tag, and runs each session's
 * exchange of reader events with a backend. When a reader connects, a ReaderSession starts
 * observing the reader's state and the user configuration on the given dispatcher. Each reader
 * event is handled inside an update of the session state, which holds the current account and a
 * timestamp that serves as the id of the current backend request. Handlers answer from the local
 * configuration store, forward requests to the backend, or send Failed events back. Backend
 * replies become Batch, Finish or Failed events, and sessions are stopped on disconnect so their
 * observers are removed.
 */
package app.cardreader.configurator

import app.http2.ApiClient.UploadCallback
import app.http2.ApiClient.UploadResult
import app.http2.HttpResponseParser
import app.http2.ApiConfig
import app.http2.PaymentAction
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import app.cardreader.configurator.ConfigurationEvent.Batch
import app.cardreader.configurator.ConfigurationEvent.BatchCommand
import app.cardreader.configurator.ConfigurationEvent.BatchResult
import app.cardreader.configurator.ConfigurationEvent.Done
import app.cardreader.configurator.ConfigurationEvent.Failed
import app.cardreader.configurator.ConfigurationEvent.Finish
import app.cardreader.configurator.ConfigurationEvent.Start
import app.connection.ErrorKeys as ConnectionMessages
import app.sdk.info.AppInfo
import app.sdk.info.BluetoothConfig
import app.logging.Logger2
import app.http.NetworkClientFactory
import app.http.Result2
import app.observable.MutableValue
import app.observable.Observable
import app.observable.Observer
import card.reader.CardReaderInfo
import card.reader.ReaderCallback
import card.reader.ReaderState
import card.reader.ReaderStateListener
import card.reader.TlvMessage
import card.reader.Translations
import app.device.status.ConfigEntry
import app.update.storage.ConfigStore
import app.thread.Dispatcher
import java.io.IOException
import java.net.HttpURLConnection

/**
 * Implements the reader callbacks by creating and starting a session on connect and stopping it on
 * disconnect.
 */
class CardReaderRegistry(
    private val configStore: ConfigStore,
    private val connectivity: NetworkClientFactory,
    private val deviceInfo: AppInfo,
    private val environment: BluetoothConfig,
    private val appInfo: LocationInfo,
    private val userConfigStore: Observable<UserConfig?>,
    private val strings: Translations,
    private val stateFlow: Dispatcher,
) : ReaderCallback {

    /**
     * Sessions by reader tag; read and written only while holding this object's lock, so connects
     * and disconnects from different threads see one consistent map.
     */
    private val readers = mutableMapOf<String, ReaderSession>()

    /**
     * A second connect with a tag that is still registered throws AssertionError and leaves the
     * existing session in place.
     */
    override fun onReaderConnected(tag: String, model: ReaderModel, listener: ReaderStateListener) {
        synchronized(this) {
            if(tag in readers.keys)
                throw AssertionError("Reader with tag '$tag' already registered")

            // The validator factory is passed as a function reference, so a new
            // ConfigurationValidator is built for each finished conversation rather than once per
            // session.
            ReaderSession(
                tag,
                listener,
                configStore,
                connectivity,
                deviceInfo,
                environment,
                appInfo,
                userConfigStore,
                strings,
                ConfigurationValidator.Companion::create

            ).apply {
                // apply returns the session itself, so the synchronized block yields it and start
                // runs after the lock is released; observer callbacks added there never need this
                // registry's lock.
                readers[tag] = this
            }
        }.start(stateFlow)
    }

    override fun onReaderDisconnected(tag: String) {
        // Removes the session under the lock but stops it outside; an unknown tag or a repeated
        // disconnect yields null and does nothing.
        val session = synchronized(this) {
            readers.remove(tag)
        }
        session?.stop()
    }

    class ReaderSession(
        private val tag: String,
        private val reader: ReaderStateListener,
        private val configStore: ConfigStore,
        private val connectivity: NetworkClientFactory,
        private val deviceInfo: AppInfo,
        private val environment: BluetoothConfig,
        private val appInfo: LocationInfo,
        private val userConfigStore: Observable<UserConfig?>,
        private val strings: Translations,
        private val validatorFactory: (CardReaderInfo) -> ConfigurationValidator,

        private val policy: HttpResponseParser = HttpResponseParser.INSTANCE.create(),
    ) {

        /**
         * Starts with no account and timestamp 0. The timestamp is the id of the current backend
         * request: startPayment sets it to the current time, resetTimestamp sets it back to 0, and
         * RequestCallback acts only while its id still equals it.
         */
        private val sessionStateStore: MutableValue<SessionState> = MutableValue.create(SessionState.ActiveState(null, 0)) //requestId = 0

        /**
         * Runs each reader state through sessionStateStore.update, so the handler sees the latest
         * session state and its return value becomes the new one. Only startPayment and
         * resetTimestamp return a different state; the other handlers emit events and return the
         * same state.
         */
        private val commandListener = object : Observer<ReaderState> {
            override fun onEvent(event: ReaderState) {
                sessionStateStore.update { state ->
                when (event) {
                    is StoreRequest -> storeConfiguration(state, event)
                    is ValidationRequest -> applyValidation(state, event)
                    is ReaderResponse -> forwardReaderResponse(state, event)
                    is FetchRequest -> fetchConfiguration(state, event)
                    is ReaderState.PinRequested -> startPayment(state, event)
                    else -> resetTimestamp(state)
                }
            }
            }
        }

        private val configListener = object : Observer<UserConfig?> {
            override fun onEvent(newState: UserConfig?) {
                // A missing configuration, missing user info or null user UUID all give no
                // account, which makes later store, fetch and forward requests fail with
                // AuthRequired.
                val account: UserAccount? = when (val info = newState?.userInfo) {
                    null -> null

                    else -> when (val userUUID = info.userUUID) {
                        // Otherwise the account pairs the UUID with the user info's hash code as a
                        // string and the currency; UUID and hash together select entries in the
                        // configuration store.
                        null -> null
                        else -> UserAccount(userUUID, newState.userInfo.hashCode().toString(), newState.userInfo.currency)
                    }
                }

                // Replaces only the account and keeps the timestamp, so a user change does not
                // discard the reply to a request in flight.
                sessionStateStore.update { state ->
                    SessionState.ActiveState(account, state.timestamp)
                }
            }
        }

        /**
         * Must be called once after construction; until then the session handles no events.
         */
        fun start(dispatcher: Dispatcher) {
            userConfigStore.addObserverWithContext(configListener, dispatcher)
            reader.state.addObserverWithContext(commandListener, dispatcher)
        }

        /**
         * Removes both observers but does not cancel requests already sent, whose callbacks still
         * go through sessionStateStore.
         */
        fun stop() {
            userConfigStore.removeObserver(configListener)
            reader.state.removeObserver(commandListener)
        }

        /**
         * Returns the same state when the timestamp is already 0, otherwise a new state with the
         * same account and timestamp 0. For example, after startPayment set timestamp T, any
         * unhandled reader state sets 0, and a later reply for request T is ignored.
         */
        private fun resetTimestamp(state: SessionState): SessionState = when (state.timestamp) {
            0L -> state
            else -> SessionState.ActiveState(state.account, 0)
        }

        private fun applyValidation(state: SessionState, validation: ValidationRequest): SessionState = state.apply {
            // The number of commands already collected is the index of the next expected message.
            // With three expected and one collected, expected[1] goes out as the next
            // BatchCommand; with three collected, all commands return as a BatchResult with the
            // context. Each expected element must be a TlvMessage, or the cast throws.
            val index = validation.commands.size
            when {
                index < validation.expected.size -> reader.onEvent(
                    BatchCommand((validation.expected[index] as TlvMessage).builder())
                )
                else -> reader.onEvent(
                    BatchResult(validation.commands, validation.context)
                )
            }
        }

        private fun forwardReaderResponse(state: SessionState, response: ReaderResponse): SessionState = state.apply {
            // When the connectivity state is Result2.Done the reader gets a NetworkError instead
            // of a backend request; with no account it gets AuthRequired.
            when (val networkState = connectivity.currentState()) {
                is Result2.Done -> reader.onEvent(
                    Failed(ConfigError.NetworkError, strings.translateById(Translations.TranslationScope.Account, ConnectionMessages.GENERIC))
                )
                else -> account?.let {
                    // The request carries the conversation RESPONSE_FROM_READER with the reader's
                    // request id, the account currency and the conversation context, so the
                    // backend can continue the same exchange.
                    ConfigRequest.create(deviceInfo, environment.connectionInfo(), appInfo.location)
                        .withSerial(response.request.serial)
                        .withTag(response.request.model.getTag(response.request.capabilities))
                        .withConversation("RESPONSE_FROM_READER")
                        .withRequestId(response.requestId)
                        .withCurrency(it.currency.name)
                        .withContext(response.context)
                        .run {
                            // The current session timestamp becomes the callback's id, so the
                            // reply is dropped if the timestamp changes before it arrives.
                            sendToBackend(response.request.model.getConfigPath(), response.busService, timestamp, response.request, build())
                        }
                } ?: reader.onEvent(
                    Failed(ConfigError.AuthRequired, strings.translateById(Translations.TranslationScope.Account, ConnectionMessages.GENERIC))
                )
            }
        }

        /**
         * Saves the configuration reported by the reader under this reader's tag and the account's
         * UUID and hash, then reports Done with the same entry; without an account nothing is
         * stored and AuthRequired is reported.
         */
        private fun storeConfiguration(state: SessionState, storeRequest: StoreRequest) : SessionState = state.apply {
            account?.let {
                // The entry is stamped with the current clock time; fetchConfiguration later
                // passes the current time and software to entry.matches to decide if it is still
                // usable.
                ConfigEntry.create(environment.clock().nowMillis(), storeRequest.request.software, storeRequest.configVersion, storeRequest.configDate, storeRequest.configId).also { entry ->
                    configStore.putConfiguration(tag, it.userUuid, it.userInfoHash, 22, entry)
                    reader.onEvent(Done(entry))
                }
            } ?: reader.onEvent(
                Failed(ConfigError.AuthRequired, strings.translateById(Translations.TranslationScope.Account, ConnectionMessages.GENERIC))
            )
        }

        /**
         * Serves a configuration request from the store when allowed, otherwise starts or replays
         * a backend conversation.
         */
        private fun fetchConfiguration(state: SessionState, fetchRequest: FetchRequest) : SessionState = state.apply {
            account?.let {
                configStore.getConfiguration(tag, it.userUuid, it.userInfoHash, 22).let { entry ->
                    when {
                        // The stored entry is returned directly only for models where
                        // isDatecsModel is true and only when it matches the current time and the
                        // reader's software; every other reader goes on to the branch below even
                        // with a stored entry.
                        entry != null && fetchRequest.request.model.isDatecsModel() && entry.matches(environment.clock().nowMillis(), fetchRequest.request.software) -> {
                            Logger2.ReaderConfigurator.info("Configuration is up to date. Skip backend request")
                            reader.onEvent(Done(entry))
                        }

                        else -> when (val networkState = connectivity.currentState()) {
                            is Result2.Done -> reader.onEvent(
                                Failed(ConfigError.NetworkError, strings.translateById(Translations.TranslationScope.Account, ConnectionMessages.NETWORK))
                            )
                            else -> (entry?.let { it.entries["CONFIGURATION"] }).run {
                                // Takes the stored CONFIGURATION part, if any; when it has a
                                // context, its commands are replayed to the reader as a Batch
                                // without a network request.
                                val context = this?.context
                                when {
                                    // Without a stored part or context, a READY_TO_ISSUE_COMMAND
                                    // request opens a new conversation, identified by serial and
                                    // tag only.
                                    null == context || null == this -> ConfigRequest.create(deviceInfo, environment.connectionInfo(), appInfo.location)
                                        .withSerial(fetchRequest.request.serial)
                                        .withTag(fetchRequest.request.model.getTag(fetchRequest.request.capabilities))
                                        .withConversation("READY_TO_ISSUE_COMMAND")
                                        .run {
                                            sendToBackend(fetchRequest.request.model.getConfigPath(), fetchRequest.busService, timestamp, fetchRequest.request, build())
                                        }

                                    else -> reader.onEvent(Batch(parts, context))
                                }
                            }
                        }
                    }
                }
            } ?: reader.onEvent(
                Failed(ConfigError.AuthRequired, strings.translateById(Translations.TranslationScope.Account, ConnectionMessages.GENERIC))
            )
        }

        /**
         * Handles a PIN request by opening a payment session: the current time becomes the new
         * session timestamp and is passed to TerminalConfig together with a new payment network
         * client, which the reader receives with Start.
         */
        private fun startPayment(state: SessionState, pinRequested: ReaderState.PinRequested) = state.run {
            val timeout = environment.clock().nowMillis()
            val message = ConnectionMessages.PAYMENT
            // commandId holds the translated PAYMENT message text, not a numeric id.
            val commandId = strings.translateById(Translations.TranslationScope.Account, message)
            val client = NetworkClientFactory.Defaults.createNetworkClientWithDefaults(connectivity, ApiConfig.CardPayment, PaymentAction.Payment, null, null, 0, 0, 0, null, 252, null)
            val service = TerminalConfig(timeout, client)
            reader.onEvent(Start(commandId, service))
            // Unlike the other handlers this returns a new state, so replies to requests sent
            // under the previous timestamp are ignored from now on.
            SessionState.ActiveState(account, timeout)
        }

        /**
         * Turns a backend reply into exactly one reader event. The transport result is checked
         * first, then the status inside the parsed body; any IOException along the way becomes a
         * NetworkError with the network message.
         */
        private fun processResponse(readerInfo: CardReaderInfo, result: UploadResult) = try {
            when {
                // Only an explicit true counts as success; anything else logs the HTTP code and
                // reports BackendError.
                true == result.isSuccessful -> {
                    val content  = result.body
                    Logger2.ReaderConfigurator.info("App <- Backend $content")
                    when {
                        // A null or empty body is reported as EmptyResponse before any parsing.
                        content == null || content.isEmpty() -> reader.onEvent(
                            Failed(ConfigError.EmptyResponse, strings.translateById(Translations.TranslationScope.Account, ConnectionMessages.GENERIC))
                        )
                        else -> {
                            val response = policy.parse(content!!)
                            // This status comes from the parsed body, so a successful transport
                            // result can still carry an error status here.
                            when (response.status) {
                                HttpURLConnection.HTTP_OK -> when {
                                    // A 200 status without a payload is an EmptyPayload failure.
                                    false == response.hasPayload() -> reader.onEvent(
                                        Failed(ConfigError.EmptyPayload, strings.translateById(Translations.TranslationScope.Account, ConnectionMessages.GENERIC))
                                    )

                                    else -> response.readPayload(ConfigurationParser()).also {
                                        Logger2.ReaderConfigurator.info("Processing new protocol state: ${it.state}")
                                        // ISSUE_READER_COMMAND sends the next commands to the
                                        // reader and needs a conversation context to continue;
                                        // COMMUNICATION_FINISHED ends the conversation; any other
                                        // state is reported as unsupported.
                                        when (it.state) {
                                            "ISSUE_READER_COMMAND" ->
                                                when {
                                                    null == it.conversationContext -> reader.onEvent(
                                                        Failed(ConfigError.EmptyContext, strings.translateById(Translations.TranslationScope.Account, ConnectionMessages.GENERIC))
                                                    )
                                                    else -> reader.onEvent(
                                                        Batch(it.commands, it.conversationContext)
                                                    )
                                                }

                                            "COMMUNICATION_FINISHED" ->
                                                when (validatorFactory(readerInfo).isValid(it)) {
                                                    // A validator built for this reader must accept the
                                                    // payload before the named commands and the update
                                                    // and PIN bypass statuses are handed over with
                                                    // Finish.
                                                    true -> reader.onEvent(
                                                        Finish(it.namedCommands, it.updateStatus, it.pinBypassStatus)
                                                    )
                                                    else -> {
                                                        Logger2.ReaderConfigurator.warn("Configuration response payload is not valid")
                                                        reader.onEvent(
                                                            Failed(ConfigError.InvalidConfiguration, strings.translateById(Translations.TranslationScope.Account, ConnectionMessages.GENERIC))
                                                        )
                                                    }
                                                }
                                            else -> {
                                                Logger2.ReaderConfigurator.warn("Unsupported conversation ${it.state}")
                                                reader.onEvent(
                                                    Failed(ConfigError.UnsupportedConversation, strings.translateById(Translations.TranslationScope.Account, ConnectionMessages.GENERIC))
                                                )
                                            }
                                        }
                                    }
                                }

                                in HttpURLConnection.HTTP_INTERNAL_ERROR .. 599 -> {
                                    // Statuses 500 to 599 also call invalidate on the result after
                                    // the failure is reported; other non-200 statuses only report
                                    // the failure.
                                    reader.onEvent(
                                        Failed(ConfigError.BackendError, strings.translateById(Translations.TranslationScope.Account, ConnectionMessages.GENERIC))
                                    )
                                    result.invalidate()
                                }
                                else -> reader.onEvent(
                                    Failed(ConfigError.BackendError, strings.translateById(Translations.TranslationScope.Account, ConnectionMessages.GENERIC))
                                )
                            }
                        }
                    }
                }
                else -> {
                    Logger2.ReaderConfigurator.info("App <- Backend http code: ${result.code}")
                    reader.onEvent(
                        Failed(ConfigError.BackendError, strings.translateById(Translations.TranslationScope.Account, ConnectionMessages.GENERIC))
                    )
                }
            }
        } catch (e: IOException) {
            Logger2.ReaderConfigurator.error("Response processing failed", e)
            reader.onEvent(
                Failed(ConfigError.NetworkError, strings.translateById(Translations.TranslationScope.Account, ConnectionMessages.NETWORK))
            )
        }

        private fun sendToBackend(path: String, service: TerminalConfig, requestId: Long, readerInfo: CardReaderInfo, body: String) {
            // The callback is tied to requestId; the body is logged only after sendForm returns.
            service.client.sendForm(path, body, RequestCallback(requestId, readerInfo))
            Logger2.ReaderConfigurator.info("App -> Backend $body")
        }

        // Results are only handled while the request is still the current one of the session.
        inner class RequestCallback(private val requestId: Long, private val readerInfo: CardReaderInfo) : UploadCallback {
            override fun onFailure(e: IOException) {
                Logger2.ReaderConfigurator.error("Request failed", e)
                // The check runs inside update so it compares against the latest timestamp; the
                // state is returned unchanged.
                sessionStateStore.update { state ->
                    if(requestId == state.timestamp) reader.onEvent(
                        Failed(ConfigError.NetworkError, strings.translateById(Translations.TranslationScope.Account, ConnectionMessages.NETWORK))
                    )
                    state
                }
            }

            override fun onSuccess(result: UploadResult) {
                // A reply whose requestId is no longer the session timestamp is dropped without
                // any event.
                sessionStateStore.update { state ->
                    if(requestId == state.timestamp) processResponse(readerInfo, result)
                    state
                }
            }
        }

        /**
         * UUID and hash form the configuration store key; the currency goes into forwarded reader
         * responses.
         */
        class UserAccount(val userUuid: String, val userInfoHash: String, val currency: CurrencyId)

        /**
         * account is null while no user with a UUID is configured, and timestamp stays 0 until
         * startPayment sets it.
         */
        sealed class SessionState(val account: UserAccount?, val timestamp: Long) {
            class ActiveState(account: UserAccount?, timestamp: Long) : SessionState(account, timestamp)
        }
    }
}

/*
 * Keeps one payment session for each connected reader tag and routes each reader's payment states
 * to handlers that answer the reader or call the backend. On connect, CardReaderSessions builds a
 * ReaderSession with its shared dependencies and attaches it to the event dispatcher. On
 * disconnect it detaches the session. Each session subscribes to the reader's state stream and to
 * user config updates, and holds the latest config for later checks. Reader responses go to the
 * backend through sendReaderResponse, and ReaderSessionResponseHandler turns the backend reply
 * into further reader commands or a final TransactionResult. When the first request fails and
 * recovery was negotiated, the handler asks the backend again for the outcome.
 */
package com.torlatro.sdk.feature.cardreader.payment

import app.sdk.info.AppInfo
import app.sdk.info.BluetoothConfig
import app.cardpayment.AuthorizationRef
import app.cardpayment.CardInputIdRef
import app.cardpayment.CardInputRef
import app.cardpayment.CardReaderInput
import app.cardpayment.CardReaderRef
import app.cardpayment.CardholderPrompt
import app.cardpayment.ErrorCode
import app.cardpayment.Label
import app.cardpayment.PaymentContext
import app.cardpayment.PaymentIdHolder
import app.cardpayment.PaymentTransaction
import app.cardpayment.ReaderSignatureProvider
import app.cardpayment.ReceiptRef
import app.cardpayment.RefundRef
import app.cardpayment.StringConcat
import com.torlatro.sdk.feature.cardreader.payment.PaymentError as TransactionFailureReason
import app.cardpayment.TransactionId
import app.cardpayment.TransactionRequest
import app.cardpayment.TransactionResult
import app.cardpayment.TransactionSnapshot
import app.cardpayment.TransactionAuthorizerProvider
import app.cardpayment.CalendarUtilsKt.getUtcOffsetSeconds
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import connection.ReaderType2
import emv.CardPaymentBuilder
import emv.PaymentRequestBuilder
import emv.PaymentUtils
import app.http2.ApiClient.UploadCallback
import app.http2.ApiClient.UploadResult
import app.http2.HttpResponseParser
import app.logging.Logger2
import app.http.NetworkClientFactory
import app.http.Result2
import app.observable.Observable
import app.observable.Observer
import card.reader.CardReaderInfo
import card.reader.DisplayState
import card.reader.ReaderCallback
import card.reader.ReaderMessage
import card.reader.ReaderState
import card.reader.ReaderStateListener
import card.reader.TlvMessage
import card.reader.Translations
import app.thread.Dispatcher
import java.io.IOException
import java.util.Calendar
import java.util.UUID

/**
 * Owns one [ReaderSession] per registered reader tag and passes the shared dependencies
 * to each session.
 */
class CardReaderSessions(
    private val deviceRegistry: NetworkClientFactory,
    private val clock: AppInfo,
    private val random: BluetoothConfig,
    private val deviceInfo: LocationInfo,
    private val stateStore: Translations,
    private val eventBus: Dispatcher,
    private val userConfigStore: Observable<UserConfig>,
    private val scaHandler: GratuityFlow,
    private val timeSource: TransactionPolicy,
    private val calendarProvider: () -> Calendar,
) :
    ReaderCallback {

    /**
     * Sessions keyed by reader tag, read and written only inside synchronized(this), so connect
     * and disconnect callbacks from different threads see one consistent map.
     */
    private val sessions = mutableMapOf<String, ReaderSession>()

    /**
     * A tag can be registered only once until it is disconnected; a second connect with the same
     * tag throws before any new session is built, leaving the existing one untouched.
     */
    override fun onReaderConnected(tag: String, model: ReaderModel, reader: ReaderStateListener) {
        synchronized(this) {
            if (sessions.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            // responseParser is not passed, so each session creates its own parser through the
            // constructor's default value.
            ReaderSession(
                tag,
                reader,
                deviceRegistry,
                clock,
                random,
                deviceInfo,
                stateStore,
                userConfigStore,
                scaHandler = scaHandler,
                timeSource = timeSource,
                calendarProvider = calendarProvider,
            ).also {
                // The map entry is written before attach, and both happen under the lock.
                sessions[tag] = it
                it.attach(eventBus)
            }
        }
        // Observers are attached under the same lock that puts the session in the map, so a
        // disconnect for this tag always removes a session whose observers are already attached.
    }

    /**
     * Removal happens under the lock but detach runs after it is released. For a tag that was
     * never registered or is already gone, remove returns null and the ?. call skips detach.
     */
    override fun onReaderDisconnected(tag: String) {
        synchronized(this) { sessions.remove(tag) }?.detach()
    }

    /**
     * Drives the payment state machine for a single registered reader.
     *
     * Subscribes to [ReaderStateListener.state] and to user config updates, and dispatches
     * [PaymentStateBase] states (start, authorize, complete, etc.) to the appropriate handlers,
     * which answer with reader events or backend requests.
     */
    class ReaderSession(
        tag: String,
        private val reader: ReaderStateListener,
        private val cardReaderContext: NetworkClientFactory,
        private val appInfo: AppInfo,
        private val bluetoothConfig: BluetoothConfig,
        private val locationInfo: LocationInfo,
        private val translations: Translations,
        private val userConfigStream: Observable<UserConfig>,
        private val responseParser: HttpResponseParser = HttpResponseParser.INSTANCE.create(),
        private val scaHandler: GratuityFlow,
        private val timeSource: TransactionPolicy,
        private val calendarProvider: () -> Calendar,
    ) {
        /**
         * Stays null until the first user config event arrives on the dispatcher.
         * handleSignatureCommand treats null as "authentication required", and sendReaderResponse
         * passes it to the policy check as it stands.
         */
        private var userConfig: UserConfig? = null

        /**
         * The logger is fetched per session using the reader tag, so log lines can be told apart
         * per reader.
         */
        private val logger = TransactionAuthorizerProvider.getAuthorizer(Logger2).get(tag)

        private val stateObserver = object : Observer<ReaderState> {
            override fun onEvent(state: ReaderState) {
                // Used as a statement with no else branch, so any ReaderState that is none of
                // these six PaymentStateBase types is ignored without a reader event.
                when (state) {
                    is PaymentStateBase.PayloadState -> handleContactlessCommand(state)
                    is PaymentStateBase.CardRead -> handleStartCommand(state)
                    is PaymentStateBase.AuthorizeState -> handleAuthorizeCommand(state)
                    is PaymentStateBase.Cancelling -> handleCancelCommand(state)
                    is PaymentStateBase.CompleteState -> handleCompleteCommand(state)
                    is PaymentStateBase.Held -> handleDeclineCommand(state)
                }
            }
        }

        private val userConfigObserver = object : Observer<UserConfig> {
            override fun onEvent(config: UserConfig) {
                // Only the most recent config is kept; each event replaces the previous one.
                userConfig = config
            }
        }

        /**
         * Sets the reader connection type only when the reader is a DisplayState whose
         * secondaryScreen is Usb or Bluetooth. Every other case leaves the builder unchanged. It
         * returns the same builder so it can end a call chain.
         */
        private fun PaymentRequestBuilder.addSwitchInfo(): PaymentRequestBuilder {
            val switchInfo = when ((reader as? DisplayState)?.secondaryScreen) {
                ReaderType2.Usb -> "Usb"
                ReaderType2.Bluetooth -> "Bluetooth"
                else -> null
            }
            if (null != switchInfo) {
                setReaderConnectionType(switchInfo)
            }
            return this
        }

        /**
         * Also passed as a function reference to BackendCallback, so backend-path failures end up
         * as the same CardInputIdRef event.
         */
        private fun fastContactlessFailedCommand(transactionId: UUID, reason: TransactionFailureReason) {
            reader.onEvent(CardInputIdRef(transactionId, reason))
        }

        /**
         * The number of payloads already collected is used as the index of the next message to
         * send. With 2 payloads and 3 messages, messages[2] goes to the reader. With 3 payloads,
         * every message is answered and the method picks a final step: a pending request first,
         * then hold info, and otherwise a bare PaymentIdHolder.
         */
        private fun handleStartCommand(state: PaymentStateBase.CardRead) {
            val commandId = state.payloads.size
            if (commandId < state.messages.size) {
                // The cast throws ClassCastException if the message at that index is not a
                // TlvMessage.
                val command = state.messages[commandId] as TlvMessage
                reader.onEvent(AuthorizationRef(state.transaction.id, command.builder()))
            } else {
                val request = state.request
                val holdInfo = state.holdInfo
                if (request != null) {
                    reader.onEvent(ReceiptRef(state.transaction.id, request))
                } else if (holdInfo != null) {
                    reader.onEvent(CardReaderRef(state.transaction, holdInfo))
                } else {
                    reader.onEvent(PaymentIdHolder(state.transaction.id))
                }
            }
        }

        private fun handleAuthorizeCommand(state: PaymentStateBase.AuthorizeState) {
            // Reversal requests take the signature path, which can still fail early or go to the
            // backend; all others are passed straight to the reader as ReaderUpdated.
            if (state.request.isReversal) {
                handleSignatureCommand(state)
            } else {
                reader.onEvent(PaymentAction.ReaderUpdated(state.transaction.id, state.request))
            }
        }



        /**
         * Every Cancelling state is reported to the reader as a disconnected-reader failure,
         * whatever caused the cancel.
         */
        private fun handleCancelCommand(state: PaymentStateBase.Cancelling) {
            reader.onEvent(
                CardInputRef(
                    state.transaction.id,
                    TransactionFailureReason.ReaderDisconnectedError(translations),
                )
            )
        }

        private fun handleDeclineCommand(state: PaymentStateBase.Held) {
            val transaction = state.transaction
            val holdInfo = state.holdInfo
            val message = translations.translate(
                Translations.TranslationScope.Device,
                holdInfo.messageKey
            )
            val title = translations.translate(
                Translations.TranslationScope.Device,
                holdInfo.titleKey
            )
            // Auto-approved transactions get CanceledByBackendError and others get BackendError;
            // both carry the translated title and message plus the hold code and detail.
            val err = if (transaction.isAutoApproved) {
                TransactionFailureReason.CanceledByBackendError(
                    title,
                    message,
                    holdInfo.code, holdInfo.detail
                )
            } else {
                TransactionFailureReason.BackendError(
                    title,
                    message,
                    holdInfo.code, holdInfo.detail
                )
            }
            // The hold code decides the event. TRANSACTION_TIMEOUT on a manual transaction keeps
            // the transaction as it is. DECLINED_SCA or CONTACTLESS_TOO_MANY_CONSECUTIVE_TX resend
            // it with the ScaChallenge verification method. Anything else, including
            // TRANSACTION_TIMEOUT on a non-manual transaction, ends with CardInputIdRef.
            if (holdInfo.code == "TRANSACTION_TIMEOUT" && transaction.isManual) {
                reader.onEvent(CardReaderInput(transaction, err))
            } else if (holdInfo.code == "DECLINED_SCA" || holdInfo.code == "CONTACTLESS_TOO_MANY_CONSECUTIVE_TX") {
                reader.onEvent(CardReaderInput(transaction.withVerificationMethod(CardholderPrompt.ScaChallenge), err))
            } else {
                reader.onEvent(CardInputIdRef(transaction.id, err))
            }
        }

        private fun handleCompleteCommand(state: PaymentStateBase.CompleteState) {
            // The reader is notified first, then the gratuity flow receives the result state for
            // the same transaction.
            reader.onEvent(RefundRef(state.transaction.id, state.refundInfo))
            scaHandler.onStateChanged(
                GratuityFlow.FlowState.ResultState(state.transaction)
            )
        }

        private fun handleContactlessCommand(state: PaymentStateBase.PayloadState) {
            // Reader payloads are forwarded only while the client factory's state is not
            // Result2.Done. Otherwise no request is made and the reader gets a NetworkError result
            // flagged false. The !! on transactionConfig throws NullPointerException if the state
            // carries no config.
            if (cardReaderContext.currentState() !is Result2.Done) {
                sendReaderResponse(
                    state.cardReader,
                    state.payloads,
                    state.transaction, state.transactionConfig!!
                )
            } else {
                reader.onEvent(
                    TransactionResult(
                        state.transaction.id,
                        TransactionFailureReason.NetworkError(translations),
                        false
                    )
                )
            }
        }

        private fun handleSignatureCommand(state: PaymentStateBase.AuthorizeState) {
            // The checks run in a fixed order: missing user config, then cancellation, then a
            // forced request. Only when none applies does the reader prompt for a signature.
            if (userConfig == null) {
                fastContactlessFailedCommand(state.transaction.id, TransactionFailureReason.AuthRequiredError(translations))
            } else if (state.isCancelled) {
                fastContactlessFailedCommand(
                    state.transaction.id,
                    TransactionFailureReason.ReaderDisconnectedError(translations)
                )
            } else if (state.request.isForced) {
                sendBackendRequest(
                    state.cardReader,
                    state.transaction,
                    state.transactionConfig!!,
                    state.request
                )
            } else {
                val scope = translations.translateById(
                    Translations.TranslationScope.Account,
                    ErrorCode.PAYMENT_ACCOUNT_LABEL
                )
                // A config without user info or public name yields an empty label rather than
                // null.
                val userName = userConfig?.userInfo?.publicName.orEmpty()
                reader.onEvent(
                    PaymentAction.PaymentUpdated(
                        state.transaction.id,
                        scope,
                        Label(userName),
                        state.request, ReaderMessage.PleaseSign
                    )
                )
            }
        }

        /**
         * Builds a card payment payload marked as signature skipped with protocol state
         * READY_TO_ISSUE_COMMAND, identified by the transaction's reference and local id, and
         * posts it to the endpoint for the reader model. The reply is handled by BackendCallback,
         * which receives this session's failure function.
         */
        private fun sendBackendRequest(
            cardReader: CardReaderInfo,
            transaction: PaymentTransaction,
            payloadContext: PaymentContext,
            request: TransactionRequest
        ) {
            val payload = CardPaymentBuilder.FACTORY.create(
                appInfo,
                bluetoothConfig.connectionInfo(),
                locationInfo.location
            )
                .withReference(transaction.reference)
                .withLocalUuid(transaction.id)
                .withSignatureSkipped()
                .withReaderIdentifier(cardReader.model.getTag(cardReader.capabilities))
                .withEmvProtocolState("READY_TO_ISSUE_COMMAND")
                .build()
            logger.info(StringConcat.concat("App -> Backend ", payload))
            payloadContext.source
                .sendForm(
                    ReaderSignatureProvider.endpointFor(cardReader.model),
                    payload,
                    BackendCallback(
                        transaction.id,
                        logger,
                        reader,
                        responseParser,
                        translations,
                        request, this::fastContactlessFailedCommand,
                    )
                )
        }

        /**
         * Packages the reader's response payloads with amount, currency, reference, conversation
         * context and descriptors under protocol state RESPONSE_FROM_READER. It also adds the
         * local UTC offset from calendarProvider and the connection type, then posts it. The reply
         * goes to a ReaderSessionResponseHandler built for this transaction.
         */
        private fun sendReaderResponse(
            cardReader: CardReaderInfo,
            responsePayloads: List<ByteArray>,
            transaction: PaymentTransaction,
            payloadContext: PaymentContext
        ) {
            val builder = PaymentRequestBuilder.BUILDER_FACTORY.create(
                appInfo, bluetoothConfig.connectionInfo(),
                locationInfo.location
            )
                .setAmount(transaction.amount)
                .addTransactionReference(transaction.reference)
                .setCurrency(transaction.currency)
                .setReaderIdentifier(cardReader.model.getTag(cardReader.capabilities))
                .setLocalUuid(transaction.id)
                .setConversationContext(payloadContext.mode)
                .setResponsePayloads(responsePayloads)
                .setDescriptorsResponse(payloadContext.payloads)
                .setProtocolState("RESPONSE_FROM_READER")
                .setTransactionTimeGmtOffset(getUtcOffsetSeconds(calendarProvider()))
                .addSwitchInfo()
            // An installment plan is added only when the transaction has a tip value, using its
            // count and plan.
            val tip = transaction.tip
            if (null != tip) {
                builder.setInstallmentPlan(
                    tip.count,
                    tip.plan
                )
            }
            val status = transaction.status
            if (status is ReaderStatus.Failed) {
                builder.setGratuityAmount(status.timeoutMillis)
            }
            // The policy decision on amount and user config is made once per request. When it
            // holds, the reader is told the transaction id before sending and the request
            // advertises the combined finish feature. The same flag becomes needsRecovery in the
            // handler, enabling the recovery request if this upload fails.
            val recoverable = timeSource
                .isAllowed(payloadContext.amount, userConfig)
            if (recoverable) {
                reader.onEvent(TransactionId(transaction.id))
                builder.setProtocolFeatures(listOf("ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED"))
            }
            val payload = builder.build()
            logger.info(StringConcat.concat("App -> Backend ", payload))
            // The path comes from this package's PaymentUtils, not the emv PaymentUtils imported
            // above.
            payloadContext.source
                .sendForm(
                    com.torlatro.sdk.feature.cardreader.payment.PaymentUtils.getReaderPath(payloadContext.amount, cardReader.model),
                    payload,
                    ReaderSessionResponseHandler(
                        logger,
                        reader,
                        transaction,
                        payloadContext,
                        translations,
                        responseParser,
                        cardReader, scaHandler, recoverable
                    )
                )
        }

        /**
         * Both observers deliver on the given dispatcher. detach removes the same two observer
         * instances, so every attach needs a matching detach to stop events reaching this session.
         */
        fun attach(dispatcher: Dispatcher) {
            reader.state.addObserverWithContext(stateObserver, dispatcher)
            userConfigStream.addObserverWithContext(userConfigObserver, dispatcher)
        }

        fun detach() {
            reader.state.removeObserver(stateObserver)
            userConfigStream.removeObserver(userConfigObserver)
        }

        /**
         * Handles the backend's response to a request carrying the reader's responses.
         *
         * Depending on the EMV protocol state returned by the backend it forwards further reader
         * commands ("ISSUE_READER_COMMAND"), the final commands together with the outcome
         * ("ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED") or a failure ("COMMUNICATION_FINISHED").
         * When the request itself fails and [needsRecovery] is set, the outcome of the transaction
         * is requested again through "cardpayment/approved".
         */
        class ReaderSessionResponseHandler(
            private val logger: Logger2,
            private val reader: ReaderStateListener,
            private val transaction: PaymentTransaction,
            private val payloadContext: PaymentContext,
            private val translations: Translations,
            private val responseParser: HttpResponseParser,
            private val cardReader: CardReaderInfo,
            private val scaHandler: GratuityFlow,
            private val needsRecovery: Boolean,
        ) : UploadCallback {

            /**
             * Any failure reason is replaced by CanceledByReaderError when the transaction is
             * auto-approved; otherwise the reason is returned unchanged. For example, a
             * NetworkError on an auto-approved transaction reaches the reader as
             * CanceledByReaderError.
             */
            private fun TransactionFailureReason.withRecoveryFlag(): TransactionFailureReason =
                if (transaction.isAutoApproved) TransactionFailureReason.CanceledByReaderError(translations) else this

            /**
             * The approved flag is passed through to the TransactionResult as given: true from the
             * recovery path, false from a plain upload failure.
             */
            private fun sendFailedResponse(approved: Boolean) {
                reader.onEvent(
                    TransactionResult(
                        transaction.id,
                        TransactionFailureReason.NetworkError(translations)
                            .withRecoveryFlag(),
                        approved
                    )
                )
            }

            /**
             * Checks run in order: HTTP failure, empty body, parsed status other than 200, missing
             * payload, then the protocol state. Each failure sends one TransactionResult and
             * returns. Only IOException is caught and turned into a NetworkError carrying the
             * approved flag. The AssertionErrors thrown below leave the method.
             */
            private fun processResponse(result: UploadResult, approved: Boolean) {
                try {
                    if (!result.isSuccessful) {
                        logger.info("App <- Backend http code: ${result.code}")
                        // A 401 reports AuthRequiredError without withRecoveryFlag, so even
                        // auto-approved transactions see the authentication error.
                        if (result.code == 401) {
                            reader.onEvent(
                                TransactionResult(
                                    transaction.id,
                                    TransactionFailureReason.AuthRequiredError(translations)
                                )
                            )
                        } else {
                            reader.onEvent(
                                TransactionResult(
                                    transaction.id,
                                    TransactionFailureReason.BackendError(translations, null)
                                        .withRecoveryFlag()
                                )
                            )
                        }
                        return
                    }
                    val body = result.body
                    logger.info("App <- Backend $body")
                    // A null body and an empty body are handled alike and nothing is parsed.
                    if (null == body || body.isEmpty()) {
                        reader.onEvent(
                            TransactionResult(
                                transaction.id,
                                TransactionFailureReason.EmptyResponseError(translations).withRecoveryFlag()
                            )
                        )
                        return
                    }
                    val responseFromBackend = responseParser.parse(body)
                    if (200 != responseFromBackend.status) {
                        reader.onEvent(
                            TransactionResult(
                                transaction.id,
                                TransactionFailureReason.BackendError(translations, null)
                                    .withRecoveryFlag()
                            )
                        )
                        // Only parsed statuses 500 to 599 invalidate the result. A 503 is reported
                        // and invalidated, while a 404 is only reported.
                        if (responseFromBackend.status in 500..599) {
                            result.invalidate()
                        }
                        return
                    }
                    if (!responseFromBackend.hasPayload()) {
                        reader.onEvent(
                            TransactionResult(
                                transaction.id,
                                TransactionFailureReason.EmptyPayloadError(translations).withRecoveryFlag()
                            )
                        )
                        return
                    }
                    val requestStatus = PaymentUtils.readTransactionStatus(responseFromBackend)
                    logger.info("Processing new protocol state: ${requestStatus.protocolState}")
                    // Each handled protocol state returns. Any other state, including null, falls
                    // through to UnsupportedConversationError below.
                    when (requestStatus.protocolState) {
                        "ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED" -> {
                            val commands =
                                PaymentUtils.readSignaturePoints(responseFromBackend)
                            // Both branches send the final reader commands. Approval attaches the
                            // card payment result; any other conversation result attaches the
                            // voucher instead.
                            if (requestStatus.conversationResult == "TRANSACTION_APPROVED") {
                                reader.onEvent(
                                    TransactionSnapshot(
                                        transaction.id,
                                        commands.points,
                                        payloadContext,
                                        PaymentUtils.readCardPaymentResult(responseFromBackend)
                                    )
                                )
                            } else {
                                reader.onEvent(
                                    TransactionSnapshot(
                                        transaction.id, commands.points, payloadContext,
                                        result = PaymentUtils.readVoucher(responseFromBackend)
                                    )
                                )
                            }
                            return
                        }
                        "ISSUE_READER_COMMAND" -> {
                            val responseHolder =
                                PaymentUtils.readUuidHolder(responseFromBackend)
                            // The reply's label becomes the context tag for the next round, and
                            // the "op" label may carry at most one command.
                            val context = payloadContext.withTag(responseHolder.label)
                            if (responseHolder.label == "op" && responseHolder.points.size > 1) {
                                throw AssertionError(
                                    "Online pin context should have only one command"
                                )
                            }
                            reader.onEvent(
                                TransactionSnapshot(
                                    transaction.id,
                                    responseHolder.points,
                                    context
                                )
                            )
                            return
                        }
                        "COMMUNICATION_FINISHED" -> {
                            // This handler accepts only failure outcomes in
                            // COMMUNICATION_FINISHED, and an approval throws. Any other result is
                            // translated into a reader error.
                            if (requestStatus.conversationResult == "TRANSACTION_APPROVED") {
                                throw AssertionError("State TRANSACTION_APPROVED is not supported by this state manager")
                            } else {
                                val voucher =
                                    PaymentUtils.readVoucher(responseFromBackend)
                                val message = translations.translate(
                                    Translations.TranslationScope.Device,
                                    voucher.messageKey
                                )
                                val title = translations.translate(
                                    Translations.TranslationScope.Device,
                                    voucher.titleKey
                                )
                                // Same choice as handleDeclineCommand: auto-approved transactions
                                // get CanceledByBackendError and the rest get BackendError. Here
                                // the code is the conversation result and the detail comes from
                                // the voucher.
                                val err = if (transaction.isAutoApproved) {
                                    TransactionFailureReason.CanceledByBackendError(
                                        title,
                                        message,
                                        requestStatus.conversationResult,
                                        voucher.detail
                                    )
                                } else {
                                    TransactionFailureReason.BackendError(
                                        title,
                                        message,
                                        requestStatus.conversationResult,
                                        voucher.detail
                                    )
                                }
                                reader.onEvent(
                                    TransactionResult(
                                        transaction.id,
                                        err
                                    )
                                )
                            }
                            return
                        }
                    }
                    reader.onEvent(
                        TransactionResult(
                            transaction.id,
                            TransactionFailureReason.UnsupportedConversationError(translations)
                                .withRecoveryFlag()
                        )
                    )
                } catch (ioe: IOException) {
                    logger.error("Response processing failed", ioe)
                    reader.onEvent(
                        TransactionResult(
                            transaction.id,
                            TransactionFailureReason.NetworkError(translations).withRecoveryFlag(),
                            approved
                        )
                    )
                }
            }

            /**
             * The source's baseUrl is used as the session id. Without it, the reader gets a failed
             * result flagged approved. Otherwise the backend is asked for the outcome at
             * cardpayment/approved with the combined finish feature. The gratuity flow is updated
             * before the reader in both callbacks. Only HTTP code 200 is processed as a normal
             * response with approved set to true.
             */
            private fun recoverTransaction() {
                val sessionId = payloadContext.source.baseUrl
                if (sessionId == null) {
                    logger.warn("client-session-id not found")
                    sendFailedResponse(true)
                } else {
                    payloadContext.source.sendRequest(
                        "cardpayment/approved",
                        mapOf(
                            "sessionId" to sessionId,
                            "emvProtocolFeature" to "ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED"
                        ),
                        object : UploadCallback {
                            override fun onFailure(ioe: IOException) {
                                logger.error("Recover Tx request failed", ioe)
                                reportState(sessionId)
                                sendFailedResponse(true)
                            }

                            override fun onSuccess(result: UploadResult) {
                                logger.info("App <- Backend http code: ${result.code}")
                                reportState(sessionId, result)
                                if (result.code == 200) {
                                    processResponse(result, true)
                                } else {
                                    sendFailedResponse(true)
                                }
                            }
                        }
                    )
                }
            }

            /**
             * The prompt is cancellable only when a result was received. A body that fails to
             * parse is treated like no body, leaving the detail null. For example, a failed
             * request gives cancellable false and no detail, and a 200 reply with an approval
             * gives cancellable true with detail TRANSACTION_APPROVED.
             */
            private fun reportState(sessionId: String, uploadResult: UploadResult? = null) {
                val canBeCancelled = null != uploadResult
                val response = try {
                    uploadResult?.body?.let { bodyString -> responseParser.parse(bodyString) }
                } catch (ioe: IOException) {
                    null
                }
                val conversationResult = if (null != response) {
                    PaymentUtils.readTransactionStatus(response).conversationResult
                } else null
                scaHandler.onStateChanged(
                    GratuityFlow.FlowState.PromptWithDetail(
                        message = sessionId,
                        cancellable = canBeCancelled,
                        detail = conversationResult,
                    )
                )
            }

            /**
             * A transport failure triggers the recovery request only when the combined finish
             * feature was negotiated; otherwise the reader gets a NetworkError flagged false.
             */
            override fun onFailure(ioe: IOException) {
                logger.error("Request failed", ioe)
                if (needsRecovery) {
                    recoverTransaction()
                } else {
                    sendFailedResponse(false)
                }
            }

            override fun onSuccess(result: UploadResult) {
                // needsRecovery is passed as the approved flag, so an IOException while parsing
                // this reply is reported with the same value.
                processResponse(result, needsRecovery)
            }
        }
    }
}

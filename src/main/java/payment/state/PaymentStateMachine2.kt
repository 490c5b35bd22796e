/*
 * Drives a card reader session as a reducer. Inputs become Action objects, reduce(state, action)
 * picks the next ReaderState, and mutate, registered as the change callback of stateFlow, performs
 * the side effects of entering that state. Inputs come from three sources: onEvent maps caller
 * events to actions, eventFlow maps transport session states, and reader packets come back as
 * Action.Response, which onResponse hands to the collecting batch state or routes by packet tag.
 * Outgoing frames pass through sendCommand, and follow-up actions raised while a change is handled
 * are posted with runOnDispatcher so they reduce afterwards. The transport and user-config
 * observers are attached on entering AttachedToTransport and removed on entering a Processing
 * state.
 */
package payment.state

import apdu.Packet
import apdu.buildPacket
import apdu.readTerminalInfo
import app.logging.Logger
import app.observable.MutableValue
import app.observable.Observable
import app.observable.Observer
import app.thread.Dispatcher
import bluetooth.BluetoothSocket2
import card.reader.CardEntryMethod
import card.reader.CardReaderInfo
import card.reader.DisplayState
import card.reader.Flags
import card.reader.ReaderState
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import payment.state.ReaderStateMachine.ReaderState as State
import apdu.readCvmResult
import app.payment4.ConnectionController
import app.update.storage.Cipher2
import app.cardreader.state.AmountState as DeviceState
import apdu.readPaymentMethod
import app.cardpayment.CardEntryMode
import app.cardreader.state.PaymentAction
import app.reader.update.ReaderUpdateStatus
import java.util.UUID
import card.error.ReaderError
import com.torlatro.sdk.feature.cardreader.payment.PaymentStateBase
import apdu.toCommand
import card.reader.ReaderEvent
import com.torlatro.sdk.feature.cardreader.payment.SignaturePaymentState
import payment.state.ReaderStateMachine.PaymentState
import apdu.readExpiryDate
import app.cardpayment.PaymentOutcome
import app.reader.update.ReaderUpdateEvent
import card.reader.ReaderSession
import app.connection.ReaderConfigs
import app.connection.ReaderConfigs.createWithDefaults
import app.cardreader.configurator.ConfigurationEvent
import app.cardreader.session.IdleState
import app.cardreader.state.ReaderUpdate
import app.reader.update.UpdateEvent.UpdateCommand
import connection.ReaderType2
import app.cardreader.session.ClosedState
import app.cardpayment.AuthorizationRef
import app.cardpayment.CardInputIdRef
import app.cardpayment.CardInputRef
import app.cardpayment.CardReaderInput
import app.cardpayment.CardReaderRef
import app.cardpayment.GratuityRequest
import app.cardpayment.PaymentIdHolder
import app.cardpayment.ReceiptRef
import app.cardpayment.RefundRef
import app.cardpayment.TransactionErrorResult
import app.cardpayment.TransactionEvent
import app.cardpayment.TransactionId
import app.cardpayment.TransactionOutcome
import app.cardpayment.TransactionResult
import app.cardpayment.TransactionSnapshot
import app.cardpayment.TransactionFailed
import app.cardreader.session.ActiveState
import app.cardreader.session.PendingAction
import app.cardreader.session.FinishedAction
import app.cardreader.session.CompleteState
import app.cardreader.session.ProcessingAction
import app.cardreader.state.PaymentFlow
import app.reader.update.ReaderUpdateAction
import com.torlatro.sdk.feature.cardreader.payment.ThankYouEffect
import com.torlatro.sdk.feature.cardreader.payment.GratuityEffect
import com.torlatro.sdk.feature.cardreader.payment.GratuityResult
import com.torlatro.sdk.feature.cardreader.payment.PaymentEvent
import com.torlatro.sdk.feature.cardreader.payment.PaymentResult
import com.torlatro.sdk.feature.cardreader.payment.PaymentAction as ReaderPaymentAction
import payment.state.ReaderStateMachine
import apdu.FrameWriter
import apdu.PlainContainer
import apdu.encodeText
import app.cardreader.configurator.TerminalConfig
import com.torlatro.sdk.feature.cardreader.payment.PaymentFailure
import app.cardreader.session.KeyMask
import app.cardreader.session.readersCache
import gratuity.AmountTiming
import app.cardpayment.CardRecordGroups
import app.cardpayment.InstallmentOption
import app.cardpayment.Label
import app.cardpayment.PaymentContext
import app.cardpayment.PaymentTransaction
import app.cardpayment.TransactionRequest
import app.cardreader.configurator.ConfigError
import app.device.status.ConfigEntry
import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import card.reader.Message2
import card.reader.TlvMessage
import com.torlatro.sdk.feature.cardreader.payment.GratuityLimit
import com.torlatro.sdk.feature.cardreader.readers.core.update.DescriptorUpdateResult
import emv.HoldInfo
import app.reader.update.ReaderCommand
import update.UpdateError

/**
 * The lifecycle socket's address keys the logger, the default transport and the Connecting state.
 * readerId and readerColor go into CardReaderInfo, and readerId is also submitted with
 * SessionCommand.Connect. userConfigStore and eventSink are observed on dispatcher only between
 * AttachedToTransport and a Processing state. analytics supplies the screen transport types. Under
 * the reset beta it also carries commands, connects, disconnects and encryption. With the
 * defaults, eventSink is a ReaderV2Transport built on the same dispatcher that runOnDispatcher
 * posts to, and the machine starts in State.Initial.
 */
class PaymentStateMachine2 @JvmOverloads constructor(
    private val lifecycle: BluetoothSocket2,
    private val readerId: String,
    private val readerColor: ReaderColor,
    private val userConfigStore: Observable<UserConfig?>,
    private val analytics: ConnectionController,
    private val dispatcher: Dispatcher = Dispatcher.readersCache,
    private val eventSink: SessionController = ReaderV2Transport(lifecycle.address, dispatcher),
    initialState: State = State.Initial
) : ReaderStateMachine, DisplayState {

    /**
     * keepState throws this, and so does reduceTransactionResult, when an action arrives in a
     * state that has no case for it. It extends AssertionError, so it is an Error rather than an
     * Exception, and catch blocks written for Exception do not stop it.
     */
    class UnsupportedActionError(state: ReaderState, action: Action) : AssertionError(
        "Action $action is not supported in state $state"
    )

    /**
     * The packet handlers reached from onResponse throw this when a packet with a known tag
     * arrives in a state they do not list. Like UnsupportedActionError it is an Error, so a
     * generic Exception handler does not catch it.
     */
    class UnexpectedCommandError(state: ReaderState, command: Packet) : AssertionError(
        "Command $command is not expected in state $state"
    )

    /**
     * Holds the latest value pushed through configFlow and stays null until the first event
     * arrives. hasBetaResetFeature reads it. isResetEnabled keeps whatever that read returned on
     * its first use, so a config that arrives later does not change how commands are routed.
     */
    private var userConfig: UserConfig? = null
    /**
     * Logger scoped to the reader's address. processAction logs each reduce result through it,
     * including results where the state is unchanged, and onRunCommand logs the commands it drops.
     */
    private val logger = Logger.datecsV2().get(lifecycle.address)
    /**
     * Supplies the number stamped on each outgoing frame. mutate, onMessage and several reducers
     * call clock.next() when they build a packet. applyStatusUpdate, onInitTransaction,
     * reduceSignatureAction and reduceCompleteAction take their number at reduce time, before
     * mutate sends the packet they stored.
     */
    private val clock = SequenceGenerator()
    /**
     * mutate is registered as the change callback, and state is the read-only view of the
     * same value.
     */
    private val stateFlow: MutableValue<ReaderState> = MutableValue.create(initialState, ::mutate)
    /**
     * getState hands out this read-only view. Callers can observe transitions, but in this class
     * only processAction changes the value, through stateFlow.update.
     */
    private val state: Observable<ReaderState> = stateFlow

    // Maps transport session events onto state machine actions
    private val eventFlow: Observer<SessionController.SessionState> =
        object : Observer<SessionController.SessionState> {
            // Runs with dispatcher as its context, because mutate registers this observer through
            // addObserverWithContext on entering AttachedToTransport. Each mapped variant is
            // reduced at once through processAction. SessionState variants not listed here are
            // ignored.
            override fun onEvent(value: SessionController.SessionState) {
                when (value) {
                    is SessionController.SessionState.ConnectedToRx -> {
                        processAction(Action.Connected)
                    }
                    is SessionController.SessionState.AwaitingForPower -> {
                        // applySleep keeps this payload in Sleeping when the state is Connecting,
                        // and onWakeUp later passes it on as WakingUp's data. From any other state
                        // the payload is lost, because the reader becomes FallingInSleep.
                        processAction(Action.AwaitingRx(value.wakeUpPayload))
                    }
                    is SessionController.SessionState.Disconnected -> {
                        processAction(Action.DisconnectTransport)
                    }
                    is SessionController.SessionState.Received -> {
                        // firstMessage is taken as the request and secondMessage as the reply. The
                        // batch handlers in onResponse compare their types to tell a direct answer
                        // from an unsolicited packet.
                        processAction(Action.Response(value.firstMessage, value.secondMessage))
                    }
                    is SessionController.SessionState.Timeout -> {
                        // Timeout and NotSent go to applyFailure and applyError, which produce the
                        // same outcomes. Batch states end through batchLost or a fast contactless
                        // command failure. Processing and error states stay as they are, and every
                        // other state disconnects.
                        processAction(Action.CommandTimeout)
                    }
                    is SessionController.SessionState.NotSent -> {
                        processAction(Action.CommandNotSent)
                    }
                    else -> {}
                }
            }
        }

    /**
     * Stores each pushed UserConfig, null included. It is registered on dispatcher in mutate next
     * to eventFlow and removed with it when a Processing state is entered.
     */
    private val configFlow: Observer<UserConfig?> = object : Observer<UserConfig?> {
        override fun onEvent(value: UserConfig?) {
            userConfig = value
        }
    }

    private val hasBetaResetFeature: Boolean by lazy {
        userConfig?.userInfo?.betaFeatures?.contains(
            "payments-sdk-android-cardreader-usb-transport-2"
        ) ?: false
    }

    /**
     * Handles tag 2050 packets. Outside PairingStarted the packet is ignored, and a nonzero status
     * fails pairing. On success the body is copied into a new array of command.size bytes, which
     * becomes ConfirmShared's data. ConfirmShared is the state in which onRunCommand lets a
     * CipherData request through.
     */
    private fun onDataReceived(state: ReaderState, command: Packet): ReaderState {
        if (state !is State.PairingStarted) {
            return state
        }
        if (command.status != 0) {
            return State.PairingFailed
        }
        val bytes = ByteArray(command.size)
        command.body.forEachIndexed { index, byte ->
            bytes[index] = byte
        }
        return State.ConfirmShared(bytes)
    }

    /**
     * Handles RequestGratuity. Nothing changes unless the state is a PaymentState of the same
     * transaction. The offer type is checked before the state type, so even a declined state of
     * that transaction becomes GratuityTypeNotSupported when the offer is not one of the three
     * supported kinds. The packet for WaitingForGratuity is built here and takes a clock number at
     * reduce time; mutate sends it with force false on entering that state.
     */
    private fun applyStatusUpdate(state: ReaderState, action: Action.RequestGratuity): ReaderState {
        var newState = state
        if (state is PaymentState) {
            if (state.transaction.id == action.transaction.id) {
                if (action.gratuityOffer !is AmountTiming.TotalAmountGratuity &&
                    action.gratuityOffer !is AmountTiming.CustomTipSelection &&
                    action.gratuityOffer !is AmountTiming.PercentageGratuity
                ) {
                    return State.GratuityTypeNotSupported(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        action.gratuityOffer,
                        action.percent,
                        action.tipEnabled
                    )
                }
                // Percentage gratuity needs a minimum reader firmware version
                if (action.gratuityOffer is AmountTiming.PercentageGratuity && state.card.software.softwareVersionCode < 16779356L) {
                    // Example: with a PercentageGratuity offer, a card reporting
                    // softwareVersionCode 16779355 ends here as not supported. A card reporting
                    // 16779356 passes this check and continues to the state checks below.
                    return State.GratuityTypeNotSupported(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        action.gratuityOffer,
                        action.percent,
                        action.tipEnabled
                    )
                }
                // TransactionStarted and GratuityErrorMessageShown are the two states that open
                // the gratuity prompt. The action's transaction, which has the same id, replaces
                // the state's transaction.
                if (state is State.TransactionStarted) {
                    newState = State.WaitingForGratuity(
                        state.card,
                        state.session,
                        state.result,
                        action.transaction,
                        action.gratuityOffer,
                        action.percent,
                        action.tipEnabled,
                        buildPacket(action.option, clock.next())
                    )
                } else if (state is State.GratuityErrorMessageShown) {
                    newState = State.WaitingForGratuity(
                        state.card,
                        state.session,
                        state.result,
                        action.transaction,
                        action.gratuityOffer,
                        action.percent,
                        action.tipEnabled,
                        buildPacket(action.option, clock.next())
                    )
                } else if (!(state is State.TransactionDeclined ||
                        state is State.TransactionApproved ||
                        state is State.TransactionCompleted)
                ) {
                    // Declined, approved and completed states keep their state without complaint.
                    // Any other matching PaymentState goes through keepState, which throws outside
                    // the connection states.
                    newState = keepState(state, action)
                }
            }
        }
        return newState
    }

    /**
     * Handles WaitForInstallment. Only InstallmentSelected of the same transaction moves on, to a
     * message state built with two nulls plus the action's installments and selected id. mutate
     * sends that state's message to the reader once. onMessageShown then opens
     * WaitingForInstallment when the state's reason is null. Everything else, a mismatched id
     * included, goes through keepState and throws outside the connection states.
     */
    private fun applyTransactionOutcome(state: ReaderState, action: Action.WaitForInstallment): ReaderState {
        if (state is State.InstallmentSelected && state.transaction.id == action.transactionId) {
            return State.ShowingWaitingForInstallmentMessage(
                state.card,
                state.session,
                state.result,
                state.transaction,
                action.installments,
                null,
                null,
                action.selectedId
            )
        }
        return keepState(state, action)
    }

    /**
     * Handles tag 33182. A nonzero status leaves the state as it is, whereas the 257, 258 and 1153
     * handlers disconnect. TransactionInitialized, and TransactionMessageFromReader showing
     * another prompt, switch to OnDeviceCVMRequired. A state already showing that prompt is
     * returned as the same instance, and other states are unchanged.
     */
    private fun onCvmRequired(state: ReaderState, command: Packet): ReaderState {
        if (command.status != 0) {
            return state
        }
        var newState = state
        if (state is State.TransactionInitialized) {
            newState = State.TransactionMessageFromReader(
                state.card,
                state.session,
                state.result,
                state.transaction,
                PaymentAction.CardPrompt.OnDeviceCVMRequired,
                state.transactionConfig,
                state.context
            )
        } else if (state is State.TransactionMessageFromReader) {
            val required = PaymentAction.CardPrompt.OnDeviceCVMRequired
            if (state.cardPrompt != required) {
                newState = State.TransactionMessageFromReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    required,
                    state.transactionConfig,
                    state.context
                )
            }
        }
        return newState
    }

    /**
     * Handles RequestValidation. A reader-cancelled transaction of the same id starts validation:
     * the authorizer fills the config slot, the action's data becomes the responses, and
     * needsSignature starts false. reduceProcessAction sets that flag to true if the link drops
     * while validating. Any other state goes through keepState.
     */
    private fun applyCardAction(state: ReaderState, action: Action.RequestValidation): ReaderState {
        if (state is State.TransactionCanceledByReader && state.transaction.id == action.transactionId) {
            return State.TransactionValidating(
                state.card,
                state.session,
                state.result,
                state.transaction,
                action.authorizer,
                action.data,
                false
            )
        }
        return keepState(state, action)
    }

    /**
     * Finish moves AwaitingFinish to Finishing with its outcome. Every other state is returned
     * unchanged without keepState, so a stray Finish never throws.
     */
    private fun applyFinish(state: ReaderState, action: Action.Finish): ReaderState {
        return if (state is State.AwaitingFinish) State.Finishing(state.outcome) else state
    }

    /**
     * Handles tag 257. toCommand(KeyMask) goes out in two states: Unknown, through onRunCommand
     * for an IdleState request, and FetchingBatteryStats, when mutate enters it. This handler
     * covers both states. A nonzero status disconnects, and other states with a complete reply are
     * returned unchanged.
     */
    private fun onReaderConnected(state: ReaderState, command: Packet): ReaderState {
        if (command.status != 0) {
            return State.Disconnecting
        }
        val terminalInfo = readTerminalInfo(command)
        // Host, provider and store must all be present. A reply missing any of them disconnects
        // the reader even in a state that would otherwise ignore it.
        if (terminalInfo.host != null && terminalInfo.provider != null && terminalInfo.store != null) {
            var newState = state
            if (state is State.Unknown) {
                // The third flag is fixed to true and the fifth to false. The other three come
                // from the provider's getters.
                val flags = Flags(
                    terminalInfo.provider.getActive(),
                    terminalInfo.provider.getEncrypted(),
                    true,
                    terminalInfo.provider.getVerified(),
                    false
                )
                val info = CardReaderInfo(
                    ReaderModel.DatecsV2,
                    readerId,
                    readerColor,
                    terminalInfo.host,
                    flags,
                    terminalInfo.store,
                    terminalInfo.port
                )
                // A freshly authorized reader becomes NotConfigured, which is the only state
                // reduceWithPin accepts StartConfiguration in.
                newState = State.NotConfigured(info)
            } else if (state is State.FetchingBatteryStats) {
                // After a completed payment (StopTransactionAction), the battery step rebuilds the
                // session with the reported key and then asks for card presence; mutate sends a
                // 258 frame on entering FetchingCardPresenceStats.
                newState = State.FetchingCardPresenceStats(
                    state.card,
                    state.result,
                    ReaderConfigs.create(state.session, state.session.entryMethod, state.session.subtype, terminalInfo.key)
                )
            }
            return newState
        }
        return State.Disconnecting
    }

    /**
     * Routes every reader packet. The batch states checked above the validity test take the packet
     * first, so a packet arriving during a batch is not rejected as invalid here. The order of
     * these checks also decides which handler wins for a state that is more than one of these
     * types. Other packets must be valid and are dispatched by tag, and an unknown tag is logged
     * while the state is kept. Example: a valid tag 2050 packet with status 0 in PairingStarted
     * becomes ConfirmShared through onDataReceived.
     */
    private fun onResponse(state: ReaderState, action: Action.Response): ReaderState {
        // States that consume every response themselves
        if (state is State.ConfigurationBatch) {
            // A configuration batch keeps only the replies that answer its pending request and
            // ignores every other packet.
            return appendResponse(state, action.request, action.response)
        }
        if (state is State.FetchUpdateDescriptorsBatch) {
            return mergeDataIntoState(state, action.request, action.response)
        }
        if (state is DeviceState) {
            return mergeCommandData(state, action.request, action.response)
        }
        if (state is State.TransactionAuthBatch) {
            // In TransactionAuthBatch every packet, reply or not, is held and moves the batch to
            // Standby; in Standby further packets keep being held.
            return createUpdatedState(state, action.request, action.response)
        }
        if (state is State.TransactionAuthBatchStandby) {
            return createRetryState(state, action.request, action.response)
        }
        if (state is State.TransactionAuthBatchWaiting) {
            // the command sent answered: back to the batch with its reply; another frame (the reader's final answer) is held back
            return if (action.request?.type == action.response.type) State.TransactionAuthBatch(state.card, state.session, state.result,
                state.transaction, state.transactionConfig, state.descriptors, state.responses + action.response.bytes, state.commands, state.approval, state.onHold)
            else State.TransactionAuthBatchWaiting(state.card, state.session, state.result, state.transaction, state.transactionConfig,
                state.descriptors, state.responses, state.commands + action.response, state.onHold, state.pendingCommand, state.approval)
        }
        if (state is State.TransactionAuthBatchCollecting) {
            return mergeAuthBatchData(state, action.request, action.response)
        }
        if (state is State.UpdateBatching) {
            return applyStatusUpdate(state, action.request, action.response)
        }
        // Outside the batch states, an invalid packet moves any state to Invalid before its tag is
        // looked at.
        if (!action.response.isValid) {
            logger.error("Not valid command received: ${action.response}")
            return State.Invalid
        }
        var newState = state
        // Each tag has a single handler, except that three card-presence tags share
        // reduceCardPresence with different entry methods and two tags share setEnabled with
        // opposite flags.
        when (action.response.tag) {
            257 -> newState = onReaderConnected(state, action.response)
            258 -> newState = reduceInsertedCommand(state, action.response)
            1025 -> newState = handleResponseState(state, action.response)
            1027 -> newState = applyTransactionStep(state, action.response)
            1029 -> newState = reduceStatusCommand(state, action.response)
            1153 -> newState = handleCompletionState(state, action.response)
            1154 -> newState = applyCardReadResult(state, action.response)
            1155 -> newState = handleAuthorizationState(state, action.response)
            1178 -> newState = applyTransactionResult(state, action.response)
            1180 -> newState = handleQuery(state, action.response)
            1183 -> newState = handleStatusByte(state, action.response)
            1281 -> newState = onMessageShown(state, action.response)
            2049 -> newState = applyResponseData(state, action.response)
            2050 -> newState = onDataReceived(state, action.response)
            2051 -> newState = readResponseBytes(state, action.response)
            2052 -> newState = onPairingConfirmResponse(state, action.response)
            2053 -> newState = updateStatusState(state, action.response)
            32932 -> newState = applyStatus(state, action.response)
            // Inserted, swiped and contactless reads use the same reducer, which only records the
            // entry method on the session.
            33171 -> newState = reduceCardPresence(state, CardEntryMethod.CardInserted)
            33172 -> newState = reduceNotPresentedCommand(state, action.response)
            33173 -> newState = reduceCardPresence(state, CardEntryMethod.CardSwiped)
            33174 -> newState = reduceCardPresence(state, CardEntryMethod.CtlsCardRead)
            33182 -> newState = onCvmRequired(state, action.response)
            33185 -> newState = applyCardPresented(state, action.response)
            33186 -> newState = applyCardInsertion(state, action.response)
            // 33431 enables and 33432 disables the session variant. Only Ready and
            // WaitingForAmount take the change, and every other state ignores it.
            33431 -> newState = setEnabled(state, true)
            33432 -> newState = setEnabled(state, false)
            else -> logger.warning("Unknown command received: ${action.response}")
        }
        return newState
    }

    /**
     * A confirm response outside NonceShared is ignored; accepted, the reader shows the check value.
     */
    private fun onPairingConfirmResponse(state: ReaderState, command: Packet): ReaderState {
        if (state !is State.NonceShared) {
            return state
        }
        if (command.status != 0) {
            return State.PairingFailed
        }
        // DisplayingCheckValue then waits for a tag 32932 packet, which applyStatus maps by its
        // status to confirmed, rejected, timed out or failed.
        return State.DisplayingCheckValue
    }

    /**
     * Handles SelectInstallment. WaitingForInstallment of the same transaction records the chosen
     * option as InstallmentSelected. Everything else, a mismatched id included, goes through
     * keepState and throws outside the connection states. applyTransactionOutcome later turns
     * InstallmentSelected into the waiting message.
     */
    private fun applyInstallmentChoice(state: ReaderState, action: Action.SelectInstallment): ReaderState {
        if (state is State.WaitingForInstallment && state.transaction.id == action.transactionId) {
            return State.InstallmentSelected(
                state.card,
                state.session,
                state.result,
                state.transaction,
                action.installment
            )
        }
        return keepState(state, action)
    }

    /**
     * When isResetEnabled is false, the command goes straight to eventSink and its outcome comes
     * back through eventFlow. When it is true, analytics.send gets the same submit lambda plus
     * callbacks that dispatch the response, not-sent and timeout actions directly. In the response
     * callback the original command is paired with the response.
     */
    private fun sendCommand(command: Packet, force: Boolean = true) {
        // force defaults to true. In this class only WaitingForGratuity's prompt is sent with
        // false.
        val send: () -> Unit = {
            eventSink.submit(SessionController.SessionCommand.Send(command, force))
        }
        if (!isResetEnabled) {
            send.invoke()
            return
        }
        // The callbacks post their actions instead of reducing them inline, so a reply reported
        // while mutate is still running is handled after the current change. Without the beta,
        // results come back instead through eventFlow, which reduces them directly on dispatcher.
        analytics.sendCommand(
            command,
            force,
            send,
            { response: Packet -> runOnDispatcher(Action.Response(command, response)) },
            { runOnDispatcher(Action.CommandNotSent) },
            { runOnDispatcher(Action.CommandTimeout) }
        )
    }

    // Acknowledgement of a message shown on the reader display
    private fun onMessageShown(state: ReaderState, command: Packet): ReaderState {
        // Handles tag 1281 packets, which is the tag of the text frames mutate sends for the
        // Showing and Switching states. A nonzero status makes the state Invalid. The exception is
        // ShowingUpdatePrompt, which becomes UpdatePromptFailed with the status when
        // reportsStatusErrors is true.
        if (command.status != 0) {
            if (state is State.ShowingUpdatePrompt && reportsStatusErrors()) {
                return State.UpdatePromptFailed(command.status)
            }
            return State.Invalid
        }
        // On success, each listed Showing or Switching state advances to its Shown or target state
        // and carries its fields across. A state not listed is returned unchanged, so a late
        // acknowledgement changes nothing.
        return when (state) {
            // The reader shows that its configuration starts: the configurator fetches it (as V1 does).
            is State.ConfigurationStarting -> State.ConfigurationStarted(state.card, state.request)
            is State.ConfigurationFailing -> State.ConfigurationFailed(state.card, state.error)
            is State.SwitchingToReady -> State.Ready(state.card, state.session, state.result)
            is State.SwitchingToUpdating -> State.UpdateStarted(state.card, state.session, state.result)
            is State.SwitchingToWaitingForAmount -> State.WaitingForAmount(state.card, state.session, state.result)
            is State.ShowingUpdatePrompt -> State.UpdatePromptShown(state.card, state.update)
            is State.ShowingPairingCode -> State.PairingCodeShown(state.card, state.code)
            is State.ShowingWelcome -> State.WelcomeShown(state.card, state.session, state.result)
            is State.ShowingIdle -> State.IdleShown(state.card, state.session, state.result)
            is State.ShowingAmount -> State.AmountShown(
                state.card,
                state.session,
                state.result,
                state.transaction,
                state.amount
            )
            is State.ShowingInsertCard -> State.InsertCardShown(
                state.card,
                state.session,
                state.result,
                state.transaction,
                state.transactionConfig,
                state.entryModes
            )
            is State.ShowingTapCard -> State.TapCardShown(
                state.card,
                state.session,
                state.result,
                state.transaction,
                state.transactionConfig,
                state.entryModes
            )
            is State.ShowingBattery -> State.BatteryShown(state.card, state.session, state.result)
            is State.ShowingPaymentCanceledMessage -> State.PaymentCanceledMessageShown(
                state.card, state.session, state.result, state.transaction, state.transactionConfig, state.cardDetails
            )
            is State.ShowingGratuityErrorMessage -> if (state.cause != null) {
                // A non-null cause ends the payment as declined with that cause and no config.
                // With no cause the error message counts as shown, and RequestGratuity may then
                // reopen the prompt from GratuityErrorMessageShown.
                State.TransactionDeclined(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    null,
                    state.cause
                )
            } else {
                State.GratuityErrorMessageShown(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.gratuity,
                    state.message
                )
            }
            is State.ShowingWaitingForInstallmentMessage -> if (state.reason == null) {
                // With no reason, the installment prompt opens with the stored installments. With
                // a reason, the payment is declined and the reason becomes its cause.
                State.WaitingForInstallment(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.installments
                )
            } else {
                State.TransactionDeclined(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    null,
                    state.reason
                )
            }
            is State.ShowingSwipeCard -> State.SwipeCardShown(
                state.card,
                state.session,
                state.result,
                state.transaction,
                state.transactionConfig,
                state.entryModes
            )
            else -> state
        }
    }

    /**
     * Finished is accepted only in Finishing. Anywhere else it goes through keepState and throws
     * outside the connection states.
     */
    private fun applyFinished(state: ReaderState, action: Action.Finished): ReaderState {
        return if (state is State.Finishing) State.Finished(action.value) else keepState(state, action)
    }


    /**
     * Handles tag 2053, the last pairing reply. In CheckValueConfirmed a zero status finishes
     * pairing and any other status fails it; other states ignore the packet. PairingFinished then
     * waits for SetEncryption, which handleReaderEvent answers by submitting the cipher and moving
     * to Unknown.
     */
    private fun updateStatusState(state: ReaderState, command: Packet): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.CheckValueConfirmed -> if (command.status == 0) ReaderStateMachine.ReaderState.PairingFinished
                else ReaderStateMachine.ReaderState.PairingFailed
                else -> state
            }

    /**
     * Handles SetGratuityValue in TransactionStarted, GratuityProvided and
     * GratuityTypeNotSupported. With a matching id, the action's transaction replaces the state's
     * in HasGratuityValue. A mismatched id or any other state goes through keepState.
     */
    private fun handleSessionAction(state: ReaderState, action: Action.SetGratuityValue): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.TransactionStarted -> if (state.transaction.id == action.transaction.id) {
                    ReaderStateMachine.ReaderState.HasGratuityValue(
                            card = state.card,
                            session = state.session,
                            result = state.result,
                            transaction = action.transaction)
                } else keepState(state, action)
                is ReaderStateMachine.ReaderState.GratuityProvided -> if (state.transaction.id == action.transaction.id) {
                    ReaderStateMachine.ReaderState.HasGratuityValue(
                            card = state.card,
                            session = state.session,
                            result = state.result,
                            transaction = action.transaction)
                } else keepState(state, action)
                is ReaderStateMachine.ReaderState.GratuityTypeNotSupported -> if (state.transaction.id == action.transaction.id) {
                    ReaderStateMachine.ReaderState.HasGratuityValue(
                            card = state.card,
                            session = state.session,
                            result = state.result,
                            transaction = action.transaction)
                } else keepState(state, action)
                else -> keepState(state, action)
            }

    /**
     * Handles tag 1153. A nonzero status disconnects. From the five states listed first, the
     * payment becomes TransactionConfirmedByReader: the card kind comes from readCvmResult, the
     * expiry from readExpiryDate, and this packet's bytes are the first response. onRequestAuth
     * requires that state. TransactionCanceling only records the card kind and keeps canceling,
     * and any other state throws UnexpectedCommandError.
     */
    private fun handleCompletionState(state: ReaderState, command: Packet): ReaderState =
            if (command.status != 0) {
                ReaderStateMachine.ReaderState.Disconnecting
            } else {
                when (state) {
                    is ReaderStateMachine.ReaderState.TransactionInitialized ->
                        ReaderStateMachine.ReaderState.TransactionConfirmedByReader(
                                card = state.card,
                                session = state.session,
                                result = state.result,
                                transaction = state.transaction.withCardKind(readCvmResult(command)),
                                transactionConfig = state.transactionConfig,
                                expiryDate = readExpiryDate(command),
                                responses = listOf(command.bytes),
                                context = state.context)
                    // the transaction the payment went on with (ContinueTransaction): read as the initialized one
                    is ReaderStateMachine.ReaderState.TransactionUpdated ->
                        ReaderStateMachine.ReaderState.TransactionConfirmedByReader(state.card, state.session, state.result,
                                state.transaction.withCardKind(readCvmResult(command)), state.transactionConfig, readExpiryDate(command),
                                listOf(command.bytes), state.context)
                    is ReaderStateMachine.ReaderState.TransactionMessageFromReader ->
                        ReaderStateMachine.ReaderState.TransactionConfirmedByReader(
                                card = state.card,
                                session = state.session,
                                result = state.result,
                                transaction = state.transaction.withCardKind(readCvmResult(command)),
                                transactionConfig = state.transactionConfig,
                                expiryDate = readExpiryDate(command),
                                responses = listOf(command.bytes),
                                context = state.context)
                    is ReaderStateMachine.ReaderState.PinEntrance ->
                        ReaderStateMachine.ReaderState.TransactionConfirmedByReader(
                                card = state.card,
                                session = state.session,
                                result = state.result,
                                transaction = state.transaction.withCardKind(readCvmResult(command)),
                                transactionConfig = state.transactionConfig,
                                expiryDate = readExpiryDate(command),
                                responses = listOf(command.bytes),
                                context = state.context)
                    is ReaderStateMachine.ReaderState.PinEntranceCanceledByReader ->
                        ReaderStateMachine.ReaderState.TransactionConfirmedByReader(
                                card = state.card,
                                session = state.session,
                                result = state.result,
                                transaction = state.transaction.withCardKind(readCvmResult(command)),
                                transactionConfig = state.transactionConfig,
                                expiryDate = readExpiryDate(command),
                                responses = listOf(command.bytes),
                                context = state.context)
                    is ReaderStateMachine.ReaderState.TransactionCanceling ->
                        ReaderStateMachine.ReaderState.TransactionCanceling(
                                state.card, state.session, state.result,
                                state.transaction.withCardKind(readCvmResult(command)),
                                state.cause, state.shouldRetry, state.response, state.transactionConfig)
                    else -> throw UnexpectedCommandError(state, command)
                }
            }

    /**
     * Handles tag 1155 without looking at the status. After online PIN entry the payment needs
     * authorization, with this packet as its first response; the reader-cancelled variant also
     * sets cardRemoved. Validation states ignore the packet, and any other state throws
     * UnexpectedCommandError.
     */
    private fun handleAuthorizationState(state: ReaderState, command: Packet): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.OnlinePinEntrance -> ReaderStateMachine.ReaderState.TransactionAuthRequired(
                        card = state.card,
                        session = state.session,
                        result = state.result,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        responses = listOf(command.bytes))
                is ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByReader -> ReaderStateMachine.ReaderState.TransactionAuthRequired(
                        card = state.card,
                        session = state.session,
                        result = state.result,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        responses = listOf(command.bytes),
                        cardRemoved = true)
                is ReaderStateMachine.ReaderState.TransactionValidating,
                is ReaderStateMachine.ReaderState.TransactionValidated -> state
                else -> throw UnexpectedCommandError(state, command)
            }

    /**
     * Handles SetFinalAmount from HasGratuityValue or InstallmentSelected of the same transaction
     * and stores the action's transaction. HasFinalAmount is then left through SetHasDescriptors,
     * ConfirmFinalAmount or DescriptorFetcherFailed. A mismatched id or any other state goes
     * through keepState.
     */
    private fun handleTransactionUpdate(state: ReaderState, action: Action.SetFinalAmount): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.HasGratuityValue -> if (state.transaction.id == action.transaction.id) {
                    ReaderStateMachine.ReaderState.HasFinalAmount(
                            card = state.card,
                            session = state.session,
                            result = state.result,
                            transaction = action.transaction)
                } else keepState(state, action)
                is ReaderStateMachine.ReaderState.InstallmentSelected -> if (state.transaction.id == action.transaction.id) {
                    ReaderStateMachine.ReaderState.HasFinalAmount(
                            card = state.card,
                            session = state.session,
                            result = state.result,
                            transaction = action.transaction)
                } else keepState(state, action)
                else -> keepState(state, action)
            }

    /**
     * SetKeyIsInvalid marks an Unauthorized reader Invalid. In any other state it goes through
     * keepState, which throws outside the connection states.
     */
    private fun handleDeviceAction(state: ReaderState, action: Action.SetKeyIsInvalid): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.Unauthorized -> ReaderStateMachine.ReaderState.Invalid
                else -> keepState(state, action)
            }

    /**
     * Handles tag 1025, which is accepted only in TransactionInitializingAlt, the state whose
     * entry sends the stored init command. A nonzero status fails initialization. A recorded
     * reason cancels without retry, and mutate then sends a 1027 frame. Otherwise the transaction
     * becomes initialized. Any other state throws UnexpectedCommandError.
     */
    private fun handleResponseState(state: ReaderState, command: Packet): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.TransactionInitializingAlt ->
                    if (command.status != 0) {
                        ReaderStateMachine.ReaderState.TransactionInitializationFailed(
                                card = state.card,
                                session = state.session,
                                result = state.result,
                                transaction = state.transaction)
                    } else if (state.reason != null) {
                        ReaderStateMachine.ReaderState.TransactionCanceling(
                                state.card,
                                state.session,
                                state.result,
                                state.transaction,
                                state.reason,
                                shouldRetry = false)
                    } else {
                        ReaderStateMachine.ReaderState.TransactionInitialized(
                                card = state.card,
                                session = state.session,
                                result = state.result,
                                transaction = state.transaction,
                                transactionConfig = state.transactionConfig,
                                context = state.context)
                    }
                else -> throw UnexpectedCommandError(state, command)
            }

    /**
     * Handles tag 1183. A zero status with a one-byte body stores that byte as pinStatusByte in
     * the four PIN entry states, and anything else disconnects. Example: body [0x03] in
     * PinEntrance gives PinEntrance with pinStatusByte 3 and its other fields unchanged. Other
     * states throw UnexpectedCommandError.
     */
    private fun handleStatusByte(state: ReaderState, command: Packet): ReaderState =
            if (command.status == 0 && command.size == 1) {
                val status = command[0]
                when (state) {
                    is ReaderStateMachine.ReaderState.PinEntrance ->
                        ReaderStateMachine.ReaderState.PinEntrance(
                                card = state.card,
                                session = state.session,
                                result = state.result,
                                transaction = state.transaction,
                                pinStatusByte = status,
                                transactionConfig = state.transactionConfig,
                                context = state.context)

                    is ReaderStateMachine.ReaderState.PinEntranceCanceledByApp ->
                        ReaderStateMachine.ReaderState.PinEntranceCanceledByApp(
                                card = state.card,
                                session = state.session,
                                result = state.result,
                                transaction = state.transaction,
                                pinStatusByte = status,
                                transactionConfig = state.transactionConfig,
                                context = state.context)

                    is ReaderStateMachine.ReaderState.OnlinePinEntrance ->
                        ReaderStateMachine.ReaderState.OnlinePinEntrance(
                                card = state.card,
                                session = state.session,
                                result = state.result,
                                transaction = state.transaction,
                                pinStatusByte = status,
                                transactionConfig = state.transactionConfig)

                    is ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByApp ->
                        ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByApp(
                                card = state.card,
                                session = state.session,
                                result = state.result,
                                transaction = state.transaction,
                                pinStatusByte = status,
                                transactionConfig = state.transactionConfig)

                    else -> throw UnexpectedCommandError(state, command)
                }
            } else {
                ReaderStateMachine.ReaderState.Disconnecting
            }

    /**
     * Returning a failed configuration to NotConfigured lets StartConfiguration begin a new
     * attempt, since reduceWithPin accepts it only there. Other states go through keepState.
     */
    private fun handleConnectAction(state: ReaderState, action: Action.SetNotConfiguredState): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.ConfigurationFailed -> {
                    ReaderStateMachine.ReaderState.NotConfigured(
                            card = state.card)
                }
                else -> keepState(state, action)
            }

    /**
     * SetUpdatingAction from Configured shows the version text. mutate sends it in a 1281 frame
     * once, and onMessageShown turns the acknowledgement into UpdateStarted. Other states go
     * through keepState.
     */
    private fun handleDisplayAction(state: ReaderState, action: Action.SetUpdatingAction): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.Configured -> ReaderStateMachine.ReaderState.SwitchingToUpdating(
                        card = state.card,
                        session = state.session,
                        result = state.result,
                        message = action.version)
                else -> keepState(state, action)
            }

    /**
     * Handles tag 2051 in ConfirmShared. A nonzero status fails pairing; otherwise the body
     * becomes the nonce of NonceShared. NonceShared is the state onPairingConfirmResponse requires
     * and in which onRunCommand lets ReaderStopped through. Other states ignore the packet.
     */
    private fun readResponseBytes(state: ReaderState, command: Packet): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.ConfirmShared -> if (command.status != 0) {
                    ReaderStateMachine.ReaderState.PairingFailed
                } else {
                    val length = command.size
                    val nonce = ByteArray(length)
                    command.body.forEachIndexed { index, byte -> nonce[index] = byte }
                    ReaderStateMachine.ReaderState.NonceShared(nonce)
                }
                else -> state
            }

    /**
     * Reply handler for the DeviceState batch states. Only a packet whose type matches the sent
     * request counts: FetchDescriptorsBatchResult appends its bytes to payloads, and
     * FetchDescriptorsBatchWithMethod declines with its stored cause. A packet with no request or
     * a different type is dropped. The auth batch states differ here, because they keep such
     * packets for later.
     */
    private fun mergeCommandData(state: DeviceState, oldCommand: Packet?, newCommand: Packet): ReaderState =
            when {
                oldCommand != null && oldCommand.type == newCommand.type -> when (state) {
                    is ReaderStateMachine.ReaderState.FetchDescriptorsBatchResult -> ReaderStateMachine.ReaderState.FetchDescriptorsBatchResult(
                            card = state.card,
                            session = state.session,
                            result = state.result,
                            transaction = state.transaction,
                            transactionConfig = state.transactionConfig,
                            descriptors = state.descriptors,
                            payloads = state.payloads + newCommand.bytes)
                    is ReaderStateMachine.ReaderState.FetchDescriptorsBatchWithMethod -> ReaderStateMachine.ReaderState.TransactionDeclined(
                            card = state.card,
                            session = state.session,
                            result = state.result,
                            transaction = state.transaction,
                            transactionConfig = null,
                            cause = state.cause)
                    else -> state
                }
                else -> state
            }

    /**
     * Applies the same matching rule to the update-descriptor batch. A direct reply's bytes are
     * appended to payloads, and other packets leave the state unchanged. Descriptors and context
     * carry over unchanged.
     */
    private fun mergeDataIntoState(state: ReaderStateMachine.ReaderState.FetchUpdateDescriptorsBatch, oldCommand: Packet?, newCommand: Packet): ReaderState =
            when {
                oldCommand != null && oldCommand.type == newCommand.type -> ReaderStateMachine.ReaderState.FetchUpdateDescriptorsBatch(
                        card = state.card,
                        session = state.session,
                        result = state.result,
                        descriptors = state.descriptors,
                        payloads = state.payloads + newCommand.bytes,
                        context = state.context)
                else -> state
            }

    /**
     * Handles SetSerialNumber. From Configured it first calls the crash reporter's
     * reportRecoveryFailure with the reader's address. The call sits inside the reducer, so it
     * runs whenever this reduction is computed. Configured and WaitingForAmount both switch toward
     * Ready with the code as the displayed reason; mutate sends it once, and the acknowledgement
     * yields Ready. A state already switching is left alone, and others go through keepState.
     */
    private fun handlePaymentAction(state: ReaderState, action: Action.SetSerialNumber): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.Configured -> {
                    DatecsV2CrashReporter.INSTANCE.reportRecoveryFailure(lifecycle.address)
                    ReaderStateMachine.ReaderState.SwitchingToReady(
                            card = state.card,
                            session = state.session,
                            result = state.result,
                            reason = action.code)
                }
                is ReaderStateMachine.ReaderState.WaitingForAmount ->
                    ReaderStateMachine.ReaderState.SwitchingToReady(
                            card = state.card,
                            session = state.session,
                            result = state.result,
                            reason = action.code)
                is ReaderStateMachine.ReaderState.SwitchingToReady,
                is ReaderStateMachine.ReaderState.SwitchingToWaitingForAmount -> state
                else -> keepState(state, action)
            }

    /**
     * Handles SetEncryption. In Unauthorized the cipher is held in VerifyKey until the reader
     * accepts the key check with a 2049 status 0; mutate then submits it on entering Unknown.
     * After pairing, the cipher is submitted at once from inside the reducer, and the reader goes
     * to Unknown. Other states ignore the cipher.
     */
    private fun handleReaderEvent(state: ReaderState, event: Action.SetEncryption): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.Unauthorized -> ReaderStateMachine.ReaderState.VerifyKey(event.encryption)
                is ReaderStateMachine.ReaderState.PairingFinished -> {
                    sendEventToSink(event.encryption)
                    ReaderStateMachine.ReaderState.Unknown
                }
                else -> state
            }

    /**
     * In TransactionAuthBatch any packet, matched or not, is held in commands, and the batch moves
     * to Standby with its responses unchanged. mutate replays the held packets once the batch ends
     * in TransactionAuthBatchDone or an on-hold state.
     */
    private fun createUpdatedState(state: ReaderStateMachine.ReaderState.TransactionAuthBatch, oldCommand: Packet?, newCommand: Packet): ReaderState =
            ReaderStateMachine.ReaderState.TransactionAuthBatchStandby(
                    card = state.card,
                    session = state.session,
                    result = state.result,
                    transaction = state.transaction,
                    transactionConfig = state.transactionConfig,
                    descriptors = state.descriptors,
                    responses = state.responses,
                    authStandbyFlag = state.authStandbyFlag,
                    commands = state.commands + newCommand,
                    previousRecord = state.previousRecord)

    /**
     * Standby keeps appending every further packet to commands until
     * TransactionAuthorizerBatchDone or an on-hold decision ends the batch.
     */
    private fun createRetryState(state: ReaderStateMachine.ReaderState.TransactionAuthBatchStandby, oldCommand: Packet?, newCommand: Packet): ReaderState =
            ReaderStateMachine.ReaderState.TransactionAuthBatchStandby(
                    card = state.card,
                    session = state.session,
                    result = state.result,
                    transaction = state.transaction,
                    transactionConfig = state.transactionConfig,
                    descriptors = state.descriptors,
                    responses = state.responses,
                    commands = state.commands + newCommand)

    /**
     * Collecting mode. A direct reply is added to responses and moves the state to
     * TransactionAuthBatch. Any other packet is held in commands while collecting continues, and
     * the previous script data is kept.
     */
    private fun mergeAuthBatchData(state: ReaderStateMachine.ReaderState.TransactionAuthBatchCollecting, oldCommand: Packet?, newCommand: Packet): ReaderState =
            when {
                oldCommand != null && oldCommand.type == newCommand.type -> ReaderStateMachine.ReaderState.TransactionAuthBatch(
                        card = state.card,
                        session = state.session,
                        result = state.result,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        descriptors = state.descriptors,
                        responses = state.responses + newCommand.bytes,
                        commands = state.commands,
                        authStandbyFlag = state.authStandbyFlag,
                        previousRecord = state.previousRecord)
                else -> ReaderStateMachine.ReaderState.TransactionAuthBatchCollecting(
                        card = state.card,
                        session = state.session,
                        result = state.result,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        descriptors = state.descriptors,
                        responses = state.responses,
                        commands = state.commands + newCommand,
                        previousScriptData = state.previousScriptData,
                        authStandbyFlag = state.authStandbyFlag,
                        previousRecord = state.previousRecord)
            }

    /**
     * Handles SetTransactionValidated for the validating transaction. isAutoApproved takes the
     * needsSignature flag, which reduceProcessAction sets when the link drops during validation. A
     * mismatched id or any other state is ignored without keepState.
     */
    private fun handleSignatureAction(state: ReaderState, action: Action.SetTransactionValidated): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.TransactionValidating -> if (state.transaction.id == action.transactionId) {
                    ReaderStateMachine.ReaderState.TransactionValidated(
                            card = state.card,
                            session = state.session,
                            result = state.result,
                            transaction = state.transaction,
                            transactionConfig = state.transactionConfig,
                            approval = action.approval,
                            isAutoApproved = state.needsSignature)
                } else state
                else -> state
            }

    /**
     * Reducers return keepState when an action has no transition in the current state. The state
     * comes back unchanged in the connection states that rejectsActions lists, and
     * UnsupportedActionError is thrown in every other state. Example: Finished arriving in Ready
     * throws, while in Disconnected it is ignored.
     */
    private fun keepState(state: ReaderState, event: Action): ReaderState =
            if (rejectsActions(state)) throw UnsupportedActionError(state, event) else state

    // Only the connection states (a reader reconnecting after its update's reset too) take stray actions quietly.
    private fun rejectsActions(state: ReaderState): Boolean =
            state !is State.Disconnecting && state !is State.Disconnected &&
                    state !is State.AttachedToTransport && state !is State.Connecting && state !is State.UpdateReconnecting

    /**
     * Handles SetValidationFailed. If the link dropped while validating (needsSignature was set by
     * reduceProcessAction), the payment ends detached from the reader, and mutate then posts
     * DisconnectTransport. Otherwise it is declined with the failure. Other transactions and
     * states are ignored.
     */
    private fun handleDataAction(state: ReaderState, action: Action.SetValidationFailed): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.TransactionValidating -> if (state.transaction.id == action.transactionId) {
                    if (state.needsSignature) {
                        ReaderStateMachine.ReaderState.TransactionFailedDetachedFromReader(
                                card = state.card,
                                session = state.session,
                                result = state.result,
                                transaction = state.transaction,
                                transactionConfig = state.transactionConfig,
                                cause = action.failure)
                    } else {
                        ReaderStateMachine.ReaderState.TransactionDeclined(
                                card = state.card,
                                session = state.session,
                                result = state.result,
                                transaction = state.transaction,
                                transactionConfig = state.transactionConfig,
                                cause = action.failure)
                    }
                } else state
                else -> state
            }

    /**
     * Handles SetApprovedMessageShownAction. From ShowingApprovedMessage the display duration is
     * 0. From DisplayApprovedMessage it carries dismissAt, which applyTransactionMatch sets to 0.
     * GetCardStatusAction then moves ApprovedMessageShown to WaitingCardStatus.
     */
    private fun handleTransactionMatch(state: ReaderState, action: Action.SetApprovedMessageShownAction): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.ShowingApprovedMessage -> if (state.transaction.id == action.transactionId) {
                    ReaderStateMachine.ReaderState.ApprovedMessageShown(
                            card = state.card,
                            session = state.session,
                            result = state.result,
                            transaction = state.transaction,
                            transactionConfig = state.transactionConfig,
                            displayDuration = 0L)
                } else state
                is State.DisplayApprovedMessage -> if (state.transaction.id == action.transactionId) {
                    ReaderStateMachine.ReaderState.ApprovedMessageShown(
                            card = state.card,
                            session = state.session,
                            result = state.result,
                            transaction = state.transaction,
                            transactionConfig = state.transactionConfig,
                            displayDuration = state.dismissAt)
                } else state
                else -> state
            }

    /**
     * Handles SetHasDescriptors. A pending decline in FetchDescriptorsBatchWithMethod is applied
     * with its cause. A finished descriptor batch or a final amount becomes HasDescriptors, the
     * state onInitTransaction requires. Other states go through keepState.
     */
    private fun handleCardAction(state: ReaderState, action: Action.SetHasDescriptors): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.FetchDescriptorsBatchWithMethod -> ReaderStateMachine.ReaderState.TransactionDeclined(
                        card = state.card,
                        session = state.session,
                        result = state.result,
                        transaction = state.transaction,
                        transactionConfig = null,
                        cause = state.cause)
                is ReaderStateMachine.ReaderState.FetchDescriptorsBatchResult -> ReaderStateMachine.ReaderState.HasDescriptors(
                        card = state.card,
                        session = state.session,
                        result = state.result,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig)
                // no descriptors to fetch: the amount is final, the transaction starts
                is ReaderStateMachine.ReaderState.HasFinalAmount -> ReaderStateMachine.ReaderState.HasDescriptors(
                        state.card, state.session, state.result, state.transaction, null)
                else -> keepState(state, action)
            }

    /**
     * Handles tag 1180. A nonzero status disconnects. On success, PinEntrance and
     * OnlinePinEntrance become their CanceledByReader forms and keep the status byte. The
     * app-cancelled forms and every other state ignore the packet rather than throwing.
     */
    private fun handleQuery(state: ReaderState, command: Packet): ReaderState =
            if (command.status != 0) {
                ReaderStateMachine.ReaderState.Disconnecting
            } else {
                when (state) {
                    is ReaderStateMachine.ReaderState.PinEntrance -> ReaderStateMachine.ReaderState.PinEntranceCanceledByReader(
                            card = state.card,
                            session = state.session,
                            result = state.result,
                            transaction = state.transaction,
                            pinStatusByte = state.pinStatusByte,
                            transactionConfig = state.transactionConfig,
                            context = state.context)

                    is ReaderStateMachine.ReaderState.OnlinePinEntrance -> ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByReader(
                            card = state.card,
                            session = state.session,
                            result = state.result,
                            transaction = state.transaction,
                            pinStatusByte = state.pinStatusByte,
                            transactionConfig = state.transactionConfig)

                    is ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByApp, // do nothing
                    is ReaderStateMachine.ReaderState.PinEntranceCanceledByApp -> state // do nothing
                    else -> state
                }
            }

    /**
     * When isResetEnabled is true, the submission is passed to analytics.cancel as its action
     * instead of running here. Otherwise it is submitted at once.
     */
    private fun sendEventToSink(event: Cipher2) {
        val sendAction: () -> Unit = {
            eventSink.submit(SessionController.SessionCommand.Encrypt(event))
        }

        // Called from handleReaderEvent after pairing, and from mutate when VerifyKey gives way to
        // Unknown. In both cases the cipher is submitted once per transition.
        if (isResetEnabled) {
            analytics.setEncryption(event, sendAction)
        } else {
            sendAction()
        }
    }

    /**
     * Handles SetReaderName. Configured or Ready switch toward WaitingForAmount and show the
     * reason; mutate sends the text once, and onMessageShown yields WaitingForAmount. A state
     * already switching stays as it is, and others go through keepState.
     */
    private fun applyCardSelected(
        state: card.reader.ReaderState,
        action: Action.SetReaderName,
    ): card.reader.ReaderState = when (state) {
        is ReaderStateMachine.ReaderState.Configured -> ReaderStateMachine.ReaderState.SwitchingToWaitingForAmount(
            result = state.result,
            session = state.session,
            card = state.card,
            reason = action.reason,
        )
        is ReaderStateMachine.ReaderState.Ready -> ReaderStateMachine.ReaderState.SwitchingToWaitingForAmount(
            result = state.result,
            session = state.session,
            card = state.card,
            reason = action.reason,
        )
        is ReaderStateMachine.ReaderState.SwitchingToReady, is ReaderStateMachine.ReaderState.SwitchingToWaitingForAmount -> state
        else -> keepState(state, action)
    }

    /**
     * Handles tag 1178. A nonzero status disconnects. From initialization, a reader message or PIN
     * entry itself, the payment enters PinEntrance with the status byte reset to 0. After the auth
     * batch it enters OnlinePinEntrance instead. Other states throw UnexpectedCommandError.
     */
    private fun applyTransactionResult(
        state: card.reader.ReaderState,
        command: Packet,
    ): card.reader.ReaderState = when {
        command.status != 0 -> ReaderStateMachine.ReaderState.Disconnecting
        else -> when (state) {
            is ReaderStateMachine.ReaderState.TransactionInitialized -> ReaderStateMachine.ReaderState.PinEntrance(
                result = state.result,
                session = state.session,
                card = state.card,
                transaction = state.transaction,
                pinStatusByte = 0,
                transactionConfig = state.transactionConfig,
                context = state.context
            )
            is ReaderStateMachine.ReaderState.TransactionMessageFromReader -> ReaderStateMachine.ReaderState.PinEntrance(
                result = state.result,
                session = state.session,
                card = state.card,
                transaction = state.transaction,
                pinStatusByte = 0,
                transactionConfig = state.transactionConfig,
                context = state.context
            )
            is ReaderStateMachine.ReaderState.TransactionAuthBatchDone -> ReaderStateMachine.ReaderState.OnlinePinEntrance(
                result = state.result,
                session = state.session,
                card = state.card,
                transaction = state.transaction,
                pinStatusByte = 0,
                transactionConfig = state.transactionConfig,
            )
            is ReaderStateMachine.ReaderState.PinEntrance -> ReaderStateMachine.ReaderState.PinEntrance(
                result = state.result,
                session = state.session,
                card = state.card,
                transaction = state.transaction,
                pinStatusByte = 0,
                transactionConfig = state.transactionConfig,
                context = state.context
            )
            else -> throw UnexpectedCommandError(state, command)
        }
    }

    /**
     * Handles ShowApprovedMessageAction for the approved transaction. mutate sends the message
     * once, and dismissAt starts at 0. onMessageShown has no case for this state, so the state is
     * left only by SetApprovedMessageShownAction. A mismatched id or any other state is ignored.
     */
    private fun applyTransactionMatch(
        state: card.reader.ReaderState,
        action: Action.ShowApprovedMessageAction,
    ): card.reader.ReaderState = when (state) {
        is ReaderStateMachine.ReaderState.TransactionApproved ->
            if (state.transaction.id == action.transactionId) ReaderStateMachine.ReaderState.DisplayApprovedMessage(
                result = state.result,
                session = state.session,
                card = state.card,
                transaction = state.transaction,
                transactionConfig = state.transactionConfig,
                cardDetails = null,
                message = action.message,
                dismissAt = 0L
            ) else state
        else -> state
    }

    /**
     * Handles tag 2049 in the two pre-authorization states. In VerifyKey a zero status accepts the
     * stored key and moves to Unknown, and any other status gives InvalidKey. States other than
     * these two ignore the packet.
     */
    private fun applyResponseData(
        state: card.reader.ReaderState,
        command: Packet,
    ): card.reader.ReaderState = when (state) {
        is ReaderStateMachine.ReaderState.Unauthorized -> when (command.status) {
            0 -> {
                // Byte 0 holds the pairing type, byte 1 the challenge length; the challenge follows.
                val challengeSize = command.get(1).toInt() and 0xFF
                // Example: the body [t, 3, a, b, c] has 5 bytes, which is enough for 2 + 3, so the
                // challenge is [a, b, c]. The body [t, 4, a, b, c] is one byte short and fails
                // pairing. Extra trailing bytes are ignored.
                if (command.body.count() < 2 + challengeSize) {
                    ReaderStateMachine.ReaderState.PairingFailed
                } else {
                    val challengeBytes = command.body.drop(2).take(challengeSize)
                    val challenge = ByteArray(challengeSize)
                    challengeBytes.forEachIndexed { index, byte -> challenge[index] = byte }
                    ReaderStateMachine.ReaderState.PairingStarted(
                        type = command.get(0),
                        challenge = challenge
                    )
                }
            }
            else -> ReaderStateMachine.ReaderState.PairingFailed
        }
        is ReaderStateMachine.ReaderState.VerifyKey -> when (command.status) {
            0 -> ReaderStateMachine.ReaderState.Unknown
            else -> ReaderStateMachine.ReaderState.InvalidKey
        }
        else -> state
    }

    /**
     * Handles ShowGratuityErrorMessage while GratuityProvided is active for the same transaction.
     * The message state starts with no gratuity and no cause, and mutate sends the text once.
     * onMessageShown then yields GratuityErrorMessageShown, from which RequestGratuity may ask
     * again. Other cases go through keepState.
     */
    private fun applyAmountUpdate(
        state: card.reader.ReaderState,
        action: Action.ShowGratuityErrorMessage,
    ): card.reader.ReaderState = when (state) {
        is ReaderStateMachine.ReaderState.GratuityProvided ->
            if (state.transaction.id == action.transactionId)
                ReaderStateMachine.ReaderState.ShowingGratuityErrorMessage(
                    result = state.result,
                    session = state.session,
                    card = state.card,
                    transaction = state.transaction,
                                        gratuity = null,
                                        cause = null,
                    message = action.message
                ) else keepState(state, action)
        else -> keepState(state, action)
    }

    /**
     * Handles tag 1027, the tag mutate sends on entering TransactionCanceling or a CanceledByApp
     * PIN state. For the PIN states, the reply returns to the matching entry state with its status
     * byte. While canceling, status 30 declines with detached taken from shouldRetry, and any
     * other status gives TransactionCanceled. Other states throw UnexpectedCommandError.
     */
    private fun applyTransactionStep(
        state: card.reader.ReaderState,
        command: Packet,
    ): card.reader.ReaderState = when (state) {
        is ReaderStateMachine.ReaderState.PinEntranceCanceledByApp -> ReaderStateMachine.ReaderState.PinEntrance(
            result = state.result,
            session = state.session,
            card = state.card,
            transaction = state.transaction,
            pinStatusByte = state.pinStatusByte,
            transactionConfig = state.transactionConfig,
            context = state.context
        )
        is ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByApp -> ReaderStateMachine.ReaderState.OnlinePinEntrance(
            result = state.result,
            session = state.session,
            card = state.card,
            transaction = state.transaction,
            pinStatusByte = state.pinStatusByte,
            transactionConfig = state.transactionConfig,
        )
        is ReaderStateMachine.ReaderState.TransactionCanceling -> when {
            command.status == 30 -> ReaderStateMachine.ReaderState.TransactionDeclined(
                result = state.result,
                session = state.session,
                card = state.card,
                transaction = state.transaction,
                transactionConfig = state.transactionConfig,
                cause = state.cause,
                detached = state.shouldRetry
            )
            else -> ReaderStateMachine.ReaderState.TransactionCanceled(
                result = state.result,
                session = state.session,
                card = state.card,
                transactionConfig = state.transactionConfig,
                transaction = state.transaction,
                cause = state.cause,
                shouldRetry = state.shouldRetry
            )
        }
        else -> throw UnexpectedCommandError(state, command)
    }

    /**
     * Handles ShowPaymentCanceledMessageAction for a declined transaction. If the payment is not
     * detached, the message counts as shown and nothing is sent. If it is detached, the state
     * becomes ShowingPaymentCanceledMessage, mutate sends the text on entry, and the
     * acknowledgement yields the shown state. Other states ignore the action.
     */
    private fun applyPinRequest(
        state: card.reader.ReaderState,
        action: Action.ShowPaymentCanceledMessageAction,
    ): card.reader.ReaderState = when (state) {
        is ReaderStateMachine.ReaderState.TransactionDeclined ->
            if (state.transaction.id == action.transactionId)
                if (!state.detached) ReaderStateMachine.ReaderState.PaymentCanceledMessageShown(
                    result = state.result,
                    session = state.session,
                    card = state.card,
                    transaction = state.transaction,
                    transactionConfig = state.transactionConfig, cardDetails = null,
                ) else ReaderStateMachine.ReaderState.ShowingPaymentCanceledMessage(
                    result = state.result,
                    session = state.session,
                    card = state.card,
                    transaction = state.transaction,
                    transactionConfig = state.transactionConfig, cardDetails = null,
                    message = action.message
                ) else state
        else -> state
    }

    /**
     * Handles tag 1154, with one outcome per state. Before and during PIN entry the state becomes
     * TransactionCanceledByReader with the entry mode read from the packet, defaulting to Chip in
     * the first two states. After online PIN or the auth batch, validation starts with this
     * packet. While canceling, the packet is stored, and mutate replays it once
     * TransactionCanceled is entered, where it arrives here again and becomes a decline. The late
     * approval states ignore the packet.
     */
    private fun applyCardReadResult(
        state: card.reader.ReaderState,
        command: Packet,
    ): card.reader.ReaderState = when (state) {
        is ReaderStateMachine.ReaderState.TransactionInitialized -> ReaderStateMachine.ReaderState.TransactionCanceledByReader(
            result = state.result,
            session = state.session,
            card = state.card,
            transaction = state.transaction,
            transactionConfig = state.transactionConfig,
            cardEntryMode = readPaymentMethod(command, CardEntryMode.Chip),
            responses = listOf(command.bytes),
            context = state.context
        )
        is ReaderStateMachine.ReaderState.TransactionMessageFromReader -> ReaderStateMachine.ReaderState.TransactionCanceledByReader(
            result = state.result,
            session = state.session,
            card = state.card,
            transaction = state.transaction,
            transactionConfig = state.transactionConfig,
            cardEntryMode = readPaymentMethod(command, CardEntryMode.Chip),
            responses = listOf(command.bytes),
            context = state.context
        )
        is ReaderStateMachine.ReaderState.PinEntrance -> ReaderStateMachine.ReaderState.TransactionCanceledByReader(
            result = state.result,
            session = state.session,
            card = state.card,
            transaction = state.transaction,
            transactionConfig = state.transactionConfig,
            cardEntryMode = readPaymentMethod(command),
            responses = listOf(command.bytes),
            context = state.context
        )
        is ReaderStateMachine.ReaderState.PinEntranceCanceledByReader -> ReaderStateMachine.ReaderState.TransactionCanceledByReader(
            result = state.result,
            session = state.session,
            card = state.card,
            transaction = state.transaction,
            transactionConfig = state.transactionConfig,
            cardEntryMode = readPaymentMethod(command),
            responses = listOf(command.bytes),
            context = state.context
        )
        is ReaderStateMachine.ReaderState.OnlinePinEntrance -> ReaderStateMachine.ReaderState.TransactionValidating(
            result = state.result,
            session = state.session,
            card = state.card,
            transaction = state.transaction,
            transactionConfig = state.transactionConfig,
            responses = listOf(command.bytes),
            needsSignature = false,
        )
        is ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByReader -> ReaderStateMachine.ReaderState.TransactionValidating(
            result = state.result,
            session = state.session,
            card = state.card,
            transaction = state.transaction,
            transactionConfig = state.transactionConfig,
            responses = listOf(command.bytes),
            needsSignature = false,
        )
        is ReaderStateMachine.ReaderState.TransactionAuthBatchDone -> ReaderStateMachine.ReaderState.TransactionValidating(
            result = state.result,
            session = state.session,
            card = state.card,
            transaction = state.transaction,
            transactionConfig = state.transactionConfig,
            responses = listOf(command.bytes),
            needsSignature = false,
        )
        is ReaderStateMachine.ReaderState.TransactionCanceling -> ReaderStateMachine.ReaderState.TransactionCanceling(
            result = state.result,
            session = state.session,
            card = state.card,
            transaction = state.transaction,
            transactionConfig = state.transactionConfig,
            cause = state.cause,
            shouldRetry = state.shouldRetry,
            response = command,
        )
        is ReaderStateMachine.ReaderState.TransactionCanceled -> ReaderStateMachine.ReaderState.TransactionDeclined(
            result = state.result,
            session = state.session,
            card = state.card,
            transaction = state.transaction,
            transactionConfig = state.transactionConfig,
            cause = state.cause,
            detached = state.shouldRetry
        )
        is ReaderStateMachine.ReaderState.TransactionValidating,
        is ReaderStateMachine.ReaderState.TransactionValidated,
        is ReaderStateMachine.ReaderState.TransactionAuthFastContactlessRequestSent,
        is ReaderStateMachine.ReaderState.TransactionAuthFastContactlessApproved,
        is ReaderStateMachine.ReaderState.TransactionApproved,
        is ReaderStateMachine.ReaderState.DisplayApprovedMessage,
        is ReaderStateMachine.ReaderState.SignatureCollecting,
        is ReaderStateMachine.ReaderState.SignatureCollected ->
            state

        is ReaderStateMachine.ReaderState.TransactionAuthFastContactlessApproveOnHold -> ReaderStateMachine.ReaderState.TransactionAuthFastContactlessApproved(
            result = state.result,
            session = state.session,
            card = state.card,
            transaction = state.transaction,
            transactionConfig = state.transactionConfig,
            approval = state.approval,
            reason = null,
        )
        is ReaderStateMachine.ReaderState.TransactionAuthFastContactlessDeclinedOnHold -> ReaderStateMachine.ReaderState.TransactionAuthFastContactlessDeclined(
            result = state.result,
            session = state.session,
            card = state.card,
            transactionConfig = state.transactionConfig,
            transaction = state.transaction,
            cause = null,
            reason = null,
            hold = state.hold,
        )
        is ReaderStateMachine.ReaderState.TransactionAuthRequired -> when {
            // A zero status is not accepted while authorization is required. A nonzero one cancels
            // authorization and keeps the packet, which applyPaymentResult later passes to
            // validation.
            command.status == 0 ->
                throw UnexpectedCommandError(state, command)
            else ->
                ReaderStateMachine.ReaderState.TransactionAuthCanceled(
                    result = state.result,
                    session = state.session,
                    card = state.card,
                    transaction = state.transaction,
                    transactionConfig = state.transactionConfig,
                    response = command,
                )
        }
        else -> when {
            // AttachedToTransport ignores the packet. Every other state not listed above throws
            // UnexpectedCommandError.
            state is ReaderStateMachine.ReaderState.AttachedToTransport ->
                state
            else ->
                throw UnexpectedCommandError(state, command)
        }
    }

    /**
     * Handles ShowRemoveCardMessageAction by matching the event's id with the transaction whose
     * card status was read. The event's status is the text mutate sends once. Other states ignore
     * the action.
     */
    private fun applyCardholderChoice(
        state: card.reader.ReaderState,
        action: Action.ShowRemoveCardMessageAction,
    ): card.reader.ReaderState = when (state) {
        is State.CardPresentStatus -> when {
            state.transaction.id == action.message.id -> ReaderStateMachine.ReaderState.ShowingRemoveCardMessage(
                result = state.result,
                session = state.session,
                card = state.card,
                transaction = state.transaction,
                transactionConfig = state.transactionConfig,
                cardDetails = null,
                message = action.message.status
            )
            else -> state
        }
        else -> state
    }

    /**
     * Handles tag 33185. On success, only TransactionInitialized switches to the UseAnotherCard
     * prompt. A failed status or any other state changes nothing.
     */
    private fun applyCardPresented(
        state: card.reader.ReaderState,
        command: Packet,
    ): card.reader.ReaderState = when {
        command.status != 0 -> state
        else -> when (state) {
            is ReaderStateMachine.ReaderState.TransactionInitialized -> ReaderStateMachine.ReaderState.TransactionMessageFromReader(
                result = state.result,
                session = state.session,
                card = state.card,
                transaction = state.transaction,
                cardPrompt = PaymentAction.CardPrompt.UseAnotherCard,
                transactionConfig = state.transactionConfig,
                context = state.context
            )
            else -> state
        }
    }

    /**
     * Handles ShowThankYouMessageAction once the card has been removed for the same transaction.
     * mutate sends the text on every entry, because this state has no guard on the previous state.
     */
    private fun applyTransactionConfirm(
        state: card.reader.ReaderState,
        action: Action.ShowThankYouMessageAction,
    ): card.reader.ReaderState = when (state) {
        is ReaderStateMachine.ReaderState.CardIsRemoved ->
            if (state.transaction.id == action.transactionId)
                ReaderStateMachine.ReaderState.ShowingThankYouMessage(
                    result = state.result,
                    session = state.session,
                    card = state.card,
                    transaction = state.transaction,
                    transactionConfig = state.transactionConfig,
                    cardDetails = null,
                    message = action.message
                ) else state
        else -> state
    }

    /**
     * Handles tag 33186. On success, TransactionInitialized and TransactionMessageFromReader
     * switch to the InsertCard prompt, replacing any prompt already shown. A failed status or any
     * other state changes nothing.
     */
    private fun applyCardInsertion(
        state: card.reader.ReaderState,
        command: Packet,
    ): card.reader.ReaderState = when {
        command.status != 0 -> state
        else -> when (state) {
            is ReaderStateMachine.ReaderState.TransactionInitialized -> ReaderStateMachine.ReaderState.TransactionMessageFromReader(
                result = state.result,
                session = state.session,
                card = state.card,
                transaction = state.transaction,
                cardPrompt = PaymentAction.CardPrompt.InsertCard,
                transactionConfig = state.transactionConfig,
                context = state.context
            )
            is ReaderStateMachine.ReaderState.TransactionMessageFromReader -> ReaderStateMachine.ReaderState.TransactionMessageFromReader(
                result = state.result,
                session = state.session,
                card = state.card,
                transaction = state.transaction,
                cardPrompt = PaymentAction.CardPrompt.InsertCard,
                transactionConfig = state.transactionConfig,
                context = state.context
            )
            else -> state
        }
    }

    /**
     * Handles StartTransaction. Ready and WaitingForAmount start it, and so do the update states
     * UpdateStarted, UpdateFailed and UpdateBatch. In UpdateBatching a batch packet is still
     * outstanding, so the transaction is only recorded; applyStatusUpdate starts it when the
     * matching reply arrives. Other states go through keepState.
     */
    private fun applyStateUpdate(
        state: card.reader.ReaderState,
        action: Action.StartTransaction,
    ): card.reader.ReaderState =
        when (state) {
            is ReaderStateMachine.ReaderState.Ready -> ReaderStateMachine.ReaderState.TransactionStarted(
                result = state.result,
                session = state.session,
                card = state.card,
                transaction = action.transaction
            )
            is ReaderStateMachine.ReaderState.WaitingForAmount -> ReaderStateMachine.ReaderState.TransactionStarted(
                result = state.result,
                session = state.session,
                card = state.card,
                transaction = action.transaction
            )
            is ReaderStateMachine.ReaderState.UpdateStarted -> ReaderStateMachine.ReaderState.TransactionStarted(
                result = state.result,
                session = state.session,
                card = state.card,
                transaction = action.transaction
            )
            is ReaderStateMachine.ReaderState.UpdateFailed -> ReaderStateMachine.ReaderState.TransactionStarted(
                result = state.result,
                session = state.session,
                card = state.card,
                transaction = action.transaction
            )
            is ReaderStateMachine.ReaderState.UpdateBatch -> ReaderStateMachine.ReaderState.TransactionStarted(
                result = state.result,
                session = state.session,
                card = state.card,
                transaction = action.transaction
            )
            is ReaderStateMachine.ReaderState.UpdateBatching -> ReaderStateMachine.ReaderState.UpdateBatching(
                result = state.result,
                session = state.session,
                card = state.card,
                batch = state.batch,
                transaction = action.transaction
            )
            else -> keepState(state, action)
        }

    private fun applyStatusUpdate(
        state: ReaderStateMachine.ReaderState.UpdateBatching,
        request: Packet?,
        response: Packet,
    ): card.reader.ReaderState {
        // Only a response that matches the sent batch request moves the update on.
        if (request == null || request.type != response.type) return state
        // A batching state is expected to hold an InProgress update status. Any other subtype
        // throws AssertionError.
        val update =
            state.session.subtype as? ReaderUpdateStatus.InProgress ?: throw AssertionError("Not expected update status [${state.session.subtype}] for current state [$state]")
        // The reply bytes are added to sentPackets while steps and reader stay the same, so the
        // list grows by one for each answered batch command.
        val status = update.run {
            ReaderUpdateStatus.InProgress(
                sentPackets + response.bytes,
                steps,
                reader
            )
        }
        val session = ReaderConfigs.createWithDefaults(state.session, null, status, null, 5, null)
        // A transaction recorded while batching starts now. Otherwise the update returns to
        // UpdateBatch and waits for its next UpdateRunCommandAction.
        return when {
            state.transaction != null -> ReaderStateMachine.ReaderState.TransactionStarted(
                result = state.result,
                session = session,
                card = state.card,
                transaction = state.transaction!!
            )
            else -> ReaderStateMachine.ReaderState.UpdateBatch(
                result = state.result,
                session = session,
                card = state.card
            )
        }
    }

    /**
     * Handles StopTransactionAction after a completed payment. FetchingBatteryStats makes mutate
     * send KeyMask, onReaderConnected then moves on to FetchingCardPresenceStats, and the 258
     * reply brings the reader back to Configured. Other states go through keepState.
     */
    private fun applyCompletion(
        state: card.reader.ReaderState,
        action: Action.StopTransactionAction,
    ): card.reader.ReaderState {
        return when (state) {
            is ReaderStateMachine.ReaderState.TransactionCompleted -> ReaderStateMachine.ReaderState.FetchingBatteryStats(
                result = state.result,
                card = state.card,
                session = state.session,
            )
            else -> keepState(state, action)
        }
    }

    /**
     * Handling is posted to dispatcher: an action raised while a change is handled (mutate, e.g. the
     * USB transport's disconnect callback) runs after it, as the state takes no nested change.
     */
    private fun runOnDispatcher(action: Action) {
        dispatcher.post {
            processAction(action)
        }
    }


    private fun applyDismiss(
        state: ReaderState,
        action: Action.RequestAuth,
    ): ReaderState {
        return when (state) {
            is State.DeepSleep -> State.Connecting(lifecycle.address)
            else -> state
        }
    }

    /**
     * Handles TransactionAuthorizerBatch. A cancelled authorization goes straight to validation
     * with its stored packet. A state waiting for authorization, or a fast contactless request,
     * starts a batch with empty responses and commands plus the action's approval and decline.
     * Other states, and other transactions, are ignored.
     */
    private fun applyPaymentResult(
        state: ReaderState,
        action: Action.TransactionAuthorizerBatch,
    ): ReaderState {
        return when {
            state is State.TransactionAuthCanceled && state.transaction.id == action.transactionId -> {
                State.TransactionValidating(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    action.authorizer,
                    listOf(state.response.bytes),
                    false
                )
            }
            state is State.TransactionAuthRequired && state.transaction.id == action.transactionId -> {
                State.TransactionAuthBatch(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    action.authorizer,
                    action.descriptors,
                    emptyList(),
                    emptyList(),
                    action.approval, action.decline
                )
            }
            state is State.TransactionAuthFastContactlessRequestSent && state.transaction.id == action.transactionId -> {
                State.TransactionAuthBatch(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    action.authorizer,
                    action.descriptors,
                    emptyList(),
                    emptyList(),
                    action.approval, action.decline
                )
            }
            else -> state
        }
    }

    /**
     * CommandNotSent and CommandTimeout produce the same outcomes. A waiting batch command becomes
     * a command failure if an on-hold decision exists, and otherwise goes through batchLost. A
     * fast contactless approval that holds an approval reaches the failed-approval step.
     * Processing and error states stay as they are. Any other state, payment or not, disconnects;
     * for example, CommandNotSent in Ready gives Disconnecting.
     */
    private fun applyError(
        state: ReaderState,
        action: Action.CommandNotSent,
    ): ReaderState {
        return when {
            state is State.TransactionAuthBatchWaiting -> {
                when {
                    state.onHold != null -> State.TransactionAuthFastContactlessCommandFailed(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        state.transactionConfig
                    )
                    else -> batchLost(state, State.Disconnecting)
                }
            }
            // The failed-approval step is one that reduceProcessAction keeps across a dropped
            // link. Without an approval the reader simply disconnects.
            state is State.TransactionAuthFastContactlessApproved -> {
                when {
                    state.approval != null -> State.TransactionAuthFcDisplayApprovedMessageFailed(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        state.transactionConfig,
                        state.approval
                    )
                    else -> State.Disconnecting
                }
            }
            state is State.TransactionAuthBatch -> batchLost(state, State.Disconnecting)
            state is ReaderState.Processing || state is ReaderError.ErrorState -> state
            else -> State.Disconnecting
        }
    }

    /**
     * Follows applyError case for case, but for CommandTimeout.
     */
    private fun applyFailure(
        state: ReaderState,
        action: Action.CommandTimeout,
    ): ReaderState {
        return when {
            state is State.TransactionAuthBatchWaiting -> {
                when {
                    state.onHold != null -> State.TransactionAuthFastContactlessCommandFailed(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        state.transactionConfig
                    )
                    else -> batchLost(state, State.Disconnecting)
                }
            }
            state is State.TransactionAuthFastContactlessApproved -> {
                when {
                    state.approval != null -> State.TransactionAuthFcDisplayApprovedMessageFailed(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        state.transactionConfig,
                        state.approval
                    )
                    else -> State.Disconnecting
                }
            }
            state is State.TransactionAuthBatch -> batchLost(state, State.Disconnecting)
            state is ReaderState.Processing || state is ReaderError.ErrorState -> state
            else -> State.Disconnecting
        }
    }

    /**
     * Handles TransactionAuthorizerBatchDone. Leaving Batch or Standby for
     * TransactionAuthBatchDone makes mutate replay the packets those states held, as responses
     * with no request. OnlinePinEntranceRequested and an already finished batch stay as they are,
     * and other states go through keepState.
     */
    private fun applyReset(
        state: ReaderState,
        action: Action.TransactionAuthorizerBatchDone,
    ): ReaderState {
        return when {
            state is State.TransactionAuthBatch -> {
                State.TransactionAuthBatchDone(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig
                )
            }
            state is State.TransactionAuthBatchStandby -> {
                State.TransactionAuthBatchDone(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig
                )
            }
            state is State.OnlinePinEntranceRequested || state is State.TransactionAuthBatchDone -> state
            else -> keepState(state, action)
        }
    }

    /**
     * Handles TransactionAuthorizerFailed for a payment state of the same transaction; other
     * transactions are ignored. Fast contactless states end aborted or failed according to their
     * detached, declineOnFailure or approval fields. The remaining matching states cancel, and
     * mutate then sends a 1027 frame on entering TransactionCanceling.
     */
    private fun applyCompletion(
        state: ReaderState,
        action: Action.TransactionAuthorizerFailed,
    ): ReaderState {
        return when {
            state is PaymentStateBase && state.transaction.id == action.transactionId -> {
                when {
                    state is State.TransactionAuthFastContactlessRequestSent -> {
                        when {
                            state.detached -> State.TransactionAuthFastContactlessAborted(
                                state.card,
                                state.session,
                                state.result,
                                state.transaction,
                                state.transactionConfig,
                                action.failure
                            )
                            state.declineOnFailure -> State.TransactionAuthFastContactlessFailed(
                                state.card,
                                state.session,
                                state.result,
                                state.transaction,
                                state.transactionConfig,
                                action.failure
                            )
                            // A retryable failure cancels with shouldRetry false and keeps
                            // transactionConfig. The non-retryable branch below cancels with
                            // shouldRetry true and no config.
                            action.retryable -> State.TransactionCanceling(
                                state.card,
                                state.session,
                                state.result,
                                state.transaction,
                                action.failure,
                                false,
                                null,
                                state.transactionConfig
                            )
                            else -> State.TransactionCanceling(
                                state.card,
                                state.session,
                                state.result,
                                state.transaction,
                                action.failure,
                                true,
                                null,
                                null
                            )
                        }
                    }
                    state is State.TransactionAuthFastContactlessApproveOnHold -> {
                        when {
                            state.detached -> State.TransactionAuthFastContactlessAborted(
                                state.card,
                                state.session,
                                state.result,
                                state.transaction,
                                state.transactionConfig,
                                action.failure
                            )
                            else -> State.TransactionAuthFastContactlessFailed(
                                state.card,
                                state.session,
                                state.result,
                                state.transaction,
                                state.transactionConfig,
                                action.failure
                            )
                        }
                    }
                    state is State.TransactionAuthFastContactlessApproved -> {
                        when {
                            state.approval != null -> State.TransactionAuthFastContactlessAborted(
                                state.card,
                                state.session,
                                state.result,
                                state.transaction,
                                state.transactionConfig,
                                action.failure
                            )
                            else -> State.TransactionAuthFastContactlessFailed(
                                state.card,
                                state.session,
                                state.result,
                                state.transaction,
                                state.transactionConfig,
                                action.failure
                            )
                        }
                    }
                    (state is State.TransactionAuthRequired && state.declineOnFailure) || state is State.TransactionAuthCanceled -> {
                        // An authorization that declines on failure, or one already cancelled,
                        // ends as a fast contactless failure. Every other matching state below
                        // cancels with shouldRetry true.
                        State.TransactionAuthFastContactlessFailed(
                            state.card,
                            state.session,
                            state.result,
                            state.transaction,
                            state.transactionConfig,
                            action.failure
                        )
                    }
                    else -> State.TransactionCanceling(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        action.failure,
                        true,
                        null
                    )
                }
            }
            else -> state
        }
    }

    /**
     * Handles CancelGratuity after CancelTransaction has turned the gratuity prompt into
     * CancelGratuityRequested. mutate sends a 1030 frame on entering CancelingGratuity, and the
     * 1029 reply, handled by reduceStatusCommand, declines with the cause stored here. Other
     * states go through keepState.
     */
    private fun applyConfirm(
        state: ReaderState,
        action: Action.CancelGratuity,
    ): ReaderState {
        return when {
            state is State.CancelGratuityRequested && state.transaction.id == action.transactionId -> {
                State.CancelingGratuity(state.card, state.session, state.result, state.transaction, state.gratuity, action.descriptor)
            }
            else -> keepState(state, action)
        }
    }

    /**
     * Handles AwaitingRx. Failed and error states stay as they are. A reader that reports the
     * power wait while Connecting goes to Sleeping with the payload. Any other state becomes
     * FallingInSleep without the payload.
     */
    private fun applySleep(
        state: ReaderState,
        action: Action.AwaitingRx,
    ): ReaderState {
        return when (state) {
            is ReaderState.Failed, is ReaderError.ErrorState -> state
            is State.Connecting -> State.Sleeping(action.data)
            else -> State.FallingInSleep
        }
    }

    // Moves a step of the matching transaction to the state that follows its cancellation.
    private fun applyCardCommand(
        state: ReaderState,
        action: Action.CancelTransaction,
    ): ReaderState {
        // An action for another transaction, or a state that is not a PaymentState, changes
        // nothing. No branch here uses keepState, so CancelTransaction never throws.
        if (state is PaymentState && state.transaction.id == action.transactionId) {
            return when (state) {
                is State.TransactionWaitingForCard -> {
                    State.TransactionAuthFastContactlessFailed(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        null,
                        action.error,
                        true
                    )
                }
                is State.WaitingForInstallment -> {
                    // The installment prompt stays open, and the error is stored in the state's
                    // last field.
                    State.WaitingForInstallment(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        state.installments,
                        state.selectedInstallment,
                        action.error
                    )
                }
                is State.SignatureCollecting -> {
                    State.TransactionAuthFastContactlessFailed(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        null,
                        action.error
                    )
                }
                is State.TransactionProcessing -> {
                    State.TransactionDeclined(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        null, action.error
                    )
                }
                is State.TransactionFailedDetachedFromReader -> {
                    State.TransactionAuthFastContactlessFailed(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        null,
                        action.error,
                        true
                    )
                }
                is State.WaitingForGratuity -> {
                    // The gratuity prompt is not closed here. CancelGratuityRequested waits for
                    // CancelGratuity, which applyConfirm turns into the cancel sent to the reader.
                    State.CancelGratuityRequested(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        state.gratuity,
                        state.percent,
                        state.allowCustom,
                        action.error
                    )
                }
                is State.ShowingGratuityErrorMessage -> {
                    State.ShowingGratuityErrorMessage(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        state.gratuity,
                        state.message,
                        action.error
                    )
                }
                is State.OnlinePinEntranceCanceledByApp -> {
                    State.TransactionAuthFastContactlessFailed(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        null,
                        action.error,
                        true
                    )
                }
                is State.TransactionInitializing -> {
                    // The error is stored with the state instead of being acted on at once, and
                    // the state stays TransactionInitializing.
                    State.TransactionInitializing(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        state.transactionConfig,
                        state.builder,
                        state.command,
                        action.error
                    )
                }
                is State.TransactionInitializingAlt -> {
                    // The error becomes the reason that handleResponseState checks, so the 1025
                    // reply then cancels instead of initializing.
                    State.TransactionInitializingAlt(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        state.descriptors,
                        state.context,
                        state.options,
                        action.error
                    )
                }
                is State.TransactionInitialized -> {
                    // An initialized transaction cancels on the reader without retry. mutate sends
                    // the 1027 frame once on entering TransactionCanceling.
                    State.TransactionCanceling(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        action.error,
                        false
                    )
                }
                is State.TransactionMessageFromReader -> {
                    State.TransactionCanceling(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        action.error,
                        false
                    )
                }
                is State.PinEntranceRequested -> {
                    // A requested PIN entry becomes PinEntrance with status byte 0 rather than
                    // being cancelled.
                    State.PinEntrance(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        0,
                        state.transactionConfig,
                        state.context
                    )
                }
                is State.OnlinePinEntranceRequested -> {
                    State.OnlinePinEntrance(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        0,
                        state.transactionConfig
                    )
                }
                is State.SignaturePending -> {
                    // A pending signature moves on to collecting with its approval and request
                    // rather than being cancelled.
                    State.SignatureCollecting(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        state.transactionConfig,
                        state.approval,
                        state.signatureRequest,
                    )
                }
                is State.ShowingWaitingForInstallmentMessage -> {
                    State.TransactionAuthFastContactlessFailed(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        null,
                        action.error,
                        true
                    )
                }
                else -> {
                    state
                }
            }
        }
        return state
    }

    /**
     * A batch of the backend's commands the reader can no longer take (its link dropped, a command
     * unsent or timed out): with the backend's authorization context it is the cancel step, whose
     * abort reverses the authorization at the backend (datecs/abort); without one, [otherwise].
     */
    private fun batchLost(state: ReaderState, otherwise: ReaderState): ReaderState = when {
        state is State.TransactionAuthBatch && state.transactionConfig != null -> State.TransactionAuthFcDisplayApprovedMessageFailed(
            state.card, state.session, state.result, state.transaction, state.transactionConfig, state.approval)
        state is State.TransactionAuthBatchWaiting && state.transactionConfig != null -> State.TransactionAuthFcDisplayApprovedMessageFailed(
            state.card, state.session, state.result, state.transaction, state.transactionConfig, state.approval)
        else -> otherwise
    }

    private fun applyReversal(
        state: ReaderState,
        action: Action.TransactionAuthorizerFastContactlessAbort,
    ): ReaderState {
        return when {
            // A fast contactless state, or the approval the reader could not take (Cancelling), with a
            // matching id is aborted. Other states are left as they are.
            // The approval the reader could not take ends detached from the reader, as on V1 (its link is closed, then opened again).
            state is State.TransactionAuthFcDisplayApprovedMessageFailed && state.transaction.id == action.transactionId ->
                State.TransactionFailedDetachedFromReader(state.card, state.session, state.result, state.transaction, state.transactionConfig, action.failure)
            (state is State.TransactionAuthFastContactlessRequestSent || state is State.TransactionAuthFastContactlessApproveOnHold ||
                    state is State.TransactionAuthFastContactlessDeclinedOnHold) &&
                    state.transaction.id == action.transactionId -> {
                return State.TransactionAuthFastContactlessAborted(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    action.failure
                )
            }
            else -> state
        }
    }

    /**
     * Handles TransactionAuthorizerFastContactLessRequest. An authorization-required state of the
     * same transaction records that the request was sent and keeps declineOnFailure, which
     * applyCompletion reads later. Everything else is ignored.
     */
    private fun applyCancelRequest(
        state: ReaderState,
        action: Action.TransactionAuthorizerFastContactLessRequest,
    ): ReaderState {
        if (state is State.TransactionAuthRequired && state.transaction.id == action.transactionId) {
            return State.TransactionAuthFastContactlessRequestSent(
                state.card,
                state.session,
                state.result,
                state.transaction,
                state.transactionConfig,
                declineOnFailure = state.declineOnFailure
            )
        }
        return state
    }

    private fun updateTransaction(
        state: ReaderState,
        action: Action.TransactionApproved,
    ): ReaderState {
        if (state is State.TransactionValidated) {
            if (state.transaction.id == action.transactionId) {
                // the reader's final answer is in (validated is the backend's answer to it): the approval completes away from it
                return State.TransactionApproved(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    action.approval,
                    null,
                    true
                )
            }
            // A mismatched id in these three approvable states is ignored. Only states outside
            // them go through keepState.
            return state
        }
        if (state is State.SignatureCollected) {
            if (state.transaction.id == action.transactionId) {
                // the signature is asked once the reader has given its final answer: the approval completes away from it
                return State.TransactionApproved(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    action.approval,
                    null,
                    true
                )
            }
            return state
        }
        if (state is State.TransactionAuthFastContactlessApproved) {
            if (state.transaction.id == action.transactionId) {
                // The extra true (as after a signature) tells an approval reached through fast
                // contactless apart from the validated route.
                return State.TransactionApproved(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    action.approval,
                    state.reason,
                    true
                )
            }
            return state
        }
        return keepState(state, action)
    }




    /**
     * Both batch states move to TransactionAuthFastContactlessApproved. The state's own
     * transaction is kept, with no approval or reason yet and the detached flag false.
     * OnlinePinEntrance and an already approved state are returned untouched instead of going
     * through keepState.
     */
    private fun reduceStart(
        readerState: ReaderState,
        action: Action.StartTransaction
    ): ReaderState {

        var reduced = readerState

        if (readerState is State.TransactionAuthBatch) {

            reduced = State.TransactionAuthFastContactlessApproved(
                readerState.card,
                readerState.session,
                readerState.result,
                readerState.transaction,
                readerState.transactionConfig,
                null, null,
                false
            )

        } else if (readerState is State.TransactionAuthBatchStandby) {

            reduced = State.TransactionAuthFastContactlessApproved(
                readerState.card,
                readerState.session,
                readerState.result,
                readerState.transaction,
                readerState.transactionConfig,
                null, null,
                false
            )

        } else if (readerState !is State.OnlinePinEntrance &&
            readerState !is State.TransactionAuthFastContactlessApproved
        ) {

            reduced = keepState(readerState, action)

        }

        return reduced

    }

    /**
     * Handles CompleteTransactionAction. After the thank-you or payment-canceled message the
     * transaction becomes TransactionCompleted. An approval that finished away from the reader
     * completes detached, which requires its approval to be present. Mismatched ids in these
     * states are ignored, as are disconnecting, disconnected and sleeping readers; anything else
     * goes through keepState.
     */
    private fun reduceTransactionResult(
        readerState: ReaderState,
        action: Action.CompleteTransactionAction
    ): ReaderState {

        var reduced = readerState

        if (readerState is State.ThankYouMessageShown) {

            if (readerState.transaction.id == action.transactionId) {

                reduced = State.TransactionCompleted(
                    readerState.card,
                    readerState.session,
                    readerState.result,
                    readerState.transaction,
                    readerState.transactionConfig, null
                )

            }

        } else if (readerState is State.PaymentCanceledMessageShown) {

            if (readerState.transaction.id == action.transactionId) {

                reduced = State.TransactionCompleted(
                    readerState.card,
                    readerState.session,
                    readerState.result,
                    readerState.transaction,
                    readerState.transactionConfig, null
                )

            }

        } else if (readerState is State.TransactionApproved) {

            if (readerState.transaction.id == action.transactionId) {

                if (readerState.approval == null) {

                    // An approved state without an approval cannot complete, so this throws
                    // UnsupportedActionError directly instead of going through keepState.
                    throw UnsupportedActionError(readerState, action)

                }

                reduced = State.TransactionCompletedDetachedFromReader(
                    readerState.card,
                    readerState.session,
                    readerState.result,
                    readerState.transaction,
                    readerState.transactionConfig,
                    readerState.approval
                )

            }

        } else if (readerState !is State.Disconnecting &&
            readerState !is State.Disconnected &&
            readerState !is State.Sleeping
        ) {

            reduced = keepState(readerState, action)

        }

        return reduced

    }

    /**
     * Handles TransactionAuthorizerFastContactlessApproveOnHold. A running batch holds the
     * approval with detached false, and mutate replays the packets the batch held. A later 1154
     * packet turns it into TransactionAuthFastContactlessApproved, and a dropped link turns it
     * into the failed-approval step. OnlinePinEntrance and a state already on hold stay; others go
     * through keepState.
     */
    private fun reduceAuthorized(
        readerState: ReaderState,
        action: Action.TransactionAuthorizerFastContactlessApproveOnHold
    ): ReaderState {

        var reduced = readerState

        if (readerState is State.TransactionAuthBatch) {

            reduced = State.TransactionAuthFastContactlessApproveOnHold(
                readerState.card,
                readerState.session,
                readerState.result,
                readerState.transaction,
                readerState.transactionConfig,
                action.approval,
                false
            )

        } else if (readerState is State.TransactionAuthBatchStandby) {

            reduced = State.TransactionAuthFastContactlessApproveOnHold(
                readerState.card,
                readerState.session,
                readerState.result,
                readerState.transaction,
                readerState.transactionConfig,
                action.approval,
                false
            )

        } else if (readerState !is State.OnlinePinEntrance &&
            readerState !is State.TransactionAuthFastContactlessApproveOnHold
        ) {

            reduced = keepState(readerState, action)

        }

        return reduced

    }

    /**
     * The new batch starts with an empty list. States other than ConfigurationStarted and
     * ConfigurationResult are returned unchanged, without keepState.
     */
    private fun reduceConfigurationBatch(
        readerState: ReaderState,
        action: Action.ConfigurationBatch
    ): ReaderState {

        var reduced = readerState

        if (readerState is State.ConfigurationStarted) {

            // The action's descriptors become the expected list, the reply list starts empty, and
            // the nonce is kept as context. onRunCommand now lets BatchCommand requests through,
            // and appendResponse collects their direct replies.
            reduced = State.ConfigurationBatch(
                readerState.card,
                readerState.configuration,
                action.data,
                emptyList(),
                action.nonce
            )

        } else if (readerState is State.ConfigurationResult) {

            // From ConfigurationResult, a new batch round begins in the same way, with an empty
            // reply list.
            reduced = State.ConfigurationBatch(
                readerState.card,
                readerState.configuration,
                action.data,
                emptyList(),
                action.nonce
            )

        }

        return reduced

    }

    /**
     * Handles TransactionAuthorizerFastContactlessFailed for a payment state of the same
     * transaction. A detached decline on hold, an approved state holding an approval, or a valid
     * processing state fails detached from the reader, and mutate then posts DisconnectTransport.
     * Other transactions and non-payment states are ignored.
     */
    private fun reduceCardEntered(
        readerState: ReaderState,
        action: Action.TransactionAuthorizerFastContactlessFailed
    ): ReaderState {

        var reduced = readerState

        if (readerState is PaymentState) {

            if (readerState.transaction.id == action.transactionId) {

                if (readerState is State.TransactionAuthFastContactlessDeclinedOnHold) {

                    if (readerState.detached) {

                        return State.TransactionFailedDetachedFromReader(
                            readerState.card,
                            readerState.session,
                            readerState.result,
                            readerState.transaction,
                            readerState.transactionConfig,
                            action.failure
                        )

                    }

                } else if (readerState is State.TransactionAuthFastContactlessApproved) {

                    if (readerState.approval != null) {

                        return State.TransactionFailedDetachedFromReader(
                            readerState.card,
                            readerState.session,
                            readerState.result,
                            readerState.transaction,
                            readerState.transactionConfig,
                            action.failure
                        )

                    }

                } else if (readerState is State.TransactionAuthFastContactlessProcessing &&
                    readerState.isValid
                ) {

                    return State.TransactionFailedDetachedFromReader(
                        readerState.card,
                        readerState.session,
                        readerState.result,
                        readerState.transaction,
                        readerState.transactionConfig,
                        action.failure
                    )

                }

                // Every other matching payment state, including a decline on hold that is not
                // detached, is declined with the failure and the state's config.
                reduced = State.TransactionDeclined(
                    readerState.card,
                    readerState.session,
                    readerState.result,
                    readerState.transaction,
                    readerState.transactionConfig,
                    action.failure
                )

            }

        }

        return reduced

    }

    private fun reduceConfigurationBatchCompleted(
        readerState: ReaderState,
        action: Action.ConfigurationBatchResult
    ): ReaderState {

        // The result keeps the configuration, the current wall-clock time and the action's batch
        // id. Any other state goes through keepState.
        return if (readerState is State.ConfigurationBatch) {
            State.ConfigurationResult(
                readerState.card,
                readerState.configuration,
                System.currentTimeMillis(),
                action.batchId
            )
        } else {
            keepState(readerState, action)
        }

    }

    /**
     * Handles TransactionValidationRestart on a payment declined on hold. If detached, it fails
     * away from the reader; otherwise the action's transaction restarts from HasFinalAmount, from
     * which SetHasDescriptors leads back toward initialization. Other states are ignored.
     */
    private fun reducePaymentStarted(
        readerState: ReaderState,
        action: Action.TransactionValidationRestart
    ): ReaderState {

        var reduced = readerState

        if (readerState is State.TransactionAuthFastContactlessDeclinedOnHold) {

            if (readerState.transaction.id == action.transaction.id) {

                if (readerState.detached) {

                    return State.TransactionFailedDetachedFromReader(
                        readerState.card,
                        readerState.session,
                        readerState.result,
                        readerState.transaction,
                        readerState.transactionConfig,
                        action.failure
                    )

                }

                reduced = State.HasFinalAmount(
                    readerState.card,
                    readerState.session,
                    readerState.result,
                    action.transaction
                )

            }

        }

        return reduced

    }

    /**
     * DescriptorFetcherBatch is accepted while configuration is starting or has started, and it
     * replaces that step with DescriptorsReady holding the descriptors. Other states go through
     * keepState.
     */
    private fun reduceDescriptorsFetched(
        readerState: ReaderState,
        action: Action.DescriptorFetcherBatch
    ): ReaderState {

        return if (readerState is State.ConfigurationStarting) {
            State.DescriptorsReady(readerState.card, action.descriptors)
        } else if (readerState is State.ConfigurationStarted) {
            State.DescriptorsReady(readerState.card, action.descriptors)
        } else {
            keepState(readerState, action)
        }

    }

    /**
     * Any payment state of the same transaction, whatever its step, ends as completed away from
     * the reader with the action's approval. Other states are ignored.
     */
    private fun reduceDetachedCompletion(
        readerState: ReaderState,
        action: Action.TransactionAuthorizerFcCompletedDetachedFromReader
    ): ReaderState {

        var reduced = readerState

        if (readerState is PaymentState) {

            if (readerState.transaction.id == action.transactionId) {

                reduced = State.TransactionCompletedDetachedFromReader(
                    readerState.card,
                    readerState.session,
                    readerState.result,
                    readerState.transaction,
                    readerState.transactionConfig,
                    action.approval
                )

            }

        }

        return reduced

    }

    /**
     * Handles ConfigurationFailed from any of the four configuration steps. mutate shows the
     * message in a 1281 frame, and onMessageShown then yields ConfigurationFailed, from which
     * SetNotConfiguredState allows a new attempt. Other states ignore the action.
     */
    private fun reduceReceipt(
        readerState: ReaderState,
        action: Action.ConfigurationFailed
    ): ReaderState {

        var reduced = readerState

        if (readerState is State.ConfigurationStarted) {

            reduced = State.ConfigurationFailing(
                readerState.card,
                action.parsingRxError,
                action.message
            )

        } else if (readerState is State.ConfigurationBatch) {

            reduced = State.ConfigurationFailing(
                readerState.card,
                action.parsingRxError,
                action.message
            )

        } else if (readerState is State.ConfigurationStarting) {

            reduced = State.ConfigurationFailing(
                readerState.card,
                action.parsingRxError,
                action.message
            )

        } else if (readerState is State.ConfigurationResult) {

            reduced = State.ConfigurationFailing(
                readerState.card,
                action.parsingRxError,
                action.message
            )

        }

        return reduced

    }

    /**
     * Handles TransactionAuthorizerRunCommand. The command is stored, not built: mutate builds it
     * with a fresh clock number on entering TransactionAuthBatchWaiting and sends it. From Standby
     * there is no on-hold decision to carry, so a later send failure goes through batchLost
     * instead of the command-failure state. Other states go through keepState.
     */
    private fun reduceBusy(
        readerState: ReaderState,
        action: Action.TransactionAuthorizerRunCommand
    ): ReaderState {

        return if (readerState is State.TransactionAuthBatch) {
            // The batch's on-hold decision and approval travel with the pending command. If
            // sending fails, a set on-hold decision selects the command-failure state in
            // applyError and applyFailure.
            State.TransactionAuthBatchWaiting(
                readerState.card,
                readerState.session,
                readerState.result,
                readerState.transaction,
                readerState.transactionConfig,
                readerState.descriptors,
                readerState.responses,
                readerState.commands,
                readerState.onHold,
                action.option,
                readerState.approval
            )
        } else if (readerState is State.TransactionAuthBatchStandby) {
            State.TransactionAuthBatchWaiting(
                readerState.card,
                readerState.session,
                readerState.result,
                readerState.transaction,
                readerState.transactionConfig,
                readerState.descriptors,
                readerState.responses,
                readerState.commands,
                null,
                action.option
            )
        } else {
            keepState(readerState, action)
        }

    }

    /**
     * StartConfiguration acts only on NotConfigured. mutate shows the name in a 1281 frame, and
     * onMessageShown then moves on to ConfigurationStarted. In any other state the action is
     * ignored, not rejected.
     */
    private fun reduceWithPin(
        readerState: ReaderState,
        action: Action.StartConfiguration
    ): ReaderState {

        return if (readerState is State.NotConfigured) {
            State.ConfigurationStarting(
                readerState.card,
                action.name,
                action.configuration
            )
        } else {
            readerState
        }

    }

    private fun reduceSignatureRequested(
        readerState: ReaderState,
        action: Action.TransactionRequireSignature
    ): ReaderState {

        // the backend's answer asks for a signature (CardReaderSessions sends it from the AuthorizeState)
        return if (readerState is State.TransactionAuthorizing || readerState is State.TransactionAuthFastContactlessProcessing ||
            readerState is State.TransactionAuthFastContactlessApproved || readerState is State.TransactionValidated) {
            // SignatureCollecting carries the backend's approval, the request and the message.
            // TransactionSignatureCollected then makes it SignatureCollected, and
            // TransactionApproved completes the payment from there.
            State.SignatureCollecting(
                readerState.card,
                readerState.session,
                readerState.result,
                readerState.transaction,
                readerState.transactionConfig,
                action.approval,
                action.signatureRequest,
                action.message
            )
        } else {
            keepState(readerState, action)
        }

    }

    /**
     * Folds one action into the current state through stateFlow.update and logs the old state, the
     * new state and the action. The Boolean is whatever update reports, and onEvent returns it.
     * Exceptions thrown by reduce are not caught here.
     */
    private fun processAction(action: Action): Boolean {

        return stateFlow.update { readerState ->

            reduce(readerState, action).also {

                logger.log("State: $readerState -> $it Action: $action")

            }

        }

    }

    /**
     * Connect attaches an idle or processing reader to the transport. mutate registers the
     * observers on entering AttachedToTransport and refuses the move when the old state is
     * Cancelled. The first DisconnectTransport there leads to Connecting. Other states ignore
     * Connect.
     */
    private fun reduceToIdle(
        readerState: ReaderState,
        action: Action.Connect
    ): ReaderState {

        return if (readerState is ReaderState.Idle || readerState is ReaderState.Processing) {
            State.AttachedToTransport
        } else {
            readerState
        }

    }

    /**
     * The signature drawn on the screen for the payment whose signature is collected. The trailing flag always starts false.
     */
    private fun reduceSignature(
        readerState: ReaderState,
        action: Action.TransactionSignatureCollected
    ): ReaderState {

        var reduced = readerState

        if (readerState is State.SignatureCollecting) {

            if (readerState.transaction.id == action.transactionId) {

                reduced = State.SignatureCollected(
                    readerState.card,
                    readerState.session,
                    readerState.result,
                    readerState.transaction,
                    readerState.transactionConfig,
                    readerState.approval,
                    readerState.options,
                    action.signature,
                    false
                )

            }

        }

        return reduced

    }

    /**
     * Opens the session with the reader id and socket. Without the reset beta the command is
     * submitted directly, and progress comes back through eventFlow. With the beta,
     * analytics.connect receives the submit lambda and callbacks that post Connected,
     * DisconnectTransport, an unsolicited Response and Disconnect. mutate passes force true only
     * when reconnecting after an update reboot.
     */
    private fun startReading(force: Boolean) {

        val readLambda: () -> Unit = {

            eventSink.submit(SessionController.SessionCommand.Connect(readerId, lifecycle))

        }

        if (!isResetEnabled) {

            readLambda()

            return

        }

        analytics.connect(
            readLambda,
            { runOnDispatcher(Action.Connected) },
            { runOnDispatcher(Action.DisconnectTransport) },
            { packet: Packet -> runOnDispatcher(Action.Response(null, packet)) },
            { runOnDispatcher(Action.Disconnect) },
            force
        )

    }

    /**
     * Connected counts only while the reader is being reached: connecting, sleeping, awaiting
     * wake-up or reconnecting after an update. The reader then waits in Unauthorized for pairing
     * or a key check. Other states ignore the action.
     */
    private fun reduceToDone(
        readerState: ReaderState,
        action: Action.Connected
    ): ReaderState {

        return if (readerState is State.Connecting ||
            readerState is State.Sleeping ||
            readerState is State.AwaitingAwake ||
            readerState is State.UpdateReconnecting
        ) {
            // From Unauthorized, SetEncryption starts the key check, and PlainData requests start
            // pairing through onRunCommand.
            State.Unauthorized
        } else {
            readerState
        }

    }

    /**
     * Handles TransactionSignatureFailedAction. A signature payment state of the same transaction
     * is declined with the descriptor, and everything else is ignored.
     */
    private fun reduceCompleted(
        readerState: ReaderState,
        action: Action.TransactionSignatureFailedAction
    ): ReaderState {

        var reduced = readerState

        if (readerState is SignaturePaymentState) {

            if (readerState.transaction.id == action.transactionId) {

                reduced = State.TransactionDeclined(
                    readerState.card,
                    readerState.session,
                    readerState.result,
                    readerState.transaction,
                    readerState.transactionConfig,
                    action.descriptor
                )

            }

        }

        return reduced

    }

    /**
     * Closes the session. Without the reset beta, Disconnect is submitted directly. With it,
     * analytics.disconnect receives the lambda and a callback that posts DisconnectTransport.
     */
    private fun cancelReading() {

        val notCancelLambda: () -> Unit = {

            eventSink.submit(SessionController.SessionCommand.Disconnect)

        }

        if (!isResetEnabled) {

            notCancelLambda()

            return

        }

        analytics.disconnect(
            notCancelLambda,
            { runOnDispatcher(Action.DisconnectTransport) }
        )

    }

    /**
     * ConfirmFinalAmount accepts only HasFinalAmount and stores the amount together with an empty
     * list. In any other state it goes through keepState.
     */
    private fun reduceFinalAmountConfirmed(
        readerState: ReaderState,
        action: Action.ConfirmFinalAmount
    ): ReaderState {

        return if (readerState is State.HasFinalAmount) {
            State.FinalAmountConfirmed(
                readerState.card,
                readerState.session,
                readerState.result,
                readerState.transaction,
                action.amount,
                emptyList()
            )
        } else {
            keepState(readerState, action)
        }

    }

    /**
     * Handles TransactionAuthorizerFastContactlessRestart on a fast contactless decline of the
     * same transaction. With a reason it fails away from the reader; otherwise the action's
     * transaction restarts from HasFinalAmount. Other states are ignored.
     */
    private fun reduceCardRemoved(
        readerState: ReaderState,
        action: Action.TransactionAuthorizerFastContactlessRestart
    ): ReaderState {

        var reduced = readerState

        if (readerState is State.TransactionAuthFastContactlessDeclined) {

            if (readerState.transaction.id == action.transaction.id) {

                if (readerState.reason != null) {

                    return State.TransactionFailedDetachedFromReader(
                        readerState.card,
                        readerState.session,
                        readerState.result,
                        readerState.transaction,
                        readerState.transactionConfig,
                        action.failure
                    )

                }

                reduced = State.HasFinalAmount(
                    readerState.card,
                    readerState.session,
                    readerState.result,
                    action.transaction
                )

            }

        }

        return reduced

    }

    /**
     * Turns a scheduled event into a packet with the next clock number and sends it with force
     * true. onRunCommand calls this from inside the reducer.
     */
    private fun onMessage(event: ReaderEvent) {

        sendCommand(toCommand(event, clock.next()))

    }

    /**
     * DescriptorFetcherFailed declines a payment at HasFinalAmount with no config. In any other
     * state it goes through keepState.
     */
    private fun reduceFinalAmountDeclined(
        readerState: ReaderState,
        action: Action.DescriptorFetcherFailed
    ): ReaderState {

        return if (readerState is State.HasFinalAmount) {
            State.TransactionDeclined(
                readerState.card,
                readerState.session,
                readerState.result,
                readerState.transaction,
                null,
                action.failure
            )
        } else {
            keepState(readerState, action)
        }

    }

    /**
     * Handles UpdateDescriptorsBatch. It starts the update-descriptor batch with empty payloads
     * and the batch id as its context. After a failed configuration it schedules a retry with the
     * same data instead. Other states go through keepState.
     */
    private fun reduceDescriptorBatchStarted(
        readerState: ReaderState,
        action: Action.UpdateDescriptorsBatch
    ): ReaderState {

        if (readerState is State.FetchUpdateDescriptors) {
            return State.FetchUpdateDescriptorsBatch(readerState.card, readerState.session, readerState.result, action.descriptors, emptyList(), action.batchId)
        }
        return if (readerState is State.ConfigurationFailing) {
            State.ConfigurationRetryScheduled(
                readerState.card,
                readerState.error,
                action.descriptors,
                emptyList(),
                action.batchId
            )
        } else {
            keepState(readerState, action)
        }

    }

    // False while the reader is idle, asleep, disconnecting or disconnected.
    private fun isReaderActive(readerState: ReaderState): Boolean {

        return !(readerState is State.Disconnecting ||
                readerState is State.Disconnected ||
                readerState is State.AttachedToTransport ||
                readerState is State.DisconnectRequested ||
                readerState is State.Connecting ||
                readerState is State.Sleeping ||
                readerState is State.DeepSleep ||
                readerState is State.AwaitingAwake)

    }



    // Resolved once from the user's beta features
    private val isResetEnabled: Boolean by lazy(LazyThreadSafetyMode.NONE) { hasBetaResetFeature() }


    /**
     * Disconnect leaves idle, waiting and processing states alone. From any other state, payments
     * in progress included, the reader starts disconnecting.
     */
    private fun reduceIdleAction(
        state: ReaderState,
        action: Action.Disconnect,
    ): ReaderState {
        val staysInState = state is ReaderState.Idle
                || state is ReaderState.Waiting
                || state is ReaderState.Processing
        return if (staysInState) {
            state
        } else {
            ReaderStateMachine.ReaderState.Disconnecting
        }
    }

    /**
     * Reached through onUpdateDescriptorsDone for states other than a failed or retrying
     * configuration. Entering FetchingBatteryStats makes mutate send KeyMask, which starts the
     * steps that lead back to Configured.
     */
    private fun reduceStartAction(
        state: ReaderState,
        action: Action.UpdateDescriptorsDone,
    ): ReaderState {
        // Both descriptor-fetch variants lead to FetchingBatteryStats with a new session built
        // from defaults, carrying the update check's result (Skipped, or the update to prepare).
        return when (state) {
            is ReaderStateMachine.ReaderState.FetchUpdateDescriptors -> {
                ReaderStateMachine.ReaderState.FetchingBatteryStats(
                    state.card,
                    state.result,
                    ReaderConfigs.createFromDefaults(ReaderSession.HOLDER, null, null, action.descriptor, 3, null)
                )
            }
            is ReaderStateMachine.ReaderState.FetchUpdateDescriptorsBatch -> {
                ReaderStateMachine.ReaderState.FetchingBatteryStats(
                    state.card,
                    state.result,
                    ReaderConfigs.createFromDefaults(ReaderSession.HOLDER, null, null, action.descriptor, 3, null)
                )
            }
            else -> keepState(state, action)
        }
    }

    /**
     * Reads the config at call time, and a missing config, user info or feature list counts as
     * false. isResetEnabled calls this once and keeps the answer.
     */
    private fun hasBetaResetFeature(): Boolean {
        return userConfig?.userInfo?.betaFeatures?.contains("payments-sdk-android-cardreader-reset") ?: false
    }

    // Commands sent through analytics (the reset beta) report a failed update prompt's status.
    private fun reportsStatusErrors(): Boolean = isResetEnabled

    /**
     * Handles DisconnectTransport, the loss of the link. Each listed case decides what survives
     * the drop, and any state not listed becomes Disconnected.
     */
    private fun reduceProcessAction(
        state: ReaderState,
        action: Action.DisconnectTransport,
    ): ReaderState {
        return when (state) {
            is State.UpdateRebooting -> {
                // A drop while rebooting moves the update on to UpdateApplying, which
                // UpdateReconnectAction then turns into UpdateReconnecting.
                ReaderStateMachine.ReaderState.UpdateApplying(
                    state.card,
                    state.session,
                    state.result
                )
            }
            is ReaderStateMachine.ReaderState.AttachedToTransport -> {
                // AttachedToTransport is one of the three predecessors mutate accepts for
                // Connecting. Entering Connecting starts reading with force false.
                ReaderStateMachine.ReaderState.Connecting(lifecycle.address)
            }

            is ReaderStateMachine.ReaderState.Request -> {
                // A drop in a Request state puts the reader in DeepSleep, which CheckSleep later
                // turns back into Connecting.
                ReaderStateMachine.ReaderState.DeepSleep
            }

            is ReaderStateMachine.ReaderState.TransactionValidating -> {
                // Validation continues without the link, with needsSignature set to true.
                // handleDataAction and handleSignatureAction read that flag later.
                ReaderStateMachine.ReaderState.TransactionValidating(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    state.responses,
                    true
                )
            }
            is ReaderStateMachine.ReaderState.TransactionValidated -> {
                // A validated payment also survives the drop, with its last flag set to true.
                ReaderStateMachine.ReaderState.TransactionValidated(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    state.approval,
                    true
                )
            }
            is ReaderStateMachine.ReaderState.TransactionAuthBatchWaiting -> {
                // A held batch authorization turns into a command failure only when a signature
                // was captured; without one the backend's authorization is cancelled (batchLost).
                if (state.onHold != null) {
                    ReaderStateMachine.ReaderState.TransactionAuthFastContactlessCommandFailed(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        state.transactionConfig
                    )
                } else {
                    batchLost(state, ReaderStateMachine.ReaderState.Disconnected)
                }
            }
            is ReaderStateMachine.ReaderState.TransactionAuthBatch -> batchLost(state, ReaderStateMachine.ReaderState.Disconnected)
            // the cancel step goes on without the link: its abort ends the payment detached from the reader
            is ReaderStateMachine.ReaderState.TransactionAuthFcDisplayApprovedMessageFailed -> state
            // the reader's final answer is in (the signature may still be asked on the screen): the approval goes on without the link
            is ReaderStateMachine.ReaderState.TransactionAuthFastContactlessApproved, is ReaderStateMachine.ReaderState.SignatureCollecting -> state
            is ReaderStateMachine.ReaderState.TransactionAuthFastContactlessApproveOnHold -> {
                // the backend's approval went to the reader, whose final answer is lost with the link: the cancel step reverses it
                ReaderStateMachine.ReaderState.TransactionAuthFcDisplayApprovedMessageFailed(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    state.approval
                )
            }
            is ReaderStateMachine.ReaderState.SignatureCollected -> {
                // A collected signature survives the drop, with its last flag set to true.
                ReaderStateMachine.ReaderState.SignatureCollected(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    state.approval,
                    state.label,
                    state.signature,
                    true
                )
            }
            is ReaderStateMachine.ReaderState.TransactionApproved -> {
                // An approved payment completes away from the reader once the link is gone,
                // keeping its approval.
                ReaderStateMachine.ReaderState.TransactionCompletedDetachedFromReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    state.approval
                )
            }
            else -> ReaderStateMachine.ReaderState.Disconnected
        }
    }

    /**
     * Reached through onUpdateDescriptorsFailed when no configuration retry is pending. mutate
     * shows the message, and onMessageShown then yields ConfigurationFailed.
     */
    private fun reduceResultAction(
        state: ReaderState,
        action: Action.UpdateDescriptorsFailed,
    ): ReaderState {
        return when (state) {
            is ReaderStateMachine.ReaderState.FetchUpdateDescriptors -> {
                // A failed update check fails the configuration: the error and message come from the action.
                ReaderStateMachine.ReaderState.ConfigurationFailing(
                    state.card,
                    action.error,
                    action.message
                )
            }
            is ReaderStateMachine.ReaderState.FetchUpdateDescriptorsBatch -> {
                ReaderStateMachine.ReaderState.ConfigurationFailing(
                    state.card,
                    action.error,
                    action.message
                )
            }
            else -> keepState(state, action)
        }
    }

    /**
     * Handles FailGratuity. TransactionStarted or GratuityProvided of the same transaction is
     * declined with the failure and no config. A mismatched id goes through keepState, like any
     * other state.
     */
    private fun reduceTimeoutAction(
        state: ReaderState,
        action: Action.FailGratuity,
    ): ReaderState {
        return when {
            state is ReaderStateMachine.ReaderState.TransactionStarted -> {
                if (state.transaction.id == action.transactionId) {
                    ReaderStateMachine.ReaderState.TransactionDeclined(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        transactionConfig = null,
                        cause = action.failure
                    )
                } else {
                    keepState(state, action)
                }
            }
            state is ReaderStateMachine.ReaderState.GratuityProvided -> {
                if (state.transaction.id == action.transactionId) {
                    ReaderStateMachine.ReaderState.TransactionDeclined(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        transactionConfig = null,
                        cause = action.failure
                    )
                } else {
                    keepState(state, action)
                }
            }
            else -> keepState(state, action)
        }
    }

    private fun reduceCancelAction(
        state: ReaderState,
        action: Action.CancelGratuity,
    ): ReaderState {
        return when (state) {
            is State.UpdateRebooting -> {
                ReaderStateMachine.ReaderState.Disconnecting
            }
            else -> {
                state
            }
        }
    }

    /**
     * Handles FailInstallment the same way for HasGratuityValue and InstallmentSelected. A
     * mismatched id or any other state goes through keepState.
     */
    private fun reduceAbortAction(
        state: ReaderState,
        action: Action.FailInstallment,
    ): ReaderState {
        return when {
            state is ReaderStateMachine.ReaderState.HasGratuityValue -> {
                if (state.transaction.id == action.transactionId) {
                    ReaderStateMachine.ReaderState.TransactionDeclined(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        transactionConfig = null,
                        cause = action.failure
                    )
                } else {
                    keepState(state, action)
                }
            }
            state is ReaderStateMachine.ReaderState.InstallmentSelected -> {
                if (state.transaction.id == action.transactionId) {
                    ReaderStateMachine.ReaderState.TransactionDeclined(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        transactionConfig = null,
                        cause = action.failure
                    )
                } else {
                    keepState(state, action)
                }
            }
            else -> keepState(state, action)
        }
    }

    private fun reduceRetryAction(
        state: ReaderState,
        action: Action.UpdateRebootTimeoutAction,
    ): ReaderState {
        // UpdateApplying keeps its state (the timeout carries no command to send, and the updater's
        // Retry, posted on entering it, moves it to UpdateReconnecting); other Updating states go
        // through keepState, while states outside Updating are returned directly.
        return when (state) {
            is State.UpdateStarted, is State.UpdateBatch, is State.UpdateBatching, is State.UpdateApplying,
            is State.UpdateRebooting, is State.UpdateReconnecting, is State.UpdateFailed -> {
                when (state) {
                    is ReaderStateMachine.ReaderState.UpdateApplying -> state
                    else -> keepState(state, action)
                }
            }
            else -> {
                state
            }
        }
    }

    /**
     * Handles tag 1029. While waiting for gratuity, the status gives the outcome, and on status 0
     * readExpiryDate supplies the value; otherwise the value is 0. Example: status 0x12 gives
     * Canceled with value 0, and status 5 gives GeneralError with value 0. While canceling the
     * gratuity, the payment is declined with the stored cause. Other states ignore the packet.
     */
    private fun reduceStatusCommand(
        state: ReaderState,
        command: Packet,
    ): ReaderState {
        return when (state) {
            is ReaderStateMachine.ReaderState.WaitingForGratuity -> {
                ReaderStateMachine.ReaderState.GratuityProvided(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    null,
                    if (command.status == 0) readExpiryDate(command) else 0L,
                    when (command.status) {
                        0x0 -> PaymentOutcome.Ok
                        0x9 -> PaymentOutcome.Timeout
                        0x12 -> PaymentOutcome.Canceled
                        else -> PaymentOutcome.GeneralError
                    }
                )
            }
            is ReaderStateMachine.ReaderState.CancelingGratuity -> {
                ReaderStateMachine.ReaderState.TransactionDeclined(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    transactionConfig = null,
                    cause = state.cause
                )
            }
            else -> state
        }
    }

    /**
     * FinishConfigurationCommand acts only on ConfigurationResult and stores the named
     * configurations, the update state and the PIN bypass support. Other states ignore it.
     */
    private fun reduceFinishAction(
        state: ReaderState,
        action: Action.FinishConfigurationCommand,
    ): ReaderState {
        return if (state is ReaderStateMachine.ReaderState.ConfigurationResult) {
            ReaderStateMachine.ReaderState.ConfigurationCommunicationFinished(
                state.card,
                action.configurations,
                action.fetcher,
                action.options
            )
        } else {
            state
        }
    }

    /**
     * Handles UpdateSetFailedAction. UpdateFailed is left later through UpdateRestartAction,
     * UpdateRetryAction or StartTransaction, and other states ignore the action.
     */
    private fun reduceCardAction(
        state: ReaderState,
        action: Action.UpdateSetFailedAction,
    ): ReaderState {
        return when (state) {
            is ReaderStateMachine.ReaderState.UpdateFailed -> {
                // A failed update is rebuilt from its own fields only while an update is being prepared;
                // otherwise the same instance is returned.
                if (state.session.subtype is ReaderUpdateStatus.Preparing) {
                    ReaderStateMachine.ReaderState.UpdateFailed(
                        state.card,
                        state.session,
                        state.result,
                        action.error
                    )
                } else {
                    state
                }
            }
            is ReaderStateMachine.ReaderState.UpdateStarted -> {
                // A failure while the update has only started always turns it into UpdateFailed
                // with the action's error.
                ReaderStateMachine.ReaderState.UpdateFailed(state.card, state.session, state.result, action.error)
            }
            else -> state
        }
    }

    /**
     * Records how a card was presented, for tags 33171, 33173 and 33174, by rebuilding the session
     * with that entry method in six states. The rest of each state is carried over, and other
     * states ignore the packet. Example: 33174 in Ready gives Ready whose session has entry method
     * CtlsCardRead.
     */
    private fun reduceCardPresence(
        state: ReaderState,
        entry: CardEntryMethod,
    ): ReaderState {
        return when (state) {
            is ReaderStateMachine.ReaderState.Ready -> {
                ReaderStateMachine.ReaderState.Ready(
                    state.card,
                    createWithDefaults(
                        state.session,
                        entry
                    ),
                    state.result,
                )
            }
            is ReaderStateMachine.ReaderState.WaitingForAmount -> {
                ReaderStateMachine.ReaderState.WaitingForAmount(
                    state.card,
                    createWithDefaults(
                        state.session,
                        entry
                    ),
                    state.result,
                )
            }
            is ReaderStateMachine.ReaderState.TransactionInitializingAlt -> {
                // The rebuilt TransactionInitializingAlt keeps its class, so mutate's guard does
                // not send the init command a second time.
                ReaderStateMachine.ReaderState.TransactionInitializingAlt(
                    state.card,
                    createWithDefaults(
                        state.session,
                        entry
                    ),
                    state.result,
                    state.transaction,
                    state.descriptors,
                    state.context,
                    state.options,
                    state.reason, state.transactionConfig, state.command
                )
            }
            is ReaderStateMachine.ReaderState.TransactionInitialized -> {
                ReaderStateMachine.ReaderState.TransactionInitialized(
                    state.card,
                    createWithDefaults(
                        state.session,
                        entry
                    ),
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    state.context
                )
            }
            is ReaderStateMachine.ReaderState.TransactionMessageFromReader -> {
                ReaderStateMachine.ReaderState.TransactionMessageFromReader(
                    state.card,
                    createWithDefaults(
                        state.session,
                        entry
                    ),
                    state.result,
                    state.transaction,
                    state.cardPrompt,
                    state.transactionConfig,
                    state.context
                )
            }
            // the transaction the payment went on with (ContinueTransaction): read as the initialized one
            is ReaderStateMachine.ReaderState.TransactionUpdated -> ReaderStateMachine.ReaderState.TransactionUpdated(
                state.card, createWithDefaults(state.session, entry), state.result, state.transaction, state.transactionConfig, state.context)

            else -> state
        }
    }

    /**
     * GetCardStatusAction moves ApprovedMessageShown of the same transaction to WaitingCardStatus.
     * mutate then sends a 258 frame once, and reduceInsertedCommand turns the reply into
     * CardPresentStatus.
     */
    private fun reduceVoidAction(
        state: ReaderState,
        action: Action.GetCardStatusAction,
    ): ReaderState {
        return when (state) {
            is ReaderStateMachine.ReaderState.ApprovedMessageShown -> {
                if (state.transaction.id == action.transactionId) {
                    ReaderStateMachine.ReaderState.WaitingCardStatus(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        state.transactionConfig
                    )
                } else {
                    state
                }
            }
            else -> state
        }
    }

    private fun reduceSignatureAction(
        state: ReaderState,
        action: Action.UpdateSetRebootingAction,
    ): ReaderState {
        return when {
            state is State.UpdateStarted || state is State.UpdateBatch || state is State.UpdateBatching || state is State.UpdateApplying ||
                state is State.UpdateRebooting || state is State.UpdateReconnecting || state is State.UpdateFailed -> {
                // The last step sent, UpdateBatch sends the reader's reset and reboots; UpdateRebooting
                // carries the action's run value into the next state.
                when (state) {
                    is ReaderStateMachine.ReaderState.UpdateBatch ->
                        ReaderStateMachine.ReaderState.UpdateRebooting(state.card, state.session, state.result, buildPacket(action.run, clock.next()))
                    is ReaderStateMachine.ReaderState.UpdateRebooting -> {
                        // In UpdateRebooting the builder is stored in UpdateRunCommandAction and
                        // is not sent.
                        ReaderStateMachine.ReaderState.UpdateRunCommandAction(
                            state.card,
                            state.session,
                            state.result,
                            action.run
                        )
                    }
                    else -> keepState(state, action)
                }
            }
            else -> state
        }
    }

    /**
     * Handles tag 33172 by setting the entry method to NotPresented in eight states. Because each
     * state is rebuilt as the same class, mutate's guarded one-time sends are not repeated. Other
     * states ignore the packet.
     */
    private fun reduceNotPresentedCommand(
        state: ReaderState,
        command: Packet,
    ): ReaderState {
        return when (state) {
            is ReaderStateMachine.ReaderState.CardPresentStatus -> {
                // CardPresentStatus stays and now records that no card is presented.
                ReaderStateMachine.ReaderState.CardPresentStatus(
                    state.card,
                    createWithDefaults(state.session, CardEntryMethod.NotPresented),
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                )
            }
            is ReaderStateMachine.ReaderState.Ready -> {
                ReaderStateMachine.ReaderState.Ready(
                    state.card,
                    createWithDefaults(state.session, CardEntryMethod.NotPresented),
                    state.result,
                )
            }
            is ReaderStateMachine.ReaderState.WaitingForAmount -> {
                ReaderStateMachine.ReaderState.WaitingForAmount(
                    state.card,
                    createWithDefaults(state.session, CardEntryMethod.NotPresented),
                    state.result,
                )
            }
            is ReaderStateMachine.ReaderState.TransactionInitializingAlt -> {
                ReaderStateMachine.ReaderState.TransactionInitializingAlt(
                    state.card,
                    createWithDefaults(state.session, CardEntryMethod.NotPresented),
                    state.result,
                    state.transaction,
                    state.descriptors,
                    state.context,
                    state.options,
                    state.reason, state.transactionConfig, state.command,
                )
            }
            is ReaderStateMachine.ReaderState.ShowingRemoveCardMessage -> {
                ReaderStateMachine.ReaderState.ShowingRemoveCardMessage(
                    state.card,
                    createWithDefaults(state.session, CardEntryMethod.NotPresented),
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    state.cardDetails,
                    state.message,
                )
            }
            is ReaderStateMachine.ReaderState.RemoveCardMessageShown -> {
                ReaderStateMachine.ReaderState.RemoveCardMessageShown(
                    state.card,
                    createWithDefaults(state.session, CardEntryMethod.NotPresented),
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    state.cardDetails,
                )
            }
            is ReaderStateMachine.ReaderState.TransactionMessageFromReader -> {
                ReaderStateMachine.ReaderState.TransactionMessageFromReader(
                    state.card,
                    createWithDefaults(state.session, CardEntryMethod.NotPresented),
                    state.result,
                    state.transaction,
                    state.cardPrompt,
                    state.transactionConfig,
                    state.context,
                )
            }
            is ReaderStateMachine.ReaderState.PinEntrance -> {
                ReaderStateMachine.ReaderState.PinEntrance(
                    state.card,
                    createWithDefaults(state.session, CardEntryMethod.NotPresented),
                    state.result,
                    state.transaction,
                    state.pinStatusByte,
                    state.transactionConfig,
                    state.context,
                )
            }
            else -> state
        }
    }

    private fun reduceAuthorizeAction(
        state: ReaderState,
        action: Action.RequestValidation,
    ): ReaderState {
        return when (state) {
            is ReaderStateMachine.ReaderState.TransactionInitializing -> {
                // The command is stamped with clock.next() at reduce time, so reducing the same
                // action twice can produce commands with different timestamps.
                ReaderStateMachine.ReaderState.TransactionAuthorizerFcCompletedDetachedFromReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    action.transactionId,
                    buildPacket(state.builder, clock.next()),
                )
            }
            else -> keepState(state, action)
        }
    }

    /**
     * Handles UpdateRetryAction. UpdateFailed reboots with a packet built now, which mutate sends
     * on entering UpdateRebooting; the following link drop gives UpdateApplying. Other update
     * states go through keepState, and non-update states stay as they are.
     */
    private fun reduceCompleteAction(
        state: ReaderState,
        action: Action.UpdateRetryAction,
    ): ReaderState {
        return when (state) {
            is State.UpdateStarted, is State.UpdateBatch, is State.UpdateBatching, is State.UpdateApplying,
            is State.UpdateRebooting, is State.UpdateReconnecting, is State.UpdateFailed -> {
                when (state) {
                    is ReaderStateMachine.ReaderState.UpdateFailed -> {
                        ReaderStateMachine.ReaderState.UpdateRebooting(
                            state.card,
                            state.session,
                            state.result,
                            buildPacket(action.run, clock.next())
                        )
                    }
                    else -> keepState(state, action)
                }
            }
            else -> state
        }
    }

    private fun reduceInsertedCommand(
        state: ReaderState,
        command: Packet,
    ): ReaderState {
        // Handles tag 258. The reply must carry a zero status and exactly one byte, or the reader
        // disconnects. Example: body [0x01] means CardInserted, and [0x00] or any other single
        // byte means NotPresented.
        return if (command.status != 0 || command.size != 1) {
            ReaderStateMachine.ReaderState.Disconnecting
        } else {
            val cardIsPresent = command[0] == 0x01.toByte()
            val placement = if (cardIsPresent) CardEntryMethod.CardInserted else CardEntryMethod.NotPresented
            // The same reply serves three requests, because mutate sends a 258 frame on entering
            // WaitingCardStatus, FetchingCardPresenceStats and TransactionInitializing.
            when (state) {
                is ReaderStateMachine.ReaderState.WaitingCardStatus -> {
                    ReaderStateMachine.ReaderState.CardPresentStatus(
                        state.card,
                        createWithDefaults(state.session, placement),
                        state.result,
                        state.transaction,
                        state.transactionConfig
                    )
                }
                is ReaderStateMachine.ReaderState.FetchingCardPresenceStats -> {
                    // After the battery and card presence steps, the reader becomes Configured
                    // with the placement recorded.
                    val session = createWithDefaults(state.session, placement)
                    ReaderStateMachine.ReaderState.Configured(state.card, session, state.result)
                }
                is ReaderStateMachine.ReaderState.TransactionInitializing -> {
                    // Initialization continues in TransactionInitializingAlt with no descriptors,
                    // the builder in its context slot, no options, and the stored cancellation as
                    // its reason. mutate then sends the stored command.
                    ReaderStateMachine.ReaderState.TransactionInitializingAlt(
                        state.card,
                        createWithDefaults(state.session, placement),
                        state.result,
                        state.transaction,
                        emptyList(),
                        state.builder,
                        null,
                        state.cancellation,
                        state.transactionConfig,
                        state.command
                    )
                }
                is ReaderStateMachine.ReaderState.Disconnecting -> state
                else -> throw UnexpectedCommandError(state, command)
            }
        }
    }

    /**
     * InitTransactionFailed declines from HasDescriptors, TransactionInitializing or a failed
     * initialization, with no config. In any other state it goes through keepState.
     */
    private fun reduceDeclineAction(
        state: ReaderState,
        action: Action.InitTransactionFailed,
    ): ReaderState {
        return when (state) {
            is ReaderStateMachine.ReaderState.HasDescriptors -> ReaderStateMachine.ReaderState.TransactionDeclined(
                state.card, state.session, state.result, state.transaction, transactionConfig = null, cause = action.error
            )
            is ReaderStateMachine.ReaderState.TransactionInitializing -> {
                ReaderStateMachine.ReaderState.TransactionDeclined(
                    state.card, state.session, state.result,
                    state.transaction, transactionConfig = null, cause = action.error
                )
            }
            is ReaderStateMachine.ReaderState.TransactionInitializationFailed -> {
                ReaderStateMachine.ReaderState.TransactionDeclined(
                    state.card, state.session, state.result,
                    state.transaction, transactionConfig = null, cause = action.error
                )
            }
            else -> keepState(state, action)
        }
    }


    private fun onRequest(state: ReaderState, action: Action.Request): ReaderState {
        if (rejectsActions(state)) {
            if (state is State.Ready) {
                return State.RequestReceived(state.card, state.session, state.result, action.request)
            } else if (state !is ClosedState) {
                return keepState(state, action)
            }
        }
        return state
    }

    /**
     * Only Ready and WaitingForAmount hold a session whose variant can be toggled. Each is rebuilt with
     * the flag applied to its session, and every other state is returned as is.
     */
    private fun setEnabled(state: ReaderState, enabled: Boolean): ReaderState = when (state) {
        is State.Ready -> State.Ready(
            state.card, ReaderConfigs.withVariantDefaults(state.session, enabled, 0, 2, null), state.result
        )

        is State.WaitingForAmount -> State.WaitingForAmount(
            state.card, ReaderConfigs.withVariantDefaults(state.session, enabled, 0, 2, null), state.result
        )

        else -> state
    }

    // Only the transaction the action refers to is moved on.
    private fun onFinishTransaction(state: ReaderState, action: Action.FinishTransaction): ReaderState {
        // Three active states of the same transaction move to TransactionFinishing. Any other
        // state or id is ignored without keepState.
        when (state) {
            is State.TransactionStarted -> if (state.transaction.id == action.transactionId) {
                return State.TransactionFinishing(
                    state.card, state.session, state.result, state.transaction,
                    state.transactionConfig, null
                )
            }

            is State.TransactionAuthorizing -> if (state.transaction.id == action.transactionId) {
                return State.TransactionFinishing(
                    state.card, state.session, state.result, state.transaction,
                    state.transactionConfig, null
                )
            }

            is State.TransactionProcessing -> if (state.transaction.id == action.transactionId) {
                return State.TransactionFinishing(
                    state.card, state.session, state.result, state.transaction,
                    state.transactionConfig, null
                )
            }

            else -> {}
        }
        return state
    }

    /**
     * UpdateAvailable is ignored in the connection states. Elsewhere only Ready takes it, and only
     * when its update subtype is the None object, compared by identity. The session then carries
     * an Available status with an empty list, the version and the size. Ready with another subtype
     * stays as it is, and other states go through keepState.
     */
    private fun onUpdateAvailable(state: ReaderState, action: Action.UpdateAvailable): ReaderState {
        if (rejectsActions(state)) {
            if (state is State.Ready) {
                return if (state.session.subtype === DescriptorUpdateResult.None) {
                    val pending = ReaderUpdateStatus.Available(emptyList(), action.version, action.size)
                    State.Ready(state.card, ReaderConfigs.create(state.session, state.session.entryMethod, pending, state.session.readerState), state.result)
                } else {
                    state
                }
            } else {
                return keepState(state, action)
            }
        }
        return state
    }

    private fun applyStatus(state: ReaderState, packet: Packet): ReaderState {
        // Status packets that arrive outside DisplayingCheckValue (the code shown on the reader) are ignored.
        if (state !is State.DisplayingCheckValue) {
            return state
        }
        // Only status codes 0, 9 and 18 have their own outcome. Any other value, including a
        // negative one, maps to PairingFailed.
        return when (packet.status) {
            0 -> State.CheckValueConfirmed
            9 -> State.CheckValueRejected
            18 -> State.CheckValueTimeout
            else -> State.PairingFailed
        }
    }

    // A command is only executed in the state it belongs to; otherwise it is dropped.
    private fun onRunCommand(state: ReaderState, action: Action.Request): ReaderState {
        // Handles Action.Request, which onEvent builds for events it does not map itself. The
        // state never changes here. When the state fits the event, onMessage sends it from inside
        // the reducer; otherwise the event is only logged. An IdleState in Unknown sends KeyMask
        // instead of itself, and a Response event is sent in every state.
        when (val command = action.request) {
            is IdleState -> if (state !is State.Unknown) {
                logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
            } else {
                onMessage(KeyMask)
            }

            is ConfigurationEvent.BatchCommand -> if (state !is State.ConfigurationBatch) {
                logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
            } else {
                onMessage(command)
            }

            is UpdateCommand -> if (state !is State.FetchUpdateDescriptorsBatch) {
                logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
            } else {
                onMessage(command)
            }

            is ReaderUpdate.Single -> if (state !is DeviceState) {
                logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
            } else {
                onMessage(command)
            }

            is Response -> onMessage(command)

            is ReplyPayload -> if (state !is State.VerifyKey) {
                logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
            } else {
                onMessage(command)
            }

            // The V2 bonder's pairing steps (ReaderBonderV2), each sent in the state the reader's
            // previous reply left: 2049 start, 2050 key, 2051 cipher, 2052 code check, 2053 MAC.
            is PlainData -> if (state !is State.Unauthorized) {
                logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
            } else {
                onMessage(command)
            }

            is KeyData -> if (state !is State.PairingStarted) {
                logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
            } else {
                onMessage(command)
            }

            is CipherData -> if (state !is State.ConfirmShared) {
                logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
            } else {
                onMessage(command)
            }

            is ReaderStopped -> if (state !is State.NonceShared) {
                logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
            } else {
                onMessage(command)
            }

            is DataFrame -> if (state !is State.CheckValueConfirmed) {
                logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
            } else {
                onMessage(command)
            }
        }
        return state
    }

    private fun onActiveResponse(state: ReaderState, action: Action.Response): ReaderState {
        if (rejectsActions(state)) {
            return if (state is State.AwaitingResponse) {
                State.ResponseReceived(state.card, state.session, state.result, action.response)
            } else {
                keepState(state, action)
            }
        }
        return state
    }

    // Collects the response data only when it answers the pending request.
    private fun appendResponse(state: State.ConfigurationBatch, request: Packet?, response: Packet): ReaderState =
        if (request != null && request.type == response.type) {
            State.ConfigurationBatch(
                state.card, state.configuration, state.expected, state.commands + response.bytes, state.context
            )
        } else {
            state
        }

    /**
     * SetTransactionResult moves AwaitingTransactionResult of the same transaction to
     * TransactionResultReceived. A mismatched id goes through keepState, like any other state.
     */
    private fun onSetTransactionResult(state: ReaderState, action: Action.SetTransactionResult): ReaderState {
        if (state is State.AwaitingTransactionResult) {
            if (state.transaction.id == action.transactionId) {
                return State.TransactionResultReceived(
                    state.card, state.session, state.result, state.transaction,
                    action.result, action.details
                )
            }
        }
        return keepState(state, action)
    }

    /**
     * SetSelection turns AwaitingSelection into SelectionMade, keeping its options and context.
     * Other states ignore the action.
     */
    private fun onSetSelection(state: ReaderState, action: Action.SetSelection): ReaderState =
        if (state is State.AwaitingSelection) {
            State.SelectionMade(
                state.card, state.session, state.result, action.selection, state.options, state.context
            )
        } else {
            state
        }

    // Reducers for the actions whose handler is missing here, as the V1 machine reduces the same actions.
    private fun onConfigurationDone(state: ReaderState, action: Action.ConfigurationDone): ReaderState {
        // A configured reader first checks for a software update (ReaderRegistry), then reads its battery.
        val session = ReaderConfigs.createFromDefaults(ReaderSession.HOLDER, null, null, null, 7, null)
        // Any of the four configuration steps moves to FetchUpdateDescriptors with a session built
        // from defaults and the action's configuration. Other states ignore the action.
        return when (state) {
            is State.ConfigurationStarted -> State.FetchUpdateDescriptors(state.card, session, action.configuration)
            is State.ConfigurationBatch -> State.FetchUpdateDescriptors(state.card, session, action.configuration)
            is State.ConfigurationCommunicationFinished -> State.FetchUpdateDescriptors(state.card, session, action.configuration)
            is State.ConfigurationResult -> State.FetchUpdateDescriptors(state.card, session, action.configuration)
            else -> state
        }
    }

    // Wake-up chain: a sleeping reader wakes with its stored data, the registry answers with the
    // decrypted chain, which is handed to the transport; a reader in deep sleep reconnects once ready.
    private fun onWakeUp(state: ReaderState, action: Action.WakeUp): ReaderState =
        if (state is State.Sleeping) State.WakingUp(state.data) else state

    /**
     * The wake-up bytes are handed to AwaitingAwake, whose entry makes mutate submit
     * SessionCommand.WakeUp with them. Connected then leads to Unauthorized.
     */
    private fun onSendWakeupChain(state: ReaderState, action: Action.SendWakeupChain): ReaderState =
        if (state is State.WakingUp) State.AwaitingAwake(action.bytes) else state

    /**
     * CheckSleep reconnects from DeepSleep. mutate accepts DeepSleep as a predecessor of
     * Connecting and starts reading.
     */
    private fun onCheckSleep(state: ReaderState, action: Action.CheckSleep): ReaderState =
        if (state is State.DeepSleep) State.Connecting(lifecycle.address) else state

    /**
     * After a failed configuration, the update check result starts a new descriptor fetch. Other
     * states fall through to reduceStartAction.
     */
    private fun onUpdateDescriptorsDone(state: ReaderState, action: Action.UpdateDescriptorsDone): ReaderState = when (state) {
        is State.ConfigurationFailing -> State.FetchingUpdateDescriptors(state.card, action.descriptor)
        is State.ConfigurationRetryScheduled -> State.FetchingUpdateDescriptors(state.card, action.descriptor)
        else -> reduceStartAction(state, action)
    }

    /**
     * A failed update check during a failed or retrying configuration aborts it with the state's
     * error and the action's message. Other states fall through to reduceResultAction.
     */
    private fun onUpdateDescriptorsFailed(state: ReaderState, action: Action.UpdateDescriptorsFailed): ReaderState = when (state) {
        is State.ConfigurationFailing -> State.ConfigurationAborted(state.card, state.error, action.message)
        is State.ConfigurationRetryScheduled -> State.ConfigurationAborted(state.card, state.error, action.message)
        else -> reduceResultAction(state, action)
    }

    /**
     * HasDescriptors begins initialization. The init packet is built here with its clock number,
     * but mutate first sends a 258 frame, and the init packet goes out only from
     * TransactionInitializingAlt after that reply. Other states go through keepState.
     */
    private fun onInitTransaction(state: ReaderState, action: Action.InitTransaction): ReaderState =
        if (state is State.HasDescriptors) State.TransactionInitializing(
            state.card, state.session, state.result, state.transaction, state.transactionConfig,
            action.option, buildPacket(action.option, clock.next())
        ) else keepState(state, action)

    /**
     * RequestAuth applies only to a transaction the reader confirmed with tag 1153. The authorizer
     * and data are stored for the authorization that follows, and other cases go through
     * keepState.
     */
    private fun onRequestAuth(state: ReaderState, action: Action.RequestAuth): ReaderState =
        if (state is State.TransactionConfirmedByReader && state.transaction.id == action.transactionId) State.TransactionAuthRequired(
            state.card, state.session, state.result, state.transaction, action.authorizer, action.data
        ) else keepState(state, action)

    /**
     * Handles the declined-on-hold decision the way reduceAuthorized handles approval. A running
     * batch holds the decline with detached false, and mutate replays the held packets.
     * OnlinePinEntrance or a state already on hold stays, and others go through keepState.
     */
    private fun onDeclinedOnHold(state: ReaderState, action: Action.TransactionAuthorizerFastContactlessDeclinedOnHold): ReaderState = when (state) {
        is State.TransactionAuthBatch -> State.TransactionAuthFastContactlessDeclinedOnHold(
            state.card, state.session, state.result, state.transaction, state.transactionConfig, action.decline, false
        )
        is State.TransactionAuthBatchStandby -> State.TransactionAuthFastContactlessDeclinedOnHold(
            state.card, state.session, state.result, state.transaction, state.transactionConfig, action.decline, false
        )
        is State.OnlinePinEntrance, is State.TransactionAuthFastContactlessDeclinedOnHold -> state
        else -> keepState(state, action)
    }

    /**
     * Handles UpdateSetInProgressAction outside the connection states. An UpdateStarted that is
     * still Preparing enters InProgress with no sent packets, the action's steps and its progress.
     * A started update past Preparing stays as it is, and other states go through keepState.
     */
    private fun onUpdateSetInProgressAction(state: ReaderState, action: Action.UpdateSetInProgressAction): ReaderState = when {
        rejectsActions(state) -> when (state) {
            is State.UpdateStarted -> {
                val preparing = state.session.subtype
                if (preparing is ReaderUpdateStatus.Preparing) State.UpdateStarted(
                    state.card,
                    ReaderConfigs.createWithDefaults(state.session, null, ReaderUpdateStatus.InProgress(emptyList(), action.steps, action.progress ?: preparing.reader), null, 5, null),
                    state.result
                ) else state
            }
            else -> keepState(state, action)
        }
        else -> state
    }

    /**
     * UpdateRunCommandAction turns UpdateBatch into UpdateBatching with the builder, which mutate
     * builds and sends once. applyStatusUpdate handles the matching reply.
     */
    private fun onUpdateRunCommandAction(state: ReaderState, action: Action.UpdateRunCommandAction): ReaderState = when {
        rejectsActions(state) -> when (state) {
            is State.UpdateBatch -> State.UpdateBatching(card = state.card, session = state.session, result = state.result, command = action.run)
            else -> keepState(state, action)
        }
        else -> state
    }

    /**
     * UpdateSetBatchAction moves a started update to UpdateBatch, where it waits for its first
     * UpdateRunCommandAction. Other states go through keepState.
     */
    private fun onUpdateSetBatchAction(state: ReaderState, action: Action.UpdateSetBatchAction): ReaderState = when {
        rejectsActions(state) -> when (state) {
            is State.UpdateStarted -> State.UpdateBatch(state.card, state.session, state.result)
            else -> keepState(state, action)
        }
        else -> state
    }

    /**
     * UpdateRestartAction rebuilds a started update that is still Preparing as a new instance with
     * the same fields, and restarts a failed update. Other states ignore the action.
     */
    private fun onUpdateRestartAction(state: ReaderState, action: Action.UpdateRestartAction): ReaderState = when {
        state is State.UpdateStarted ->
            if (state.session.subtype is ReaderUpdateStatus.Preparing) State.UpdateStarted(state.card, state.session, state.result) else state
        state is State.UpdateFailed -> State.UpdateStarted(state.card, state.session, state.result)
        else -> state
    }

    /**
     * After the reboot, UpdateApplying reconnects, and mutate starts reading with force true on
     * entering UpdateReconnecting.
     */
    private fun onUpdateReconnectAction(state: ReaderState, action: Action.UpdateReconnectAction): ReaderState = when {
        !rejectsActions(state) -> state
        state is State.UpdateApplying -> State.UpdateReconnecting(state.card, state.session, state.result)
        else -> keepState(state, action)
    }

    /**
     * RemoveCardAction finishes card removal from three states of the same transaction, and
     * ShowThankYouMessageAction needs the resulting CardIsRemoved. The cast runs only after one of
     * the three type checks has passed.
     */
    private fun onRemoveCard(state: ReaderState, action: Action.RemoveCardAction): ReaderState =
        if ((state is State.CardPresentStatus || state is State.ApprovedMessageShown || state is State.RemoveCardMessageShown) &&
            (state as PaymentState).transaction.id == action.transactionId
        ) State.CardIsRemoved(state.card, state.session, state.result, state.transaction, state.transactionConfig)
        else state

    /**
     * ContinueTransaction swaps the transaction of an initialized payment and keeps its config and
     * context. The 1153 and card-presence handlers list TransactionUpdated next to
     * TransactionInitialized. Other states ignore the action.
     */
    private fun onUpdateTransaction(state: ReaderState, action: Action.UpdateTransaction): ReaderState =
        if (state is State.TransactionInitialized) State.TransactionUpdated(
            card = state.card, session = state.session, result = state.result,
            transaction = action.transaction, transactionConfig = state.transactionConfig, context = state.context
        ) else state

    /**
     * Picks the reducer for the action. The when is an expression over the sealed Action class, so
     * adding an Action subclass without a branch fails to compile. Several reducers have effects:
     * they call clock.next(), send through sendEventToSink or onMessage, or report through the
     * crash reporter, so reducing the same action twice repeats those effects.
     */
    fun reduce(state: ReaderState, action: Action): ReaderState = when (action) {
        is Action.Connect -> reduceToIdle(state, action)
        is Action.Disconnect -> reduceIdleAction(state, action)
        is Action.DisconnectTransport -> reduceProcessAction(state, action)
        is Action.Connected -> reduceToDone(state, action)
        is Action.AwaitingRx -> applySleep(state, action)
        is Action.SetEncryption -> handleReaderEvent(state, action)
        is Action.SetKeyIsInvalid -> handleDeviceAction(state, action)
        is Action.CommandTimeout -> applyFailure(state, action)
        is Action.CommandNotSent -> applyError(state, action)
        is Action.StartConfiguration -> reduceWithPin(state, action)
        is Action.ConfigurationBatch -> reduceConfigurationBatch(state, action)
        is Action.ConfigurationBatchResult -> reduceConfigurationBatchCompleted(state, action)
        is Action.FinishConfigurationCommand -> reduceFinishAction(state, action)
        is Action.ConfigurationFailed -> reduceReceipt(state, action)
        is Action.ConfigurationDone -> onConfigurationDone(state, action)
        is Action.SetNotConfiguredState -> handleConnectAction(state, action)
        is Action.UpdateDescriptorsBatch -> reduceDescriptorBatchStarted(state, action)
        is Action.UpdateDescriptorsDone -> onUpdateDescriptorsDone(state, action)
        is Action.UpdateDescriptorsFailed -> onUpdateDescriptorsFailed(state, action)
        is Action.StartTransaction -> applyStateUpdate(state, action)
        is Action.TransactionApproved -> updateTransaction(state, action)
        is Action.DescriptorFetcherBatch -> reduceDescriptorsFetched(state, action)
        is Action.DescriptorFetcherFailed -> reduceFinalAmountDeclined(state, action)
        is Action.SetHasDescriptors -> handleCardAction(state, action)
        is Action.RequestGratuity -> applyStatusUpdate(state, action)
        is Action.CancelGratuity -> applyConfirm(state, action)
        is Action.FailGratuity -> reduceTimeoutAction(state, action)
        is Action.SetGratuityValue -> handleSessionAction(state, action)
        is Action.ShowGratuityErrorMessage -> applyAmountUpdate(state, action)
        is Action.FailInstallment -> reduceAbortAction(state, action)
        is Action.SetFinalAmount -> handleTransactionUpdate(state, action)
        is Action.InitTransaction -> onInitTransaction(state, action)
        is Action.RequestAuth -> onRequestAuth(state, action)
        is Action.RequestValidation -> applyCardAction(state, action)
        is Action.SetTransactionResult -> onSetTransactionResult(state, action)
        is Action.InitTransactionFailed -> reduceDeclineAction(state, action)
        is Action.TransactionAuthorizerFastContactLessRequest ->
            applyCancelRequest(state, action)

        is Action.TransactionAuthorizerFastContactlessAbort ->
            applyReversal(state, action)

        is Action.TransactionAuthorizerFcCompletedDetachedFromReader ->
            reduceDetachedCompletion(state, action)

        is Action.TransactionAuthorizerFastContactlessFailed ->
            reduceCardEntered(state, action)

        is Action.TransactionAuthorizerFailed -> applyCompletion(state, action)
        is Action.WakeUp -> onWakeUp(state, action)
        is Action.SendWakeupChain -> onSendWakeupChain(state, action)
        is Action.TransactionAuthorizerBatchDone -> applyReset(state, action)
        is Action.TransactionAuthorizerRunCommand -> reduceBusy(state, action)
        is Action.TransactionAuthorizerFastContactlessApproveOnHold ->
            reduceAuthorized(state, action)

        is Action.TransactionAuthorizerFastContactlessDeclinedOnHold ->
            onDeclinedOnHold(state, action)

        is Action.TransactionAuthorizerFastContactlessRestart ->
            reduceCardRemoved(state, action)

        is Action.GetCardStatusAction -> reduceVoidAction(state, action)
        is Action.ShowRemoveCardMessageAction -> applyCardholderChoice(state, action)
        is Action.SetTransactionValidated -> handleSignatureAction(state, action)
        is Action.TransactionValidationRestart -> reducePaymentStarted(state, action)
        is Action.SetValidationFailed -> handleDataAction(state, action)
        is Action.TransactionRequireSignature -> reduceSignatureRequested(state, action)
        is Action.TransactionSignatureCollected -> reduceSignature(state, action)
        is Action.FinishTransaction -> onFinishTransaction(state, action)
        is Action.TransactionSignatureFailedAction -> reduceCompleted(state, action)
        is Action.ShowApprovedMessageAction -> applyTransactionMatch(state, action)
        is Action.SetApprovedMessageShownAction -> handleTransactionMatch(state, action)
        is Action.ShowPaymentCanceledMessageAction -> applyPinRequest(state, action)
        is Action.ShowThankYouMessageAction -> applyTransactionConfirm(state, action)
        is Action.CompleteTransactionAction -> reduceTransactionResult(state, action)
        is Action.CancelTransaction -> applyCardCommand(state, action)
        is Action.SetSerialNumber -> handlePaymentAction(state, action)
        is Action.SetReaderName -> applyCardSelected(state, action)
        is Action.StopTransactionAction -> applyCompletion(state, action)
        is Action.CheckSleep -> onCheckSleep(state, action)
        is Action.SetUpdatingAction -> handleDisplayAction(state, action)
        is Action.UpdateSetInProgressAction -> onUpdateSetInProgressAction(state, action)
        is Action.UpdateRunCommandAction -> onUpdateRunCommandAction(state, action)
        is Action.UpdateAvailable -> onUpdateAvailable(state, action)
        is Action.UpdateSetFailedAction -> reduceCardAction(state, action)
        is Action.Request -> onRunCommand(state, action)
        is Action.UpdateSetBatchAction -> onUpdateSetBatchAction(state, action)
        is Action.Response -> onResponse(state, action)
        is Action.UpdateSetRebootingAction -> reduceSignatureAction(state, action)
        is Action.UpdateRestartAction -> onUpdateRestartAction(state, action)
        is Action.UpdateReconnectAction -> onUpdateReconnectAction(state, action)
        is Action.SetSelection -> onSetSelection(state, action)
        is Action.SelectInstallment -> applyInstallmentChoice(state, action)
        is Action.WaitForInstallment -> applyTransactionOutcome(state, action)
        is Action.TransactionAuthorizerBatch -> applyPaymentResult(state, action)
        is Action.UpdateRebootTimeoutAction -> reduceRetryAction(state, action)
        is Action.RemoveCardAction -> onRemoveCard(state, action)
        is Action.UpdateTransaction -> onUpdateTransaction(state, action)
        is Action.Finish -> applyFinish(state, action)
        is Action.Finished -> applyFinished(state, action)
        is Action.ConfirmFinalAmount -> reduceFinalAmountConfirmed(state, action)
        is Action.UpdateRetryAction -> reduceCompleteAction(state, action)
    }

    /**
     * The primary screen reports the transport type analytics holds now, and the secondary screen
     * below reports the one it held before.
     */
    override fun getPrimaryScreen(): ReaderType2? =
        analytics.transportType

    override fun getSecondaryScreen(): ReaderType2? =
        analytics.previousTransportType


    // Maps each scheduled command to the matching state machine action.
    override fun onEvent(event: ReaderEvent): Boolean {


        // Logs the event's class before mapping it. Each mapped branch returns the Boolean from
        // processAction, and three payment actions throw AssertionError because external readers
        // do not support them.
        logger.d("Scheduling command ${event::class.java.simpleName}")

        /**
         * Branches are tested top to bottom and the first matching type wins. If an event class
         * implements more than one of these types, moving a branch changes which Action it
         * becomes. The else fallback catches every type not listed.
         */
        return when (event) {
            is ReaderReady -> processAction(Action.CheckSleep)
            is ActiveState -> processAction(Action.Connect)
            is ClosedState -> processAction(Action.Disconnect)
            is ReaderEvent.IdleEvent -> processAction(Action.WakeUp)
            is ResponseData -> processAction(Action.SendWakeupChain(event.data))
            is ChannelAvailable -> processAction(Action.SetEncryption(event.channel))
            is ChannelMissing -> processAction(Action.SetKeyIsInvalid)

            is ConfigurationEvent.Start ->  processAction(Action.StartConfiguration(event.tag, event.config))
            is ConfigurationEvent.Batch -> processAction(Action.ConfigurationBatch(event.commands, event.conversationContext))
            is ConfigurationEvent.BatchResult -> processAction(Action.ConfigurationBatchResult(event.results, event.conversationContext))
            is ConfigurationEvent.Finish -> processAction(Action.FinishConfigurationCommand(event.namedCommands, event.updateStatus, event.pinBypassStatus))
            is ConfigurationEvent.Done ->  processAction(Action.ConfigurationDone(event.result))
            is ConfigurationEvent.Failed ->  processAction(Action.ConfigurationFailed(event.error, event.tag))
            is ConfigurationEvent.NotConfigured -> processAction(Action.SetNotConfiguredState)


            is ReaderUpdateEvent.StartSoftwareUpdate -> processAction(Action.UpdateDescriptorsBatch(event.context, event.parts))
            is ReaderUpdateEvent.StatusChanged -> processAction(Action.UpdateDescriptorsDone(event.status))
            is ReaderUpdateEvent.ConfigFailure -> processAction(Action.UpdateDescriptorsFailed(event.error, event.message))


            is ReaderPaymentAction.TransactionCreated -> processAction(Action.StartTransaction(event.transaction))
            is ReaderPaymentAction.ReaderUpdated -> processAction(Action.TransactionApproved(event.id, event.status))


            is ReaderUpdate.Items -> processAction(Action.DescriptorFetcherBatch(event.items))
            is ReaderUpdate.Chunks -> processAction(Action.SetHasDescriptors(event.byteChunks))
            is ReaderUpdate.Result2 -> processAction(Action.DescriptorFetcherFailed(event.result))


            is GratuityEffect.RequestGratuity -> processAction(Action.RequestGratuity(event.transaction, event.request, event.amount, event.customAmountAllowed, event.requestBuilder))
            is GratuityEffect.SetGratuityValue -> processAction(Action.SetGratuityValue(event.transaction))
            is GratuityEffect.ShowErrorMessage -> processAction(Action.ShowGratuityErrorMessage(event.transactionId, event.message, event.error))
            is GratuityEffect.CancelGratuity -> processAction(Action.CancelGratuity(event.transactionId, event.reason))
            is GratuityEffect.GratuityFailed -> processAction(Action.FailGratuity(event.transactionId, event.reason))


            is PaymentEvent.PromptRequest -> processAction(Action.WaitForInstallment(event.id, event.transactions, event.message))
            is PaymentEvent.TransactionReady -> processAction(Action.SelectInstallment(event.id, event.transaction))
            is PaymentEvent.TransactionCreated -> processAction(Action.SetFinalAmount(event.transaction))
            is PaymentEvent.PaymentFailure -> processAction(Action.FailInstallment(event.id, event.error))


            is PaymentFlow.PaymentFlowEvent.ReaderResultEvent -> processAction(Action.InitTransaction(event.result, event.tag))
            is PaymentFlow.PaymentFlowEvent.TransactionPrepared -> processAction(Action.RequestAuth(event.transactionId, event.config, event.payloads))
            is PaymentFlow.PaymentFlowEvent.TransactionCompleted -> processAction(Action.RequestValidation(event.transactionId, event.config, event.payloads))
            is PaymentFlow.PaymentFlowEvent.TransactionCancelled -> processAction(Action.InitTransactionFailed(event.transaction))


            is TransactionResult -> processAction(Action.TransactionAuthorizerFailed(event.id, event.status, event.isApproved))
            is TransactionSnapshot -> processAction(Action.TransactionAuthorizerBatch(event.id, event.payloads, event.context, event.request, event.result))
            is AuthorizationRef -> processAction(Action.TransactionAuthorizerRunCommand(event.authId, event.authorization))
            is PaymentIdHolder -> processAction(Action.TransactionAuthorizerBatchDone(event.paymentId))
            is TransactionId -> processAction(Action.TransactionAuthorizerFastContactLessRequest(event.transactionId))
            is ReceiptRef -> processAction(Action.TransactionAuthorizerFastContactlessApproveOnHold(event.transactionId, event.receipt))
            is CardReaderRef -> processAction(Action.TransactionAuthorizerFastContactlessDeclinedOnHold(event.reader.id, event.readerInfo))
            is CardInputRef -> processAction(Action.TransactionAuthorizerFastContactlessAbort(event.transactionId, event.cardInput))
            is RefundRef -> processAction(Action.TransactionAuthorizerFcCompletedDetachedFromReader(event.refundId, event.refundInfo))
            is CardReaderInput -> processAction(Action.TransactionAuthorizerFastContactlessRestart(event.reader, event.input))
            is CardInputIdRef -> processAction(Action.TransactionAuthorizerFastContactlessFailed(event.cardInputId, event.cardInput))


            is TransactionEvent.TransactionCancelled -> processAction(Action.GetCardStatusAction(event.id))
            is TransactionEvent.TransactionStatusChanged -> processAction(Action.ShowRemoveCardMessageAction(event))
            is TransactionFailed -> processAction(Action.SetValidationFailed(event.transactionId, event.result))
            is GratuityRequest -> processAction(Action.SetTransactionValidated(event.requestId, event.gratuity))
            is TransactionErrorResult -> processAction(Action.TransactionValidationRestart(event.source, event.result))
            is TransactionEvent.TransactionCompleted -> processAction(Action.RemoveCardAction(event.id))

            is ReaderPaymentAction.PaymentUpdated -> processAction(Action.TransactionRequireSignature(event.id, event.tag, event.reader, event.status))
            is ReaderPaymentAction.ReaderFailed -> processAction(Action.TransactionSignatureCollected(event.id, event.config))
            is TransactionOutcome -> processAction(Action.TransactionSignatureFailedAction(event.transactionId, event.result))

            is GratuityResult.GratuityError -> processAction(Action.ShowApprovedMessageAction(event.transactionId, event.message))
            is GratuityResult.GratuityCancelled -> processAction(Action.SetApprovedMessageShownAction(event.transactionId))

            is PaymentResult.PaymentResultMessage -> processAction(Action.ShowPaymentCanceledMessageAction(event.id, event.message))
            is ThankYouEffect.ShowThankYou -> processAction(Action.ShowThankYouMessageAction(event.transactionId, event.message))

            is ReaderPaymentAction.TransactionCompleted -> processAction(Action.CompleteTransactionAction(event.id))
            is ReaderPaymentAction.ErrorOccurred -> processAction(Action.CancelTransaction(event.id, event.error))
            is ReaderPaymentAction.ReaderConnected -> throw AssertionError("Not supported by external readers")
            is ReaderPaymentAction.AccessibilityConfigured -> throw AssertionError("Not supported by external readers")
            is ReaderPaymentAction.TransactionCancelled -> throw AssertionError("Not supported by external readers")


            is FinishedAction -> processAction(Action.SetSerialNumber(event.value))
            is PendingAction -> processAction(Action.SetReaderName(event.value))
            is CompleteState -> processAction(Action.StopTransactionAction)
            is ProcessingAction -> processAction(Action.SetUpdatingAction(event.value))
            is ReaderUpdateAction.Fail -> processAction(Action.UpdateSetFailedAction(event.error))
            is ReaderUpdateAction.Restart -> processAction(Action.UpdateSetBatchAction)
            is ReaderUpdateAction.Verify -> processAction(Action.UpdateSetInProgressAction(event.steps, event.reader))
            is ReaderUpdateAction.SendPacket -> processAction(Action.UpdateRunCommandAction(event.packetBuilder))
            is ReaderUpdateAction.Complete -> processAction(Action.UpdateSetRebootingAction(event.packetBuilder))
            is ReaderUpdateAction.Cancel -> processAction(Action.UpdateRestartAction)
            is ReaderUpdateAction.Retry -> processAction(Action.UpdateReconnectAction)
            is ReaderUpdateAction.Finish -> processAction(Action.UpdateRebootTimeoutAction)
            is PaymentAction.PaymentActionBase.ContinueTransaction -> processAction(Action.UpdateTransaction(event.transaction))

            else -> {
                // An event with no mapping becomes Action.Request, which onRunCommand sends to the
                // reader only if the current state fits it.
                !processAction(Action.Request(event))
            }
        }
    }


    /**
     * Returns the read-only view of stateFlow, which is the same object on every call.
     */
    override fun getState(): Observable<ReaderState> {
        return state
    }




    /**
     * Registered as stateFlow's change callback and given the old and the new state. It registers
     * and removes observers, sends the frame that belongs to the new state, posts follow-up
     * actions and refuses a few transitions. Guards of the form oldState !is X stop a state that
     * is rebuilt as the same class, for example by a card-presence packet, from sending its frame
     * twice. States without a guard send on every entry.
     */
    fun mutate(oldState: ReaderState, newState: ReaderState) {
        when (newState) {
            State.AttachedToTransport -> {
                // A reader that reached a Cancelled state cannot be attached again, and this
                // throws before any observer is added.
                if (oldState is ReaderState.Cancelled) {
                    throw AssertionError("The state transition is not allowed")
                }
                // Both observers are registered with dispatcher as their context, the same
                // dispatcher runOnDispatcher posts to.
                userConfigStore.addObserverWithContext(configFlow, dispatcher)
                eventSink.state.addObserverWithContext(eventFlow, dispatcher)
            }
            is State.UpdateReconnecting, is State.Connecting -> {
                // Connecting is only reachable from DeepSleep, AttachedToTransport or
                // UpdateApplying. Any other predecessor throws before reading starts.
                if (oldState !is State.DeepSleep && oldState !is State.AttachedToTransport && oldState !is State.UpdateApplying) {
                    throw AssertionError("The state transition is not allowed")
                }
                // force is true only after an update reboot, when the new state is
                // UpdateReconnecting.
                startReading(newState is State.UpdateReconnecting)
            }
            is State.Unknown -> {
                // VerifyKey moves to Unknown only when the reader accepts the key check: the
                // verified cipher then encrypts the link, as after pairing.
                if (oldState is State.VerifyKey) {
                    // VerifyKey's stored cipher is submitted once the reader has accepted the key
                    // check.
                    sendEventToSink(oldState.challenge)
                }
            }
            is State.VerifyKey -> {
                // The key check frame goes out when DatecsV2ChannelReaderRegistry answers this
                // state with the stored key's check value (ReplyPayload, sent by onRunCommand):
                // one request at a time, as the transport takes no second one while waiting.
            }
            is State.ConfigurationStarting -> {
                // Shows the configuration name in a 1281 frame with the text from encodeText, and
                // onMessageShown receives the acknowledgement. The displayed texts below use the
                // same frame shape.
                sendCommand(
                    FrameWriter(clock.next(), 1281).withPayload(
                        encodeText(newState.name, align = 3)
                    )
                    .build()
                )
            }
            is State.Resetting -> {
                // Resetting sends a 256 frame and posts DisconnectTransport without waiting for a
                // reply, so reduceProcessAction treats the reset as a dropped link.
                sendCommand(FrameWriter(clock.next(), 256).build())
                runOnDispatcher(Action.DisconnectTransport)
            }
            is State.ConfigurationFailing -> {
                // Shows the failure message, and onMessageShown then yields ConfigurationFailed.
                sendCommand(
                    FrameWriter(clock.next(), 1281).withPayload(
                        encodeText(newState.message, align = 3)
                    ).build()
                )
            }
            is State.AwaitingAwake -> {
                // The wake-up bytes go straight to eventSink rather than through sendCommand, so
                // the reset beta's routing through analytics does not apply here.
                eventSink.submit(SessionController.SessionCommand.WakeUp(newState.challenge))
            }
            is State.FetchingBatteryStats -> {
                // The battery step sends KeyMask, and onReaderConnected takes the reply in
                // FetchingBatteryStats.
                sendCommand(toCommand(KeyMask, clock.next()))
            }
            is State.FetchingCardPresenceStats -> {
                // Sends a 258 frame, and reduceInsertedCommand turns the reply into Configured.
                sendCommand(FrameWriter(clock.next(), 258).build())
            }
            is State.SwitchingToReady -> {
                if (oldState !is State.SwitchingToReady) {
                    sendCommand(
                        FrameWriter(clock.next(), 1281).withPayload(
                            encodeText(newState.reason, align = 3)
                        ).build()
                    )
                }
            }
            is State.SwitchingToWaitingForAmount -> {
                if (oldState !is State.SwitchingToWaitingForAmount) {
                    sendCommand(
                        FrameWriter(clock.next(), 1281).withPayload(
                            encodeText(newState.reason, align = 3)
                        ).build()
                    )
                }
            }
            is State.TransactionInitializing -> {
                if (oldState !is State.TransactionInitializing) {
                    // Card presence is checked first. The init packet built in onInitTransaction
                    // waits in the state until reduceInsertedCommand moves it to
                    // TransactionInitializingAlt.
                    sendCommand(FrameWriter(clock.next(), 258).build())
                }
            }
            is State.TransactionInitializingAlt -> {
                // the init command, built with its number when the transaction started initializing
                if (oldState !is State.TransactionInitializingAlt) newState.command?.let { sendCommand(it) }
            }
            is State.WaitingForGratuity -> {
                if (oldState !is State.WaitingForGratuity) {
                    // A WaitingForGratuity state without a command throws, and the packet is sent
                    // with force false.
                    val xml = newState.command
                        ?: throw AssertionError("In app tipping not implemented for reader")
                    sendCommand(xml, false)
                }
            }
            is State.CancelingGratuity -> {
                if (oldState !is State.CancelingGratuity) {
                    // A 1030 frame cancels the gratuity prompt, and the 1029 reply declines
                    // through reduceStatusCommand.
                    sendCommand(FrameWriter(clock.next(), 1030).build())
                }
            }
            is State.ShowingGratuityErrorMessage -> {
                if (oldState !is State.ShowingGratuityErrorMessage) {
                    // Sent once. The acknowledgement yields GratuityErrorMessageShown, or a
                    // decline when the state holds a cause.
                    sendCommand(
                        FrameWriter(clock.next(), 1281).withPayload(
                            encodeText(newState.message, align = 3)
                        ).build()
                    )
                }
            }
            is State.ShowingWaitingForInstallmentMessage -> {
                if (oldState !is State.ShowingWaitingForInstallmentMessage) {
                    // Sent once. onMessageShown chooses between the installment prompt and a
                    // decline according to the state's reason.
                    sendCommand(
                        FrameWriter(clock.next(), 1281).withPayload(
                            encodeText(newState.message, align = 3)
                        ).build()
                    )
                }
            }
            is State.DisplayApprovedMessage -> {
                if (oldState !is State.DisplayApprovedMessage) {
                    // Sent once. onMessageShown has no case for DisplayApprovedMessage, so the
                    // state waits for SetApprovedMessageShownAction.
                    sendCommand(FrameWriter(clock.next(), 1281).withPayload(encodeText(newState.message, align = 3)).build())
                }
            }
            is State.TransactionAuthBatchWaiting -> {
                if (oldState !is State.TransactionAuthBatchWaiting) {
                    // The pending builder becomes a packet here with the next clock number.
                    // reduceBusy sets it on both of its entry paths.
                    sendCommand(buildPacket(newState.pendingCommand!!, clock.next()))
                }
            }
            is State.PinEntranceCanceledByApp, is State.OnlinePinEntranceCanceledByApp -> {
                if (oldState !is State.PinEntranceCanceledByApp && oldState !is State.OnlinePinEntranceCanceledByApp) {
                    // One 1027 frame serves both PIN variants, and moving between them sends
                    // nothing new. applyTransactionStep takes the reply.
                    sendCommand(FrameWriter(clock.next(), 1027).build())
                }
            }
            is State.SignatureCollecting -> {
                // Sent on every entry, with an empty text when the message is null.
                sendCommand(
                    FrameWriter(clock.next(), 1281).withPayload(
                        encodeText(newState.message ?: "", align = 3)
                    ).build()
                )
            }
            is State.WaitingCardStatus -> {
                if (oldState !is State.WaitingCardStatus) {
                    // Sent once per entry into WaitingCardStatus, and reduceInsertedCommand
                    // answers with CardPresentStatus.
                    sendCommand(FrameWriter(clock.next(), 258).build())
                }
            }
            is State.ShowingRemoveCardMessage -> {
                if (oldState !is State.ShowingRemoveCardMessage) {
                    // Sent once, so a 33172 packet that rebuilds this state does not resend the
                    // text.
                    sendCommand(FrameWriter(clock.next(), 1281).withPayload(encodeText(newState.message, align = 3)).build())
                }
            }
            is State.ShowingApprovedMessage -> {
                // The approved, thank-you and payment-canceled texts are sent on every entry,
                // because these states have no guard.
                sendCommand(
                    FrameWriter(clock.next(), 1281).withPayload(
                        encodeText(newState.message, align = 3)
                    ).build()
                )
            }
            is State.ShowingThankYouMessage -> {
                sendCommand(
                    FrameWriter(clock.next(), 1281).withPayload(
                        encodeText(newState.message, align = 3)
                    ).build()
                )
            }
            is State.ShowingPaymentCanceledMessage -> {
                sendCommand(
                    FrameWriter(clock.next(), 1281).withPayload(
                        encodeText(newState.message, align = 3)
                    ).build()
                )
            }
            is State.TransactionAuthBatchDone, is State.TransactionAuthFastContactlessApproveOnHold,
            is State.TransactionAuthFastContactlessDeclinedOnHold -> {
                // Packets left over from the batch are handled as responses
                when (oldState) {
                    is State.TransactionAuthBatch -> {
                        // Packets that arrived during the batch but were not consumed (its held-back
                        // commands, not the replies) are replayed as responses, in their original order.
                        // Their request is null because no single command can be matched to them.
                        oldState.commands.map { Action.Response(null, it) }.forEach {
                            // Posting the held packets rather than reducing them here keeps the
                            // replay outside the change that is still in progress.
                            runOnDispatcher(it)
                        }
                    }
                    is State.TransactionAuthBatchStandby -> {
                        oldState.commands.map { Action.Response(null, it) }.forEach {
                            runOnDispatcher(it)
                        }
                    }
                }
            }
            is State.TransactionCanceling -> {
                // 1027 is sent once on entering TransactionCanceling. A stored 1154 packet or a
                // card-kind update rebuilds the state without resending the frame.
                if (oldState !is State.TransactionCanceling) {
                    sendCommand(FrameWriter(clock.next(), 1027).build())
                }
            }
            is State.TransactionCanceled -> {
                if (oldState is State.TransactionCanceling) {
                    // A 1154 packet stored while canceling is replayed once TransactionCanceled is
                    // entered, where applyCardReadResult turns it into a decline.
                    oldState.response?.let { runOnDispatcher(Action.Response(null, it)) }
                }
            }
            is State.SwitchingToUpdating -> {
                if (oldState !is State.SwitchingToUpdating) {
                    // Shows the version text once, and the acknowledgement yields UpdateStarted.
                    sendCommand(
                        FrameWriter(clock.next(), 1281).withPayload(
                            encodeText(newState.message, align = 3)
                        ).build()
                    )
                }
            }
            is State.UpdateBatching -> {
                if (oldState !is State.UpdateBatching) {
                    // Built now from the stored builder with the next clock number, and
                    // applyStatusUpdate handles the matching reply.
                    sendCommand(buildPacket(newState.command!!, clock.next()))
                }
            }
            is State.UpdateRebooting -> {
                if (oldState !is State.UpdateRebooting) {
                    // The reboot packet was built when the state was created, in
                    // reduceSignatureAction or reduceCompleteAction.
                    sendCommand(newState.command)
                }
            }
            is State.DetachedFromReader -> {
                if (oldState !is State.DetachedFromReader) {
                    // the link is left too: the readers manager connects the reader again for the next payment
                    cancelReading()
                    // Posting DisconnectTransport after cancelReading moves the state through
                    // reduceProcessAction without waiting for the transport's own report.
                    runOnDispatcher(Action.DisconnectTransport)
                }
            }
            is State.TransactionFailedDetachedFromReader -> {
                if (oldState !is State.TransactionFailedDetachedFromReader) {
                    // A payment that failed away from the reader drops the link the same way, but
                    // does not close the session first.
                    runOnDispatcher(Action.DisconnectTransport)
                }
            }
            is ReaderState.Waiting -> {
                // Every entry into a Waiting state closes the session.
                cancelReading()
            }
            is ReaderState.Processing -> {
                // Processing states detach both observers, reversing the registration made on
                // AttachedToTransport. A Connect from a Processing state attaches them again.
                eventSink.state.removeObserver(eventFlow)
                userConfigStore.removeObserver(configFlow)
            }
        }
    }


    // Actions dispatched to the payment state machine
    sealed class Action {

        /**
         * onEvent posts this for a ReaderReady event, and onCheckSleep uses it to reconnect from
         * DeepSleep.
         */
        object CheckSleep : Action() {
            override fun toString(): String = "CheckSleep"
        }

        /**
         * name is the text shown while configuration starts, and configuration is stored in
         * ConfigurationStarting.
         */
        class StartConfiguration(
            val name: String,
            val configuration: TerminalConfig
        ) : Action() {
            override fun toString(): String = "StartConfiguration"
        }

        /**
         * batchId ends up in ConfigurationResult next to the wall-clock time at which the result
         * arrived.
         */
        class ConfigurationBatchResult(
            val batches: List<ByteArray>,
            val batchId: String?
        ) : Action() {
            override fun toString(): String = "ConfigurationBatchResult"
        }

        /**
         * All three values are stored unchanged in ConfigurationCommunicationFinished.
         */
        class FinishConfigurationCommand(
            val configurations: Map<String, Message2>,
            val fetcher: SoftwareUpdateState,
            val options: PinBypassSupport
        ) : Action() {
            override fun toString(): String = "FinishConfigurationCommand"
        }

        /**
         * The configuration entry that FetchUpdateDescriptors carries once configuration is done.
         */
        class ConfigurationDone(
            val configuration: ConfigEntry
        ) : Action() {
            override fun toString(): String = "ConfigurationDone"
        }

        object SetNotConfiguredState : Action() {
            override fun toString(): String = "SetNotConfiguredState"
        }

        /**
         * onEvent passes the event's context as batchId. It becomes the context of the
         * update-descriptor batch or of the scheduled configuration retry.
         */
        class UpdateDescriptorsBatch(
            val batchId: String,
            val descriptors: List<TlvMessage>,
        ) : Action() {
            override fun toString(): String = "UpdateDescriptorsBatch"
        }

        /**
         * The update check result. It is stored in the session of FetchingBatteryStats, or it
         * starts FetchingUpdateDescriptors after a failed configuration.
         */
        class UpdateDescriptorsDone(
            val descriptor: DescriptorUpdateResult
        ) : Action() {
            override fun toString(): String = "UpdateDescriptorsDone"
        }

        class UpdateDescriptorsFailed(
            val error: ConfigError,
            val message: String
        ) : Action() {
            override fun toString(): String = "UpdateDescriptorsFailed"
        }

        /**
         * This action and the next one have no toString override, so processAction logs them with
         * the default class name and hash.
         */
        class SetSerialNumber(val code: String) : Action()
        class SetReaderName(val reason: String) : Action()
        /**
         * transaction replaces the state's transaction in TransactionStarted, or is recorded in
         * UpdateBatching until the batch reply arrives.
         */
        class StartTransaction(val transaction: PaymentTransaction) : Action() {
            override fun toString(): String = "StartTransaction[" + transaction.id + "]"
        }

        /**
         * approval becomes the approval of TransactionApproved.
         */
        class TransactionApproved(val transactionId: UUID, val approval: TransactionRequest) : Action() {
            override fun toString(): String = "TransactionApproved[$transactionId]"
        }

        class DescriptorFetcherBatch(val descriptors: List<TlvMessage>) : Action() {
            override fun toString(): String = "DescriptorFetcherBatch"
        }

        class SetHasDescriptors(val data: List<ByteArray>) : Action() {
            override fun toString(): String = "SetHasDescriptors"
        }

        class DescriptorFetcherFailed(val failure: PaymentFailure) : Action() {
            override fun toString(): String = "DescriptorFetcherFailed"
        }

        /**
         * option is the builder for the gratuity prompt packet. The offer, percent and tipEnabled
         * are stored in WaitingForGratuity.
         */
        class RequestGratuity(
            val transaction: PaymentTransaction,
            val gratuityOffer: AmountTiming,
            val percent: Int,
            val tipEnabled: Boolean,
            val option: TlvMessage.TlvBuilder
        ) : Action() {
            override fun toString(): String = "RequestGratuity[" + transaction.id + "]"
        }

        class ShowGratuityErrorMessage(
            val transactionId: UUID,
            val message: String,
            val error: GratuityLimit
        ) : Action() {
            override fun toString(): String = "ShowGratuityErrorMessage[$transactionId]"
        }

        /**
         * descriptor is the cause that CancelingGratuity keeps for its later decline.
         */
        class CancelGratuity(val transactionId: UUID, val descriptor: PaymentFailure) : Action() {
            override fun toString(): String = "CancelGratuity[$transactionId]"
        }

        class FailGratuity(val transactionId: UUID, val failure: PaymentFailure) : Action() {
            override fun toString(): String = "FailGratuity[$transactionId]"
        }

        class SetGratuityValue(val transaction: PaymentTransaction) : Action() {
            override fun toString(): String = "SetGratuityValue[" + transaction.id + "]"
        }

        class SetFinalAmount(val transaction: PaymentTransaction) : Action() {
            override fun toString(): String = "SetFinalAmount[" + transaction.id + "]"
        }

        class SelectInstallment(val transactionId: UUID, val installment: InstallmentOption) : Action() {
            override fun toString(): String = "SelectInstallment[$transactionId]"
        }

        /**
         * selectedId is passed to the message state that applyTransactionOutcome builds.
         */
        class WaitForInstallment(
            val transactionId: UUID,
            val installments: List<InstallmentOption>,
            val selectedId: String
        ) : Action() {
            override fun toString(): String = "WaitForInstallment[$transactionId]"
        }

        class FailInstallment(val transactionId: UUID, val failure: PaymentFailure) : Action() {
            override fun toString(): String = "FailInstallment[$transactionId]"
        }

        /**
         * option is both stored in TransactionInitializing and built into the init packet by
         * onInitTransaction.
         */
        class InitTransaction(val option: TlvMessage.TlvBuilder, val label: String) : Action() {
            override fun toString(): String = "InitTransaction"
        }

        class InitTransactionFailed(val error: PaymentFailure) : Action() {
            override fun toString(): String = "InitTransactionFailed"
        }

        class RequestAuth(
            val transactionId: UUID,
            val authorizer: PaymentContext,
            val data: List<ByteArray>
        ) : Action() {
            override fun toString(): String = "RequestAuth[$transactionId]"
        }

        class RequestValidation(
            val transactionId: UUID,
            val authorizer: PaymentContext,
            val data: List<ByteArray>
        ) : Action() {
            override fun toString(): String = "RequestValidation[$transactionId]"
        }

        class UpdateTransaction(val transaction: PaymentTransaction) : Action() {
            override fun toString(): String = "UpdateTransaction"
        }

        /**
         * descriptors, approval and decline are copied into the new TransactionAuthBatch.
         * authorizer fills its config slot.
         */
        class TransactionAuthorizerBatch(
            val transactionId: UUID,
            val descriptors: List<TlvMessage>,
            val authorizer: PaymentContext,
            val approval: TransactionRequest?,
            val decline: HoldInfo?
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerBatch[$transactionId]"
        }

        class TransactionAuthorizerBatchDone(private val transactionId: UUID) : Action() {
            override fun toString(): String = "TransactionAuthorizerBatchDone[$transactionId]"
        }

        /**
         * option is the builder that reduceBusy stores, and mutate builds the packet from it on
         * entering TransactionAuthBatchWaiting.
         */
        class TransactionAuthorizerRunCommand(
            private val transactionId: UUID,
            val option: TlvMessage.TlvBuilder
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerRunCommand[$transactionId]"
        }

        /**
         * For a fast contactless request, retryable chooses between the two TransactionCanceling
         * forms in applyCompletion.
         */
        class TransactionAuthorizerFailed(
            val transactionId: UUID,
            val failure: PaymentFailure,
            val retryable: Boolean
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFailed[$transactionId]"
        }

        class TransactionAuthorizerFastContactLessRequest(val transactionId: UUID) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactLessRequest[$transactionId]"
        }

        class TransactionAuthorizerFastContactlessApproveOnHold(
            private val transactionId: UUID,
            val approval: TransactionRequest
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessApproveOnHold[$transactionId]"
        }

        class TransactionAuthorizerFastContactlessDeclinedOnHold(
            private val transactionId: UUID,
            val decline: HoldInfo
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessDeclinedOnHold[$transactionId]"
        }

        class TransactionAuthorizerFastContactlessRestart(
            val transaction: PaymentTransaction,
            val failure: PaymentFailure
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessRestart[" + transaction.id + "]"
        }

        class TransactionAuthorizerFastContactlessAbort(
            val transactionId: UUID,
            val failure: PaymentFailure
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessAbort[$transactionId]"
        }

        class TransactionAuthorizerFcCompletedDetachedFromReader(
            val transactionId: UUID,
            val approval: TransactionRequest
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFcCompletedDetachedFromReader[$transactionId]"
        }

        class TransactionAuthorizerFastContactlessFailed(
            val transactionId: UUID,
            val failure: PaymentFailure
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessFailed[$transactionId]"
        }

        class SetTransactionValidated(val transactionId: UUID, val approval: TransactionRequest) : Action() {
            override fun toString(): String = "SetTransactionValidated[$transactionId]"
        }

        class SetValidationFailed(val transactionId: UUID, val failure: PaymentFailure) : Action() {
            override fun toString(): String = "SetValidationFailed[$transactionId]"
        }

        class TransactionValidationRestart(
            val transaction: PaymentTransaction,
            val failure: PaymentFailure
        ) : Action() {
            override fun toString(): String = "TransactionValidationRestart[" + transaction.id + "]"
        }

        class TransactionRequireSignature(
            private val transactionId: UUID,
            val message: String,
            val signatureRequest: Label,
            val approval: TransactionRequest
        ) : Action() {
            override fun toString(): String = "TransactionRequireSignature[$transactionId]"
        }

        class TransactionSignatureCollected(val transactionId: UUID, val signature: CardRecordGroups) : Action() {
            override fun toString(): String = "TransactionSignatureCollected[$transactionId]"
        }

        /**
         * Wraps an event that onEvent has no mapping for, and onRunCommand decides whether to send
         * it.
         */
        class Request(val request: ReaderEvent) : Action() {
            override fun toString() = "Request"
        }

        /**
         * request is null for packets that no sent command matches: replays from mutate and
         * packets reported through analytics.connect. The batch handlers count a packet as a reply
         * only when its type equals the request's.
         */
        class Response(val request: Packet?, val response: Packet) : Action() {
            override fun toString() = "Response"
        }

        /**
         * The cipher that handleReaderEvent either submits at once or holds in VerifyKey for the
         * key check.
         */
        class SetEncryption(val encryption: Cipher2) : Action() {
            override fun toString() = "SetEncryption"
        }

        object SetKeyIsInvalid : Action() {
            override fun toString() = "SetKeyIsInvalid"
        }

        object CommandTimeout : Action() {
            override fun toString() = "CommandTimeout"
        }

        object CommandNotSent : Action() {
            override fun toString() = "CommandNotSent"
        }

        class ConfigurationBatch(val data: List<TlvMessage>, val nonce: String?) : Action() {
            override fun toString() = "ConfigurationBatch"
        }

        class ConfigurationFailed(val parsingRxError: ConfigError, val message: String) : Action() {
            override fun toString() = "ConfigurationFailed"
        }

        class CancelTransaction(val transactionId: UUID, val error: PaymentFailure) : Action() {
            override fun toString() = "CancelTransaction[$transactionId]"
        }

        /**
         * The payload reported while the transport waits for power, stored in Sleeping when the
         * state is Connecting.
         */
        class AwaitingRx(val data: ByteArray) : Action() {
            override fun toString() = "AwaitingRx"
        }

        /**
         * The bytes submitted with SessionCommand.WakeUp on entering AwaitingAwake.
         */
        class SendWakeupChain(val bytes: ByteArray) : Action() {
            override fun toString() = "SendWakeupChain"
        }

        object Connect : Action() {
            override fun toString() = "Connect"
        }

        object Connected : Action() {
            override fun toString() = "Connected"
        }

        object WakeUp : Action() {
            override fun toString() = "WakeUp"
        }

        object Disconnect : Action() {
            override fun toString() = "Disconnect"
        }

        /**
         * Posted by mutate and by the transport callbacks when the link ends. reduceProcessAction
         * decides which state survives.
         */
        object DisconnectTransport : Action() {
            override fun toString() = "DisconnectTransport"
        }

        class TransactionSignatureFailedAction(val transactionId: UUID, val descriptor: PaymentFailure) : Action() {
            override fun toString(): String = "TransactionSignatureFailed[$transactionId]"
        }

        class GetCardStatusAction(val transactionId: UUID) : Action() {
            override fun toString(): String = "GetCardStatus[$transactionId]"
        }

        class ShowRemoveCardMessageAction(
            val message: TransactionEvent.TransactionStatusChanged
        ) : Action() {
            override fun toString(): String = "ShowRemoveCardMessage"
        }

        class RemoveCardAction(val transactionId: UUID) : Action() {
            override fun toString(): String = "RemoveCard[$transactionId]"
        }

        class ShowApprovedMessageAction(val transactionId: UUID, val message: String) : Action() {
            override fun toString(): String = "ShowApprovedMessage[$transactionId]"
        }

        class SetApprovedMessageShownAction(val transactionId: UUID) : Action() {
            override fun toString(): String = "SetApprovedMessageShown[$transactionId]"
        }

        class ShowThankYouMessageAction(val transactionId: UUID, val message: String) : Action() {
            override fun toString(): String = "ShowThankYouMessage[$transactionId]"
        }

        class ShowPaymentCanceledMessageAction(
            val transactionId: UUID,
            val message: String
        ) : Action() {
            override fun toString(): String = "ShowPaymentCanceledMessage[$transactionId]"
        }

        class CompleteTransactionAction(val transactionId: UUID) : Action() {
            override fun toString(): String = "CompleteTransaction[$transactionId]"
        }

        object StopTransactionAction : Action() {
            override fun toString(): String = "StopTransaction"
        }

        class SetUpdatingAction(val version: String) : Action() {
            override fun toString(): String = "SetUpdating"
        }

        class UpdateRunCommandAction(val run: TlvMessage.TlvBuilder) : Action() {
            override fun toString(): String = "UpdateRunCommand"
        }

        /**
         * steps start the InProgress status, and progress becomes its reader.
         */
        class UpdateSetInProgressAction(val steps: List<TlvMessage>, val progress: ReaderCommand) : Action() {
            override fun toString(): String = "UpdateSetInProgress"
        }

        class UpdateSetFailedAction(val error: UpdateError) : Action() {
            override fun toString(): String = "UpdateSetFailed"
        }

        object UpdateSetBatchAction : Action() {
            override fun toString(): String = "UpdateSetBatch"
        }

        object UpdateRestartAction : Action() {
            override fun toString(): String = "UpdateRestart"
        }

        /**
         * run is built into the reboot packet when UpdateBatch receives this action.
         */
        class UpdateSetRebootingAction(val run: TlvMessage.TlvBuilder) : Action() {
            override fun toString(): String = "UpdateSetRebooting"
        }

        object UpdateReconnectAction : Action() {
            override fun toString(): String = "UpdateReconnect"
        }

        object UpdateRebootTimeoutAction : Action() {
            override fun toString(): String = "UpdateRebootTimeout"
        }

        // V2's own actions whose reducers stand above
        object Finish : Action()
        /**
         * value becomes the value of the Finished state.
         */
        class Finished(val value: Any?) : Action()
        /**
         * amount is stored in FinalAmountConfirmed together with an empty list.
         */
        class ConfirmFinalAmount(val amount: Long) : Action()
        class UpdateRetryAction(val run: TlvMessage.TlvBuilder) : Action()
        class FinishTransaction(val transactionId: UUID) : Action()
        class SetTransactionResult(val transactionId: UUID, val result: Any?, val details: Any?) : Action()
        class SetSelection(val selection: Any?) : Action()
        /**
         * version and size go into the Available update status that onUpdateAvailable puts on
         * Ready's session.
         */
        class UpdateAvailable(val version: String, val size: Long) : Action()
    }


}

package payment.state

import app.payment4.ConnectionController
import app.update.storage.Cipher2
import app.device.status.HdwDeviceUtils
import app.device.status.MotherboardSystemProp
import app.device.status.UserConfigPersister
import app.cardreader.configurator.PinBypassFailureReasons
import app.cardreader.configurator.TerminalConfig
import apdu.FrameWriter
import apdu.Packet
import apdu.buildCommand
import apdu.encodeText
import apdu.toCommand
import bluetooth.BluetoothSocket2
import card.reader.DisplayState
import card.reader.LV
import card.reader.ReaderEvent
import card.reader.ReaderState
import card.reader.TokenResult
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.m0_2
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import app.observable.MutableValue
import app.observable.Observable
import app.observable.Observer
import payment.state.ReaderStateMachine.State
import readers.BatteryStatsRequest
import readers.forReaders
import app.thread.Dispatcher
import java.util.UUID

// Payment state machine of a card reader. The state transition logic sends commands
// and runs actions for each reader state; the nested action and error types are used
// by those actions.
class PaymentStateMachine(
    private val lifecycle: BluetoothSocket2,
    private val readerId: String,
    private val readerColor: ReaderColor,
    private val userConfigStore: Observable<UserConfig?>,
    private val connectionController: ConnectionController,
    private val dispatcher: Dispatcher = Dispatcher.forReaders(),
    private val eventSink: SessionController = ReaderV2Transport(lifecycle.address, dispatcher),
    initialState: State = State.Initial
) : ReaderStateMachine, DisplayState {

    private lateinit var clock: SequenceGenerator
    private lateinit var stateFlow: MutableValue<ReaderState>
    private var userConfig: UserConfig? = null
    private lateinit var configFlow: Observer<UserConfig?>
    private lateinit var eventFlow: Observer<SessionController.SessionState>

    /**
     * Thrown when an action arrives in a state that has no handling for it. The message uses
     * Action.toString, which carries no payload.
     */
    class UnsupportedActionError(
        workflowState: ReaderState,
        action: Action
    ) : AssertionError("Action $action is not supported in state $workflowState")

    /**
     * Thrown when a command packet is received in a state that does not expect it. The packet
     * itself is formatted into the message.
     */
    class UnexpectedCommandError(
        workflowState: ReaderState,
        command: Packet
    ) : AssertionError("Command $command is not expected in state $workflowState")

    /**
     * Runs the side effects of entering newState. Most branches compare against oldState so that a
     * transition within the same state type does not send its command a second time.
     */
    fun transition(oldState: ReaderState, newState: ReaderState) {
        when (newState) {
            State.AttachedToTransport -> {
                // Attaching again after a cancel is rejected with an AssertionError rather than
                // ignored.
                if (oldState is ReaderState.Cancelled) {
                    throw AssertionError("The state transition is not allowed")
                }
                // These two observers are registered here and removed when a Processing state is
                // entered. Attaching twice without passing through Processing would register them
                // again.
                userConfigStore.addObserverWithContext(configFlow, dispatcher)
                eventSink.getState().addObserverWithContext(eventFlow, dispatcher)
            }
            is State.UpdateReconnecting, is State.Reconnecting -> {
                // Reconnecting is only reachable from DeepSleep, AttachedToTransport or
                // UpdateApplying. Any other predecessor throws before reading starts.
                if (oldState !is State.DeepSleep && oldState !is State.AttachedToTransport && oldState !is State.UpdateApplying) {
                    throw AssertionError("The state transition is not allowed")
                }
                // The flag is true only for UpdateReconnecting, so reading knows the reconnect
                // follows an update.
                startReading(newState is State.UpdateReconnecting)
            }
            is State.Unknown -> {
                // Leaving VerifyKey for Unknown means the key check never completed. The old
                // state's challenge is passed on so the abort can be handled.
                if (oldState is State.VerifyKey) {
                    handleKeyVerificationAborted(oldState.challenge)
                }
            }
            is State.VerifyKey -> {
                // Every outgoing frame takes a fresh value from clock.next(). The clock must be
                // initialised before any command-sending state is entered, otherwise the lateinit
                // access throws.
                sendCommand(ReaderCommand(newState.challenge.payload).toCommand(clock.next()))
            }
            is State.ConfigurationStarting -> {
                sendCommand(
                    FrameWriter(clock.next(), 1281).withPayload(
                        encodeText(newState.xml, mode = 3)
                    )
                    .build()
                )
            }
            is State.Resetting -> {
                // The reset frame is queued before the disconnect is dispatched, so it is sent
                // ahead of the transport being torn down.
                sendCommand(FrameWriter(clock.next(), 256).build())
                runOnDispatcher(Action.DisconnectTransport)
            }
            is State.ConfigurationFailing -> {
                sendCommand(
                    FrameWriter(clock.next(), 1281).withPayload(
                        encodeText(newState.xml, mode = 3)
                    ).build()
                )
            }
            is State.AwaitingAwake -> {
                eventSink.addSessionCommand(SessionController.SessionCommand.WakeUp(newState.challenge))
            }
            is State.FetchingBatteryStats -> {
                sendCommand(BatteryStatsRequest.toCommand(clock.next()))
            }
            is State.FetchingCardPresenceStats -> {
                sendCommand(FrameWriter(clock.next(), 258).build())
            }
            is State.SwitchingToReady -> {
                if (oldState !is State.SwitchingToReady) {
                    sendCommand(
                        FrameWriter(clock.next(), 1281).withPayload(
                            encodeText(newState.xml, mode = 3)
                        ).build()
                    )
                }
            }
            is State.SwitchingToWaitingForAmount -> {
                if (oldState !is State.SwitchingToWaitingForAmount) {
                    sendCommand(
                        FrameWriter(clock.next(), 1281).withPayload(
                            encodeText(newState.xml, mode = 3)
                        ).build()
                    )
                }
            }
            is State.TransactionInitializing -> {
                if (oldState !is State.TransactionInitializing) {
                    sendCommand(FrameWriter(clock.next(), 258).build())
                }
            }
            is State.WaitingForGratuity -> {
                if (oldState !is State.WaitingForGratuity) {
                    // A gratuity state without xml cannot be shown on the reader, so entering it
                    // fails instead of sending nothing.
                    val xml = newState.xml
                        ?: throw AssertionError("In app tipping not implemented for reader")
                    sendCommand(xml, false)
                }
            }
            is State.CancelingGratuity -> {
                if (oldState !is State.CancelingGratuity) {
                    sendCommand(FrameWriter(clock.next(), 1030).build())
                }
            }
            is State.ShowingGratuityErrorMessage -> {
                if (oldState !is State.ShowingGratuityErrorMessage) {
                    sendCommand(
                        FrameWriter(clock.next(), 1281).withPayload(
                            encodeText(newState.xml, mode = 3)
                        ).build()
                    )
                }
            }
            is State.ShowingWaitingForInstallmentMessage -> {
                if (oldState !is State.ShowingWaitingForInstallmentMessage) {
                    sendCommand(
                        FrameWriter(clock.next(), 1281).withPayload(
                            encodeText(newState.xml, mode = 3)
                        ).build()
                    )
                }
            }
            is State.DisplayApprovedMessage -> {
                if (oldState !is State.DisplayApprovedMessage) {
                    sendCommand(newState.xml)
                }
            }
            is State.TransactionAuthBatchWaiting -> {
                if (oldState !is State.TransactionAuthBatchWaiting) {
                    // All packets of the batch are sent as a single command under one sequence
                    // value.
                    sendCommand(newState.packets.buildCommand(clock.next()))
                }
            }
            is State.PinEntranceCanceledByApp, is State.OnlinePinEntranceCanceledByApp -> {
                if (oldState !is State.PinEntranceCanceledByApp) {
                    sendCommand(FrameWriter(clock.next(), 1027).build())
                }
            }
            is State.SignatureCollecting -> {
                sendCommand(
                    FrameWriter(clock.next(), 1281).withPayload(
                        encodeText(newState.xml, mode = 3)
                    ).build()
                )
            }
            is State.WaitingCardStatus -> {
                if (oldState !is State.WaitingCardStatus) {
                    sendCommand(FrameWriter(clock.next(), 258).build())
                }
            }
            is State.ShowingRemoveCardMessage -> {
                if (oldState !is State.ShowingRemoveCardMessage) {
                    sendCommand(newState.xml.toCommand(clock.next()))
                }
            }
            is State.ShowingApprovedMessage -> {
                sendCommand(
                    FrameWriter(clock.next(), 1281).withPayload(
                        encodeText(newState.xml, mode = 3)
                    ).build()
                )
            }
            is State.ShowingThankYouMessage -> {
                sendCommand(
                    FrameWriter(clock.next(), 1281).withPayload(
                        encodeText(newState.xml, mode = 3)
                    ).build()
                )
            }
            is State.ShowingPaymentCanceledMessage -> {
                sendCommand(
                    FrameWriter(clock.next(), 1281).withPayload(
                        encodeText(newState.xml, mode = 3)
                    ).build()
                )
            }
            is State.TransactionAuthBatchDone, is State.TransactionAuthFastContactlessApproveOnHold,
            is State.TransactionAuthFastContactlessDeclinedOnHold -> {
                // Packets left over from the batch are handled as responses
                when (oldState) {
                    is State.TransactionAuthBatch -> {
                        // Packets that arrived during the batch but were not consumed are replayed
                        // as responses, in their original order. Their request is null because no
                        // single command can be matched to them.
                        oldState.unprocessed.map { Action.Response(null, it) }.forEach {
                            runOnDispatcher(it)
                        }
                    }
                    is State.TransactionAuthBatchStandby -> {
                        // The standby variant keeps its own unprocessed list and is replayed the
                        // same way.
                        oldState.unprocessed.map { Action.Response(null, it) }.forEach {
                            runOnDispatcher(it)
                        }
                    }
                }
            }
            is State.TransactionCanceling -> {
                if (oldState !is State.TransactionCanceling) {
                    sendCommand(FrameWriter(clock.next(), 1027).build())
                }
            }
            is State.TransactionCanceled -> {
                // The packet that answered the cancel command, if one arrived, is replayed as a
                // response. If the cancel was reached from any other state, nothing is replayed.
                if (oldState is State.TransactionCanceling) {
                    // A null cancelPacket means no reply was captured, and no action is
                    // dispatched.
                    oldState.cancelPacket?.let { runOnDispatcher(Action.Response(null, it)) }
                }
            }
            is State.SwitchingToUpdating -> {
                if (oldState !is State.SwitchingToUpdating) {
                    sendCommand(
                        FrameWriter(clock.next(), 1281).withPayload(
                            encodeText(newState.xml, mode = 3)
                        ).build()
                    )
                }
            }
            is State.UpdateBatching -> {
                if (oldState !is State.UpdateBatching) {
                    sendCommand(newState.packet.buildCommand(clock.next()))
                }
            }
            is State.UpdateRebooting -> {
                if (oldState !is State.UpdateRebooting) {
                    sendCommand(newState.packet.buildCommand(clock.next()))
                }
            }
            is State.DetachedFromReader -> {
                // The disconnect is dispatched only on first entry, so repeated updates of this
                // state do not disconnect twice.
                if (oldState !is State.DetachedFromReader) {
                    runOnDispatcher(Action.DisconnectTransport)
                }
            }
            is State.TransactionFailedDetachedFromReader -> {
                if (oldState !is State.TransactionFailedDetachedFromReader) {
                    runOnDispatcher(Action.DisconnectTransport)
                }
            }
            is ReaderState.Waiting -> {
                // Any Waiting state stops reading, including waits reached while a reconnect was
                // reading.
                cancelReading()
            }
            is ReaderState.Processing -> {
                // This undoes the registration made in AttachedToTransport. Updates arriving after
                // this point are no longer delivered to this machine.
                eventSink.getState().removeObserver(eventFlow)
                userConfigStore.removeObserver(configFlow)
            }
        }
    }

    /**
     * Inputs handled by the state machine. Each toString returns only the action name, plus the
     * transaction id for the cancel actions, so error messages and logs built from an action never
     * include its payload bytes, keys or configuration.
     */
    sealed class Action {
        class Request(val request: ReaderEvent) : Action() {
            override fun toString() = "Request"
        }
        /**
         * request is null when the packet was not sent in reply to a known command, as with the
         * batch and cancel replays in transition.
         */
        class Response(val request: Packet?, val response: Packet) : Action() {
            override fun toString() = "Response"
        }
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
        object CheckSleep : Action() {
            override fun toString() = "CheckSleep"
        }
        class StartConfiguration(val deviceId: String, val configuration: TerminalConfig) : Action() {
            override fun toString() = "StartConfiguration"
        }
        class ConfigurationBatch(val data: List<LV>, val nonce: String) : Action() {
            override fun toString() = "ConfigurationBatch"
        }
        class ConfigurationBatchResult(val dataList: List<ByteArray>, val checksum: String) : Action() {
            override fun toString() = "ConfigurationBatchResult"
        }
        class FinishConfigurationCommand(
            val allXmls: Map<String, TokenResult>,
            val fetcher: UserConfigPersister,
            val options: HdwDeviceUtils
        ) : Action() {
            override fun toString() = "FinishConfigurationCommand"
        }
        class ConfigurationFailed(val parsingRxError: PinBypassFailureReasons, val message: String) : Action() {
            override fun toString() = "ConfigurationFailed"
        }
        class ConfigurationDone(val configuration: MotherboardSystemProp) : Action() {
            override fun toString() = "ConfigurationDone"
        }
        object SetNotConfiguredState : Action() {
            override fun toString() = "SetNotConfiguredState"
        }
        class InitTransactionFailed(val error: m0_2) : Action() {
            override fun toString() = "InitTransactionFailed"
        }
        class DescriptorFetcherFailed(val failure: m0_2) : Action() {
            override fun toString() = "DescriptorFetcherFailed"
        }
        /**
         * The transaction id is part of toString so that cancels for different transactions can be
         * told apart in messages.
         */
        class CancelGratuity(val transactionId: UUID, val descriptor: m0_2) : Action() {
            override fun toString() = "CancelGratuity[$transactionId]"
        }
        class CancelTransaction(val transactionId: UUID, val error: m0_2) : Action() {
            override fun toString() = "CancelTransaction[$transactionId]"
        }
        class AwaitingRx(val data: ByteArray) : Action() {
            override fun toString() = "AwaitingRx"
        }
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
        object DisconnectTransport : Action() {
            override fun toString() = "DisconnectTransport"
        }
    }
}

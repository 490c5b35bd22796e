package payment.state

import app.cardpayment.PaymentContext
import app.cardreader.configurator.ConfigError
import app.cardreader.configurator.TerminalConfig
import app.cardreader.session.ReadersServices
import app.cardreader.session.SessionCommand
import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import app.thread.Dispatcher
import apdu.FrameWriter
import apdu.Packet
import apdu.buildCommand
import apdu.buildPayload
import apdu.toCommand
import bluetooth.BluetoothSocket2
import card.reader.Message2
import card.reader.ReaderEvent
import card.reader.ReaderState
import card.reader.TlvMessage
import com.torlatro.sdk.feature.cardreader.payment.PaymentError
import payment.state.ReaderStateMachine.State
import java.util.UUID

internal class PaymentStateMachine(
    private val device: BluetoothSocket2,
    private val transactionId: String,
    private val dispatcher: Dispatcher = ReadersServices.getReadersCache(Dispatcher.DEFAULT),
    private val config: ConnectionController = ReaderTransport(device.address),
    initialState: State = State.Initial
) : ReaderStateMachine {

    /**
     * Only RequestAuth and FailInstallment add an id to toString. All other actions print a fixed
     * name, so none of their contents reach logs.
     */
    sealed class Action {
        object Connect : Action() {
            override fun toString() = "Connect"
        }

        object TransportDisconnected : Action() {
            override fun toString() = "TransportDisconnected"
        }

        object TransportReady : Action() {
            override fun toString() = "TransportReady"
        }

        /**
         * toString shows only the request id, so chunk bytes and the payment context never appear
         * in logs.
         */
        class RequestAuth(val requestId: UUID, val authRequest: PaymentContext, val chunks: List<ByteArray>) : Action() {
            override fun toString() = "RequestAuth[$requestId]"
        }

        /**
         * command is null when a response is replayed from a stored batch or a cancel response,
         * rather than matched to a sent packet.
         */
        class Response(val command: Packet?, val response: Packet) : Action() {
            override fun toString() = "Response"
        }

        class Request(val request: ReaderEvent) : Action() {
            override fun toString() = "Request"
        }

        class FailInstallment(val id: UUID, val installment: PaymentError) : Action() {
            override fun toString() = "FailInstallment[$id]"
        }

        object CommandTimeout : Action() {
            override fun toString() = "CommandTimeout"
        }

        object CommandNotSent : Action() {
            override fun toString() = "CommandNotSent"
        }

        object InvalidTransport : Action() {
            override fun toString() = "InvalidTransport"
        }

        object Disconnect : Action() {
            override fun toString() = "Disconnect"
        }

        class DescriptorFetcherBatch(val descriptors: List<TlvMessage>) : Action() {
            override fun toString() = "DescriptorFetcherBatch"
        }

        class ConfigurationStart(val configName: String, val config: TerminalConfig) : Action() {
            override fun toString() = "ConfigurationStart"
        }

        class FinishConfigurationCommand(
            val descriptors: Map<String, Message2>,
            val configStore: SoftwareUpdateState,
            val result: PinBypassSupport
        ) : Action() {
            override fun toString() = "FinishConfigurationCommand"
        }

        class ConfigurationBatch(val descriptors: List<TlvMessage>, val readerId: String) : Action() {
            override fun toString() = "ConfigurationBatch"
        }

        class ConfigurationBatchResult(val resultBytes: List<ByteArray>, val readerId: String) : Action() {
            override fun toString() = "ConfigurationBatchResult"
        }

        class ConfigurationFailed(val error: ConfigError, val readerId: String) : Action() {
            override fun toString() = "ConfigurationFailed"
        }
    }

    /**
     * This is an AssertionError, which is an Error, so a catch of Exception does not intercept it.
     */
    internal class UnsupportedActionError(state: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * This is thrown as an Error, the same as UnsupportedActionError.
     */
    internal class UnexpectedCommandError(state: ReaderState, command: Packet) :
        AssertionError("Command $command is not expected in state $state")

    // Sends the reader command that the new state needs, or attaches to / detaches from the connection state.
    fun transition(current: ReaderState, next: ReaderState) {
            /**
             * States that match no branch cause no side effect on entry. In the guarded branches,
             * a transition into the same state type sends nothing and does not call buffer.next().
             */
            when (next) {
                State.AttachedToTransport -> {
                    // Attaching twice would register the same observer on the connection state
                    // twice. It is removed only when the machine enters Processing or Reset.
                    if (current is State.AttachedToTransport) {
                        throw AssertionError("The state transition is not allowed")
                    }

                    // Connection state changes reach effectFlow on the given dispatcher from here
                    // on, until the observer is removed below.
                    config.getState().addObserverWithContext(effectFlow, dispatcher)
                }

                is State.Connecting, is State.Reconnecting -> {
                    // A connect is only allowed once the observer is attached, or after
                    // UpdateApplying when the reader comes back from an update. Any other source
                    // state throws.
                    if (current !is State.AttachedToTransport && current !is State.UpdateApplying) {
                        throw AssertionError("The state transition is not allowed")
                    }

                    config.submit(ConnectionController.ConnectionCommand.Connect(transactionId, device))
                }
                is State.FetchingBatteryStats -> {
                    config.submit(ConnectionController.ConnectionCommand.Send(toCommand(SessionCommand.BATTERY_STATS, buffer.next())))
                }


                is State.FetchingCardPresenceStats -> {
                    // This branch has no guard, so it sends a frame on every entry, including a
                    // repeat of the same state.
                    val packet = FrameWriter(buffer.next(), 258).build()
                    config.submit(ConnectionController.ConnectionCommand.Send(packet))
                }

                        is State.SwitchingToReady -> {
                    // This display frame uses the same frame code and payload builder as the other
                    // message states. It is sent only on first entry.
                    if (current !is State.SwitchingToReady) {
                        val packet = FrameWriter(buffer.next(), 1281)
                            .withPayload(buildPayload(next.message, 3))
                            .build()
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))
                    }
                }

                        is State.SwitchingToWaitingForAmount -> {
                    if (current !is State.SwitchingToWaitingForAmount) {
                        val packet = FrameWriter(buffer.next(), 1281)
                            .withPayload(buildPayload(next.message, 3))
                            .build()
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))
                    }
                }


                is State.TransactionInitializing -> {
                    if (current !is State.TransactionInitializing) {
                        val packet = FrameWriter(buffer.next(), 258).build()
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))
                    }
                }
                       is State.ConfigurationStarting -> {

                            // This branch has no guard, so the configuration message is resent
                            // each time this state is entered.
                            val packet = FrameWriter(buffer.next(), 1281)
                                .withPayload(buildPayload(next.message, 3))
                                .build()
                            config.submit(ConnectionController.ConnectionCommand.Send(packet))

                }
                is State.ConfigurationFailing -> {

                    val packet = FrameWriter(buffer.next(), 1281)
                        .withPayload(buildPayload(next.message, 3))
                        .build()
                    config.submit(ConnectionController.ConnectionCommand.Send(packet))

                }
                is State.SignatureCollecting -> {

                    val packet = FrameWriter(buffer.next(), 1281)
                        .withPayload(buildPayload(next.message, 3))
                        .build()
                    config.submit(ConnectionController.ConnectionCommand.Send(packet))

                }
                        is State.WaitingForGratuity -> {
                    if (current !is State.WaitingForGratuity) {
                        // gratuity display not implemented for reader
                        val packet = next.command ?: throw AssertionError("In app tipping not implemented for reader")
                        // The packet is already complete, so no buffer.next() value is taken for
                        // it.
                        config.submit(ConnectionController.ConnectionCommand.Send(packet, false))
                    }
                }
                        is State.CancelingGratuity -> {
                    if (current !is State.CancelingGratuity) {
                        val packet = FrameWriter(buffer.next(), 1030).build()
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))
                    }
                }
                        is State.ShowingGratuityErrorMessage -> {
                    if (current !is State.ShowingGratuityErrorMessage) {
                        val packet = FrameWriter(buffer.next(), 1281)
                            .withPayload(buildPayload(next.displayMessage, 3))
                            .build()
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))
                    }
                }
                        is State.ShowingWaitingForInstallmentMessage -> {
                    if (current !is State.ShowingWaitingForInstallmentMessage) {
                        val packet = FrameWriter(buffer.next(), 1281)
                            .withPayload(buildPayload(next.displayMessage, 3))
                            .build()
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))
                    }
                }
                            is State.TransactionInitializingAlt -> {
                                    if (current !is State.TransactionInitializingAlt) {
                            // next.command is sent as it is, without a value from buffer.next().
                            config.submit(ConnectionController.ConnectionCommand.Send(next.command))
                        }
                    }

                        is State.TransactionAuthBatchWaiting -> {
                    if (current !is State.TransactionAuthBatchWaiting) {
                        config.submit(
                            ConnectionController.ConnectionCommand.Send(buildCommand(next.commandData, buffer.next()))
                        )
                    }
                }

                    is State.PinEntranceCanceledByApp,
                                is State.OnlinePinEntranceCanceledByApp  -> {

                            // Both cancel states send the same frame. There is no guard, so each
                            // entry sends it again.
                            val packet = FrameWriter(buffer.next(), 1027).build()
                            config.submit(ConnectionController.ConnectionCommand.Send(packet))

                }
                        is State.WaitingCardStatus -> {
                    if (current !is State.WaitingCardStatus) {
                        val packet = FrameWriter(buffer.next(), 258).build()
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))
                    }
                }

                      is State.ShowingRemoveCardMessage -> {
                    if (current !is State.ShowingRemoveCardMessage) {
                        config.submit(ConnectionController.ConnectionCommand.Send(toCommand(next.commandType, buffer.next())))
                    }
                }
                is State.DisplayApprovedMessage -> {


                        val packet = FrameWriter(buffer.next(), 1281)
                            .withPayload(buildPayload(next.message, 3))
                            .build()
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))

                }

                is State.ShowingPaymentCanceledMessage -> {

                    val packet = FrameWriter(buffer.next(), 1281)
                        .withPayload(buildPayload(next.message, 3))
                        .build()
                    config.submit(ConnectionController.ConnectionCommand.Send(packet))

                }
                is State.ShowingThankYouMessage -> {

                    val packet = FrameWriter(buffer.next(), 1281)
                        .withPayload(buildPayload(next.message, 3))
                        .build()
                    config.submit(ConnectionController.ConnectionCommand.Send(packet))

                }
                      is State.TransactionAuthBatchDone,
                                is State.TransactionAuthFastContactlessApproveOnHold,
                                is State.TransactionAuthFastContactlessDeclinedOnHold -> {
                                    // Responses held in the previous batch state are replayed in
                                    // their stored order as Response actions with no command.
                                    // Coming from any other state, or with an empty list, nothing
                                    // is replayed.
                                    if (current is State.TransactionAuthBatch) {
                        current.responses.forEach { action ->
                            dispatchAction(Action.Response(null, action))
                        }
                    } else if (current is State.TransactionAuthBatchStandby) {
                        current.responses.forEach { action ->
                            dispatchAction(Action.Response(null, action))
                        }
                    }
                }

                        is State.TransactionCanceling -> {
                    if (current !is State.TransactionCanceling) {
                        val packet = FrameWriter(buffer.next(), 1027).build()
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))
                    }
                }

                        is State.TransactionCanceled -> {

                    // The cancel response kept by TransactionCanceling is replayed once if
                    // present. A null response, or any other previous state, replays nothing.
                    if (current is State.TransactionCanceling) {
                        current.response?.let { response ->
                            dispatchAction(Action.Response(null, response))
                        }

                    }
                }

                        is State.SwitchingToUpdating -> {
                    if (current !is State.SwitchingToUpdating) {
                        val packet = FrameWriter(buffer.next(), 1281)
                            .withPayload(buildPayload(next.message, 3))
                            .build()
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))
                    }
                }
                is State.UpdateBatching -> {
                    if (current !is State.UpdateBatching) {

                        // Update frames are built from the state's own command data plus a
                        // buffer.next() value, as in the auth batch branch.
                        val packet = buildCommand(next.commandData, buffer.next())
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))
                    }
                }
                is State.UpdateRebooting -> {
                    if (current !is State.UpdateRebooting) {

                        val packet = buildCommand(next.commandData, buffer.next())
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))
                    }
                }
                        is State.TransactionCompletedDetachedFromReader -> {
                    if (current !is State.TransactionCompletedDetachedFromReader) {
                        // Entering a detached state fires TransportDisconnected once, even though
                        // no transport event arrived.
                        dispatchAction(Action.TransportDisconnected)
                    }
                }

                        is State.TransactionFailedDetachedFromReader -> {
                    if (current !is State.TransactionFailedDetachedFromReader) {
                        // This mirrors the completed case, so failed and completed transactions
                        // take the same disconnect path.
                        dispatchAction(Action.TransportDisconnected)
                    }
                }

                    is ReaderState.Waiting -> {
                            // The disconnect is requested here, but the observer stays attached
                            // until Processing or Reset.
                            config.submit(ConnectionController.ConnectionCommand.Disconnect)
                }


                    is ReaderState.Processing,
                      is ReaderState.Reset -> {
                    // This undoes the registration made when entering AttachedToTransport, so
                    // later connection events no longer reach this machine.
                    config.getState().removeObserver(effectFlow)
                }

            }


    }
}

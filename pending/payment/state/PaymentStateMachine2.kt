package payment.state

import apdu.Packet
import apdu.buildCommand
import apdu.readTerminalInfo
import app.logging.Logger
import app.observable.MutableValue
import app.observable.Observable
import app.observable.Observer
import app.thread.Dispatcher
import app.transport.ConnectionController
import bluetooth.BluetoothSocket2
import card.reader.CardEntryMethod
import card.reader.CardReaderInfo
import card.reader.DisplayState
import card.reader.Flags
import card.reader.ReaderState
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.PaymentState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import payment.emv.CardholderVerification
import payment.emv.EmvSession
import payment.gratuity.GratuityType
import payment.state.ReaderStateMachine.State

internal class PaymentStateMachine(
    private val lifecycle: BluetoothSocket2,
    private val readerId: String,
    private val readerColor: ReaderColor,
    private val userConfigStore: Observable<UserConfig>,
    private val analytics: ConnectionController,
    private val dispatcher: Dispatcher,
    private val eventSink: SessionController,
    initialState: State,
) : ReaderStateMachine, DisplayState {

    /**
     * This extends AssertionError, so it is an Error rather than an Exception, and a catch of
     * Exception will not intercept it.
     */
    class UnsupportedActionError(state: ReaderState, action: Action) : AssertionError(
        "Action $action is not supported in state $state"
    )

    class UnexpectedCommandError(state: ReaderState, command: Packet) : AssertionError(
        "Command $command is not expected in state $state"
    )

    private var userConfig: UserConfig? = null
    private val logger = Logger.readerLoggers.get(lifecycle.address)
    /**
     * Each gratuity command built below takes the next value from this generator through
     * clock.next().
     */
    private val clock = SequenceGenerator()
    /**
     * onStateChanged is registered as the change callback, and state is the read-only view of the
     * same value.
     */
    private val stateFlow: MutableValue<ReaderState> = MutableValue.create(initialState, ::onStateChanged)
    private val state: Observable<ReaderState> = stateFlow

    // Maps transport session events onto state machine actions
    private val eventFlow: Observer<SessionController.SessionState> =
        object : Observer<SessionController.SessionState> {
            // Only the session states listed here become actions. Any other SessionState is
            // ignored.
            override fun onChanged(value: SessionController.SessionState) {
                when (value) {
                    is SessionController.SessionState.ConnectedToRx -> {
                        tryDispatch(Action.Connected)
                    }
                    is SessionController.SessionState.AwaitingForPower -> {
                        tryDispatch(Action.AwaitingRx(value.wakeUpPayload))
                    }
                    is SessionController.SessionState.Disconnected -> {
                        tryDispatch(Action.DisconnectTransport)
                    }
                    is SessionController.SessionState.Received -> {
                        tryDispatch(Action.Response(value.firstMessage, value.secondMessage))
                    }
                    is SessionController.SessionState.Timeout -> {
                        tryDispatch(Action.CommandTimeout)
                    }
                    is SessionController.SessionState.NotSent -> {
                        tryDispatch(Action.CommandNotSent)
                    }
                    else -> {}
                }
            }
        }

    private val configFlow: Observer<UserConfig> = object : Observer<UserConfig> {
        override fun onChanged(value: UserConfig) {
            userConfig = value
        }
    }

    /**
     * This is computed once, on first access. If no UserConfig has reached configFlow by then, it
     * stays false even after a config arrives later.
     */
    private val hasBetaResetFeature: Boolean by lazy {
        userConfig?.userInfo?.betaFeatures?.contains(
            "payments-sdk-android-cardreader-usb-transport-2"
        ) ?: false
    }

    /**
     * Only PairingStarted reacts; every other state is returned unchanged. The ByteArray is sized
     * by command.size, so a payload longer than size throws on the out-of-range index, and a
     * shorter one leaves trailing zero bytes.
     */
    private fun onDataReceived(state: ReaderState, command: Packet): ReaderState {
        if (state !is State.PairingStarted) {
            return state
        }
        if (command.status != 0) {
            return State.PairingFailed
        }
        val bytes = ByteArray(command.size)
        command.payload.forEachIndexed { index, byte ->
            bytes[index] = byte
        }
        return State.ConfirmShared(bytes)
    }

    /**
     * Nothing changes unless the state is a PaymentState for the same transaction id. In that case
     * the state is returned as is rather than passed to keepState.
     */
    private fun applyStatusUpdate(state: ReaderState, action: Action.RequestGratuity): ReaderState {
        var newState = state
        if (state is PaymentState) {
            if (state.transaction.id == action.transaction.id) {
                // The type check runs before the firmware check, so an unknown type is rejected
                // whatever the firmware version.
                if (action.gratuityType !is GratuityType.TotalAmount &&
                    action.gratuityType !is GratuityType.CustomAmount &&
                    action.gratuityType !is GratuityType.Percentage
                ) {
                    return State.GratuityTypeNotSupported(
                        state.info,
                        state.poi,
                        state.batteryLevel,
                        state.transaction,
                        action.gratuityType,
                        action.percentages,
                        action.showOnReceiptLabel
                    )
                }
                // Percentage gratuity needs a minimum reader firmware version
                if (action.gratuityType is GratuityType.Percentage && state.info.firmware.version < 16779356L) {
                    return State.GratuityTypeNotSupported(
                        state.info,
                        state.poi,
                        state.batteryLevel,
                        state.transaction,
                        action.gratuityType,
                        action.percentages,
                        action.showOnReceiptLabel
                    )
                }
                // Both entry states rebuild the tip command with a fresh clock value, so a retry
                // after a gratuity error gets its own command.
                if (state is State.TransactionStarted) {
                    newState = State.WaitingForGratuity(
                        state.info,
                        state.poi,
                        state.batteryLevel,
                        action.transaction,
                        action.gratuityType,
                        action.percentages,
                        action.showOnReceiptLabel,
                        buildCommand(action.tipOptions, clock.next())
                    )
                } else if (state is State.GratuityErrorMessageShown) {
                    newState = State.WaitingForGratuity(
                        state.info,
                        state.poi,
                        state.batteryLevel,
                        action.transaction,
                        action.gratuityType,
                        action.percentages,
                        action.showOnReceiptLabel,
                        buildCommand(action.tipOptions, clock.next())
                    )
                } else if (!(state is State.TransactionDeclined ||
                        state is PaymentState.Authorized ||
                        state is PaymentState.Completed)
                ) {
                    newState = keepState(state, action)
                }
            }
        }
        return newState
    }

    private fun applyTransactionOutcome(state: ReaderState, action: Action.WaitForInstallment): ReaderState {
        if (state is State.InstallmentSelected && state.transaction.id == action.transactionId) {
            return State.ShowingWaitingForInstallmentMessage(
                state.info,
                state.poi,
                state.batteryLevel,
                state.transaction,
                action.installments,
                action.selected,
                null
            )
        }
        return keepState(state, action)
    }

    /**
     * A non-zero status leaves the state untouched.
     */
    private fun onCvmRequired(state: ReaderState, command: Packet): ReaderState {
        if (command.status != 0) {
            return state
        }
        var newState = state
        if (state is State.ReadingCard) {
            newState = State.CardRead(
                state.info,
                state.poi,
                state.batteryLevel,
                state.transaction,
                CardholderVerification.Method.OnDeviceCVMRequired,
                state.card,
                state.context
            )
        } else if (state is State.CardRead) {
            // The same instance is returned when the method is already OnDeviceCVMRequired.
            val required = CardholderVerification.Method.OnDeviceCVMRequired
            if (state.cvmMethod != required) {
                newState = State.CardRead(
                    state.info,
                    state.poi,
                    state.batteryLevel,
                    state.transaction,
                    required,
                    state.card,
                    state.context
                )
            }
        }
        return newState
    }

    private fun applyCardAction(state: ReaderState, action: Action.RequestValidation): ReaderState {
        if (state is State.TransactionCanceledByReader && state.transaction.id == action.transactionId) {
            return State.TransactionValidating(
                state.info,
                state.poi,
                state.batteryLevel,
                state.transaction,
                action.authorizer,
                action.data,
                false
            )
        }
        return keepState(state, action)
    }

    private fun applyFinish(state: ReaderState, action: Action.Finish): ReaderState {
        return if (state is State.AwaitingFinish) State.Finishing(state.outcome) else state
    }

    /**
     * A failed status and incomplete terminal info both lead to AtDisconnecting.
     */
    private fun onReaderConnected(state: ReaderState, command: Packet): ReaderState {
        if (command.status != 0) {
            return State.AtDisconnecting
        }
        val terminalInfo = command.readTerminalInfo()
        // Bootloader is not part of this check and may reach CardReaderInfo as null. The null
        // checks also allow the smart casts used below.
        if (terminalInfo.hardware != null && terminalInfo.capabilities != null && terminalInfo.firmware != null) {
            var newState = state
            if (state is State.ReadingReaderInfo) {
                val flags = Flags(
                    terminalInfo.capabilities.hasLcd,
                    terminalInfo.capabilities.isCharging,
                    true,
                    terminalInfo.capabilities.powerState,
                    false
                )
                val info = CardReaderInfo(
                    ReaderModel.DatecsV2,
                    readerId,
                    readerColor,
                    terminalInfo.hardware,
                    flags,
                    terminalInfo.firmware,
                    terminalInfo.bootloader
                )
                newState = State.ReaderInfoReceived(info)
            } else if (state is State.UpdateBatching) {
                newState = State.UpdateStarted(
                    state.info,
                    state.batteryLevel,
                    state.poi.copy(configuration = terminalInfo.configuration)
                )
            }
            return newState
        }
        return State.AtDisconnecting
    }

    /**
     * The order of checks matters. Update, EMV, key injection, CAPK, terminal and diagnostics
     * flows receive every response, including invalid ones. Only the remaining states turn an
     * invalid response into State.Invalid.
     */
    private fun onResponse(state: ReaderState, action: Action.Response): ReaderState {
        // States that consume every response themselves
        if (state is State.FirmwareUpdate) {
            return onFirmwareUpdateResponse(state, action.command, action.response)
        }
        if (state is State.ConfigUpdate) {
            return onConfigUpdateResponse(state, action.command, action.response)
        }
        if (state is EmvSession) {
            return onEmvSessionResponse(state, action.command, action.response)
        }
        if (state is State.KeyInjection) {
            return onKeyInjectionResponse(state, action.command, action.response)
        }
        if (state is State.CapkUpdate) {
            return onCapkUpdateResponse(state, action.command, action.response)
        }
        if (state is State.TerminalUpdate) {
            return onTerminalUpdateResponse(state, action.command, action.response)
        }
        if (state is State.Diagnostics) {
            return onDiagnosticsResponse(state, action.command, action.response)
        }
        if (!action.response.isValid) {
            logger.error("Not valid command received: ${action.response}")
            return State.Invalid
        }
        var newState = state
        // Each case value is the decimal form of the hex suffix in the handler name; for example
        // 258 = 0x0102 and 33172 = 0x8194. An unknown code is logged and the state is kept.
        when (action.response.code) {
            257 -> newState = onReaderConnected(state, action.response)
            258 -> newState = onResponse0102(state, action.response)
            1025 -> newState = onResponse0401(state, action.response)
            1027 -> newState = onResponse0403(state, action.response)
            1029 -> newState = onResponse0405(state, action.response)
            1153 -> newState = onResponse0481(state, action.response)
            1154 -> newState = onResponse0482(state, action.response)
            1155 -> newState = onResponse0483(state, action.response)
            1178 -> newState = onResponse049A(state, action.response)
            1180 -> newState = onResponse049C(state, action.response)
            1183 -> newState = onResponse049F(state, action.response)
            1281 -> newState = onMessageShown(state, action.response)
            2049 -> newState = onResponse0801(state, action.response)
            2050 -> newState = onDataReceived(state, action.response)
            2051 -> newState = onResponse0803(state, action.response)
            2052 -> newState = onPairingConfirmResponse(state, action.response)
            2053 -> newState = onResponse0805(state, action.response)
            32932 -> newState = onResponse80A4(state, action.response)
            // Card events pass only the entry method; the packet itself is not read.
            33171 -> newState = onCardEvent(state, CardEntryMethod.CardInserted)
            33172 -> newState = onResponse8194(state, action.response)
            33173 -> newState = onCardEvent(state, CardEntryMethod.CardSwiped)
            33174 -> newState = onCardEvent(state, CardEntryMethod.CtlsCardRead)
            33182 -> newState = onCvmRequired(state, action.response)
            33185 -> newState = onResponse81A1(state, action.response)
            33186 -> newState = onResponse81A2(state, action.response)
            33431 -> newState = onCardPresenceChanged(state, true)
            33432 -> newState = onCardPresenceChanged(state, false)
            else -> logger.warning("Unknown command received: ${action.response}")
        }
        return newState
    }

    /**
     * A confirm response outside PairingConfirming is ignored.
     */
    private fun onPairingConfirmResponse(state: ReaderState, command: Packet): ReaderState {
        if (state !is State.PairingConfirming) {
            return state
        }
        if (command.status != 0) {
            return State.PairingFailed
        }
        return State.Paired
    }

    private fun applyInstallmentChoice(state: ReaderState, action: Action.InstallmentPicked): ReaderState {
        if (state is State.WaitingForInstallment && state.transaction.id == action.transactionId) {
            return State.InstallmentChosen(
                state.info,
                state.poi,
                state.batteryLevel,
                state.transaction,
                action.selection
            )
        }
        return keepState(state, action)
    }

    /**
     * When isResetEnabled() is false, the command goes straight to eventSink and its outcome comes
     * back through eventFlow. When it is true, analytics.send gets the same submit lambda plus
     * callbacks that dispatch the response, not-sent and timeout actions directly. In the response
     * callback the original command is paired with the response.
     */
    private fun sendCommand(command: Packet, force: Boolean = true) {
        val send: () -> Unit = {
            eventSink.submit(SessionController.Command.Send(command, force))
        }
        if (!isResetEnabled()) {
            send.invoke()
            return
        }
        analytics.send(
            command,
            force,
            send,
            { response: Packet -> dispatch(Action.Response(command, response)) },
            { dispatch(Action.CommandNotSent) },
            { dispatch(Action.CommandTimeout) }
        )
    }

    // Acknowledgement of a message shown on the reader display
    private fun onMessageShown(state: ReaderState, command: Packet): ReaderState {
        // A non-zero status makes the state Invalid. The one exception is an update prompt when
        // reportsStatusErrors() is true, where the status is carried into UpdatePromptFailed.
        if (command.status != 0) {
            if (state is State.ShowingUpdatePrompt && reportsStatusErrors()) {
                return State.UpdatePromptFailed(command.status)
            }
            return State.Invalid
        }
        return when (state) {
            is State.ShowingUpdatePrompt -> State.UpdatePromptShown(state.info, state.update)
            is State.ShowingPairingCode -> State.PairingCodeShown(state.info, state.code)
            is State.ShowingWelcome -> State.WelcomeShown(state.info, state.poi, state.batteryLevel)
            is State.ShowingIdle -> State.IdleShown(state.info, state.poi, state.batteryLevel)
            is State.ShowingAmount -> State.AmountShown(
                state.info,
                state.poi,
                state.batteryLevel,
                state.transaction,
                state.amount
            )
            is State.ShowingInsertCard -> State.InsertCardShown(
                state.info,
                state.poi,
                state.batteryLevel,
                state.transaction,
                state.transactionConfig,
                state.entryModes
            )
            is State.ShowingTapCard -> State.TapCardShown(
                state.info,
                state.poi,
                state.batteryLevel,
                state.transaction,
                state.transactionConfig,
                state.entryModes
            )
            is State.ShowingBattery -> State.BatteryShown(state.info, state.poi, state.batteryLevel)
            is State.ShowingGratuityErrorMessage -> if (state.declineReason != null) {
                State.TransactionDeclined(
                    state.info,
                    state.poi,
                    state.batteryLevel,
                    state.transaction,
                    null,
                    state.declineReason
                )
            } else {
                State.GratuityErrorMessageShown(
                    state.info,
                    state.poi,
                    state.batteryLevel,
                    state.transaction,
                    state.errorType,
                    state.errorMessage
                )
            }
            is State.ShowingWaitingForInstallmentMessage -> if (state.declineReason == null) {
                State.WaitingForInstallment(
                    state.info,
                    state.poi,
                    state.batteryLevel,
                    state.transaction,
                    state.installments
                )
            } else {
                State.TransactionDeclined(
                    state.info,
                    state.poi,
                    state.batteryLevel,
                    state.transaction,
                    null,
                    state.declineReason
                )
            }
            is State.ShowingSwipeCard -> State.SwipeCardShown(
                state.info,
                state.poi,
                state.batteryLevel,
                state.transaction,
                state.transactionConfig,
                state.entryModes
            )
            else -> state
        }
    }

    /**
     * Unlike applyFinish, a mismatched state goes through keepState here instead of being returned
     * unchanged.
     */
    private fun applyFinished(state: ReaderState, action: Action.Finished): ReaderState {
        return if (state is State.Finishing) State.Finished(action.value) else keepState(state, action)
    }
}

package app.cardpayment.statemachine

import apdu.Packet
import apdu.buildCommand
import apdu.readTerminalInfo
import app.cardreader.state.CardReaderState
import app.cardreader.state.PaymentAction
import app.logging.Logger2
import app.observable.Observer
import app.thread.Dispatcher
import card.reader.AccessibilityMode
import card.reader.AccessibilityProvider
import card.reader.CardEntryMethod
import card.reader.CardReaderInfo
import card.reader.ContrastOption
import card.reader.DefaultContrastOption
import card.reader.ReaderFeatures
import card.reader.ReaderState
import card.session.update
import card.session.withFlag
import com.torlatro.sdk.feature.cardreader.payment.PaymentState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import payment.state.ReaderStateMachine
import payment.state.ReaderStateMachine.State
import payment.state.SequenceGenerator

/**
 * Reducer for one reader: each handler maps the current state and an incoming action or reader
 * packet to the next state. Changes are made by building a new state object, and input that does
 * not apply to the current state leaves it unchanged.
 */
class CardPaymentStateMachine(
    private val name: String,
    private val commandsFlow: () -> List<AccessibilityMode>,
    private val effectMapper: (AccessibilityMode) -> List<ContrastOption>,
    private val scope: Dispatcher,
    private val store: SocketController,
    private val logger: Logger2,
    private val context: SequenceGenerator,
    private val stateHolder2: Observer<SocketController.ConnectionState>
) : ReaderStateMachine, AccessibilityProvider {

    /**
     * Both errors extend AssertionError, so they are Errors, not Exceptions, and a catch of
     * Exception will not stop them.
     */
    class UnsupportedActionError(state: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    class UnexpectedCommandError(state: ReaderState, command: Packet) :
        AssertionError("Command $command is not expected in state $state")

    /**
     * Only the listed states record the card as not presented; any other state ignores the
     * removal. Each branch must pass every other field through unchanged, or the removal would
     * also discard transaction or payment data.
     */
    private fun onCardRemoved(state: ReaderState, command: Packet): ReaderState = when (state) {
        is State.CardChecked -> State.CardChecked(
            state.card, state.session.update(CardEntryMethod.NotPresented), state.result, state.transaction,
            state.transactionConfig, state.readerSettings
        )
        is State.Ready -> State.Ready(
            state.card, state.session.update(CardEntryMethod.NotPresented), state.result
        )
        is State.Standby -> State.Standby(
            state.card, state.session.update(CardEntryMethod.NotPresented), state.result
        )
        is State.PaymentCardChecked -> State.PaymentCardChecked(
            state.card, state.session.update(CardEntryMethod.NotPresented), state.result, state.transaction,
            state.paymentData, state.context, state.readOutcome, state.fallbackData
        )
        is State.TransactionInProgress -> State.TransactionInProgress(
            state.card, state.session.update(CardEntryMethod.NotPresented), state.result, state.transaction,
            state.transactionConfig, state.readerSettings, state.pendingCommand
        )
        is State.TransactionStarting -> State.TransactionStarting(
            state.card, state.session.update(CardEntryMethod.NotPresented), state.result, state.transaction,
            state.transactionConfig, state.readerSettings
        )
        is State.CardholderVerification -> State.CardholderVerification(
            state.card, state.session.update(CardEntryMethod.NotPresented), state.result, state.transaction,
            state.cvmStatus, state.paymentData, state.context
        )
        is State.ProcessingCard -> State.ProcessingCard(
            state.card, state.session.update(CardEntryMethod.NotPresented), state.result, state.transaction,
            state.cardData, state.paymentData, state.context
        )
        else -> state
    }

    /**
     * Actions for a non-payment state or for a different transaction id are dropped, so a late
     * selection cannot change a newer transaction.
     */
    private fun reduceAccessibilityMode(state: ReaderState, action: Action.SelectAccessibilityMode): ReaderState {
        if (state !is PaymentState) {
            return state
        }
        val payment: PaymentState = state
        if (payment.transaction.id != action.transactionId) {
            return state
        }
        val options = effectMapper(action.mode)
        // More than one contrast option means the user has to pick one first
        val option: ContrastOption? = if (options.size <= 1) {
            // An empty list falls back to DefaultContrastOption, so option is null only when there
            // are two or more choices.
            options.firstOrNull() ?: DefaultContrastOption
        } else {
            null
        }
        // Before a card is being read this goes to SelectingContrast; while reading, verifying the
        // cardholder or selecting an application it goes to SelectingContrastDuringPayment. Other
        // states ignore the mode.
        if (option == null) {
            return when (state) {
                is State.AwaitingAccessibility -> State.SelectingContrast(
                    payment.card, payment.session, payment.result, payment.transaction, action.mode, options
                )
                is State.PromptingCard -> State.SelectingContrast(
                    payment.card, payment.session, payment.result, payment.transaction, action.mode, options
                )
                is State.ReadingCard -> State.SelectingContrastDuringPayment(
                    payment.card, payment.session, payment.result, payment.transaction, action.mode, options
                )
                is State.CardholderVerification -> State.SelectingContrastDuringPayment(
                    payment.card, payment.session, payment.result, payment.transaction, action.mode, options
                )
                is State.ApplicationSelection -> State.SelectingContrastDuringPayment(
                    payment.card, payment.session, payment.result, payment.transaction, action.mode, options
                )
                else -> state
            }
        }
        // One option is known, so it is applied to the transaction in place, and each state keeps
        // its own extra fields.
        return when (state) {
            is State.AwaitingAccessibility -> State.AwaitingAccessibility(
                payment.card, payment.session, payment.result,
                payment.transaction.withAccessibility(action.mode, option)
            )
            is State.PromptingCard -> State.PromptingCard(
                payment.card, payment.session, payment.result,
                payment.transaction.withAccessibility(action.mode, option),
                state.display, state.layout, state.flags, state.command
            )
            is State.ReadingCard -> State.ReadingCard(
                payment.card, payment.session, payment.result,
                payment.transaction.withAccessibility(action.mode, option),
                state.paymentData, state.context
            )
            is State.CardholderVerification -> State.CardholderVerification(
                payment.card, payment.session, payment.result,
                payment.transaction.withAccessibility(action.mode, option),
                state.cvmStatus, state.paymentData, state.context
            )
            is State.ApplicationSelection -> State.ApplicationSelection(
                payment.card, payment.session, payment.result,
                payment.transaction.withAccessibility(action.mode, option),
                state.application, state.paymentData, state.context
            )
            else -> state
        }
    }

    private fun onCardPresence(state: ReaderState, command: Packet): ReaderState {
        // Only a successful reply with exactly one byte is read; a value of 1 means inserted and
        // any other value means not presented.
        if (command.status == 0 && command.size == 1) {
            val presence = if (command.get(0) == 1) CardEntryMethod.CardInserted else CardEntryMethod.NotPresented
            // An unexpected state throws rather than being ignored, but a state that has already
            // failed stays as it is.
            return when (state) {
                is State.CheckingCard -> State.CardChecked(
                    state.card, state.session.update(presence), state.result, state.transaction,
                    state.transactionConfig, state.readerSettings
                )
                is State.CheckingPresence -> {
                    val session = state.session.update(presence)
                    State.PresenceChecked(state.card, session, state.result)
                }
                is State.CheckingPaymentCard -> State.PaymentCardChecked(
                    state.card, state.session.update(presence), state.result, state.transaction,
                    state.paymentData, state.context, state.readOutcome, state.fallbackData
                )
                is State.Failure -> state
                else -> throw UnexpectedCommandError(state, command)
            }
        }
        // A bad status or payload size fails the reader even if it was already in Failure.
        return State.Failure
    }

    /**
     * Only a waiting confirmation for the same transaction is confirmed; everything else goes to
     * reduceUnhandled.
     */
    private fun reduceConfirmation(state: ReaderState, action: Action.ConfirmTransaction): ReaderState {
        if (state is State.AwaitingConfirmation) {
            if (state.transaction.id == action.transactionId) {
                return State.Confirmed(
                    state.card, state.session, state.result, state.transaction, action.outcome, action.details
                )
            }
        }
        return reduceUnhandled(state, action)
    }

    /**
     * The flag changes only while Ready or on Standby and is dropped in every other state.
     */
    private fun setSessionFlag(state: ReaderState, enabled: Boolean): ReaderState = when (state) {
        is State.Ready -> State.Ready(state.card, state.session.withFlag(enabled), state.result)
        is State.Standby -> State.Standby(state.card, state.session.withFlag(enabled), state.result)
        else -> state
    }

    /**
     * A prompt for another transaction, or in a non-payment state, is silently dropped.
     * Cancelling, finished and cancelled payments also ignore it, so a late prompt cannot restart
     * a card read.
     */
    private fun reducePrompt(state: ReaderState, action: Action.ShowPrompt): ReaderState {
        if (state is PaymentState) {
            val payment: PaymentState = state
            if (payment.transaction.id == action.transaction.id) {
                // context.next() runs only on the branches that build a command, so ignored
                // prompts use up no sequence numbers.
                return when (state) {
                    is State.AwaitingAccessibility -> State.PromptingCard(
                        payment.card, payment.session, payment.result, action.transaction, action.display,
                        action.layout, action.flags, buildCommand(action.commandData, context.next())
                    )
                    is State.RetryingCard -> State.PromptingCard(
                        payment.card, payment.session, payment.result, action.transaction, action.display,
                        action.layout, action.flags, buildCommand(action.commandData, context.next())
                    )
                    is State.Cancelling, is PaymentState.Finished, is PaymentState.Cancelled -> state
                    else -> reduceUnhandled(state, action)
                }
            }
        }
        return state
    }

    /**
     * A packet is appended only if it has the same id as the previous packet. With no previous
     * packet or a different id, its data is dropped and the state is kept.
     */
    private fun reduceChunkedResponse(state: State.ChunkedResponse, previous: Packet?, command: Packet): ReaderState =
        if (previous != null && previous.id == command.id) {
            State.ChunkedResponse(state.card, state.request, state.origin, state.chunks + command.data, state.context)
        } else {
            state
        }

    /**
     * Same rules as reducePrompt, but no command is built, so no sequence number is used.
     */
    private fun reducePromptWithoutCommand(state: ReaderState, action: Action.ShowPromptWithoutCommand): ReaderState {
        if (state is PaymentState) {
            val payment: PaymentState = state
            if (payment.transaction.id == action.transaction.id) {
                return when (state) {
                    is State.AwaitingAccessibility -> State.PromptingCard(
                        payment.card, payment.session, payment.result, action.transaction, action.display,
                        action.layout, action.flags, null
                    )
                    is State.RetryingCard -> State.PromptingCard(
                        payment.card, payment.session, payment.result, action.transaction, action.display,
                        action.layout, action.flags, null
                    )
                    is State.Cancelling, is PaymentState.Finished, is PaymentState.Cancelled -> state
                    else -> reduceUnhandled(state, action)
                }
            }
        }
        return state
    }

    /**
     * A failed status is ignored. If verification already needs on-device CVM, the same instance
     * is returned instead of an equal copy.
     */
    private fun onCvmRequired(state: ReaderState, command: Packet): ReaderState {
        if (command.status != 0) {
            return state
        }
        return when (state) {
            is State.ReadingCard -> State.CardholderVerification(
                state.card, state.session, state.result, state.transaction,
                PaymentAction.CvmStatus.OnDeviceCVMRequired, state.paymentData, state.context
            )
            is State.CardholderVerification -> {
                val required = PaymentAction.CvmStatus.OnDeviceCVMRequired
                if (state.cvmStatus != required) {
                    State.CardholderVerification(
                        state.card, state.session, state.result, state.transaction, required,
                        state.paymentData, state.context
                    )
                } else {
                    state
                }
            }
            else -> state
        }
    }

    private fun reduceCompletion(state: ReaderState, action: Action.CompleteTransaction): ReaderState {
        if (state is State.AwaitingCompletion) {
            if (state.transaction.id == action.transactionId) {
                return State.Completed(
                    state.card, state.session, state.result, state.transaction, action.outcome, action.details, false
                )
            }
        }
        return reduceUnhandled(state, action)
    }

    /**
     * A bad status, or a reply missing the serial number or software version, always ends in
     * ConnectionFailed, whatever the state.
     */
    private fun onTerminalInfo(state: ReaderState, command: Packet): ReaderState {
        if (command.status != 0) {
            return State.ConnectionFailed
        }
        val info = readTerminalInfo(command)
        val serialNumber = info.serialNumber
        val softwareVersion = info.softwareVersion
        if (serialNumber != null && softwareVersion != null) {
            return when (state) {
                is State.FetchingInfo -> {
                    // A first fetch builds the reader description. A refresh only stores the new
                    // terminal data and moves on to checking card presence.
                    val features = ReaderFeatures(false, true, false, true, false)
                    val readerInfo = CardReaderInfo(
                        ReaderModel.DatecsTouchV1, name, ReaderColor.Unknown, serialNumber, features,
                        softwareVersion, info.hardwareRevision
                    )
                    State.Connected(readerInfo)
                }
                is State.RefreshingInfo -> State.CheckingPresence(
                    state.card, state.result, state.session.update(terminalData = info.terminalData)
                )
                else -> state
            }
        }
        return State.ConnectionFailed
    }

    /**
     * The transfer and session states are checked first and receive every packet, including ones
     * that fail isValid. Moving the validity check above them would fail those sessions on packets
     * they handle themselves.
     */
    private fun reduceCommand(state: ReaderState, action: Action.CommandReceived): ReaderState {
        // States that consume every command themselves
        if (state is State.ChunkedResponse) {
            return reduceChunkedResponse(state, action.previous, action.command)
        }
        if (state is State.DataTransfer) {
            return reduceDataTransfer(state, action.previous, action.command)
        }
        if (state is CardReaderState) {
            return reduceCardReaderState(state, action.previous, action.command)
        }
        if (state is State.ConfigurationTransfer) {
            return reduceConfigurationTransfer(state, action.previous, action.command)
        }
        if (state is State.KeyTransfer) {
            return reduceKeyTransfer(state, action.previous, action.command)
        }
        if (state is State.DiagnosticsSession) {
            return reduceDiagnosticsSession(state, action.previous, action.command)
        }
        if (state is State.UpdateSession) {
            return reduceUpdateSession(state, action.previous, action.command)
        }
        // Outside those states, an invalid packet is logged and always ends in Failure.
        if (!action.command.isValid) {
            logger.log("Not valid command received: ${action.command}")
            return State.Failure
        }
        // Codes are matched in decimal, and the handler names show the same value in hex, for
        // example 1025 is 0x0401 and 33171 is 0x8193.
        return when (action.command.code) {
            257 -> onTerminalInfo(state, action.command)
            258 -> onCardPresence(state, action.command)
            1025 -> onCommand0401(state, action.command)
            1027 -> onCommand0403(state, action.command)
            1029 -> onCommand0405(state, action.command)
            1031 -> onCommand0407(state, action.command)
            1153 -> onCommand0481(state, action.command)
            1154 -> onCommand0482(state, action.command)
            1155 -> onCommand0483(state, action.command)
            1156 -> onCommand0484(state, action.command)
            1178 -> onCommand049A(state, action.command)
            1180 -> onCommand049C(state, action.command)
            1183 -> onCommand049F(state, action.command)
            1190 -> onCommand04A6(state, action.command)
            1281 -> onCommand0501(state, action.command)
            // The three presentation codes share one handler and differ only in the entry method
            // passed.
            33171 -> onCardPresented(state, CardEntryMethod.CardInserted)
            33172 -> onCardRemoved(state, action.command)
            33173 -> onCardPresented(state, CardEntryMethod.CardSwiped)
            33174 -> onCardPresented(state, CardEntryMethod.CtlsCardRead)
            33182 -> onCvmRequired(state, action.command)
            33185 -> onCommand81A1(state, action.command)
            33186 -> onCommand81A2(state, action.command)
            33431 -> setSessionFlag(state, true)
            33432 -> setSessionFlag(state, false)
            else -> {
                // Unknown codes are logged and do not change the state.
                logger.log("Unknown command: ${action.command}")
                state
            }
        }
    }
}

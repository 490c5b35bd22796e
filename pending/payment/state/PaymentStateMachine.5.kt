package payment.state

import app.cardreader.state.AmountState
import app.cardreader.state.PaymentAction
import app.connection.ReaderConfigs
import app.logging.Logger2
import app.observable.Observer
import app.thread.Dispatcher
import apdu.Packet
import apdu.readTerminalInfo
import bluetooth.BluetoothSocket2
import card.reader.CardEntryMethod
import card.reader.CardReaderInfo
import card.reader.CardReaderState
import card.reader.Flags
import com.torlatro.sdk.feature.cardreader.payment.PaymentState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import payment.state.ReaderStateMachine.ReaderState

internal class PaymentStateMachine(
    private val device: BluetoothSocket2,
    private val transactionId: String,
    private val messages: ReaderMessages,
    private val config: Dispatcher,
    private val logger: Logger2,
    readerInfo: CardReaderInfo,
)  : ReaderStateMachine {

    /**
     * The sequence is seeded with the transaction ID bytes followed by the card serial bytes, so
     * the order of the two parts matters.
     */
    private val buffer = SequenceGenerator(transactionId.byteForB() + readerInfo.card.serialNumber.byteForB())

    private val effectFlow: Observer<ConnectionController.ConnectionState> = MaybeSubject()

    /**
     * AssertionError is an Error, not an Exception, so a catch of Exception will not stop it.
     */
    class UnsupportedActionError(state: CardReaderState, action: Action2)
        : AssertionError("Action ${action} is not supported in state ${state}")

    class UnexpectedCommandError(state: CardReaderState, command: Packet)
        : AssertionError("Command ${command} is not expected in state ${state}")

    /**
     * Batch and amount states are matched before the validity check, so their responses never
     * reach isValid or the code dispatch below. An invalid response in one of those states does
     * not disconnect.
     */
    private fun reduce(state: CardReaderState, event: Action2.Response): CardReaderState {
        if (state is ReaderState.ConfigurationBatch) {
            return applyEntryMode(state, event.command, event.response)
        }
        if (state is ReaderState.FetchUpdateDescriptorsBatch) {
            return updateContext(state, event.command, event.response)
        }
        if (state is AmountState) {
            return applyAmountChange(state, event.command, event.response)
        }
        if (state is ReaderState.TransactionAuthBatch) {
            return applyRetry(state, event.command, event.response)
        }
        if (state is ReaderState.TransactionAuthBatchStandby) {
            return applyTipAdjust(state, event.command, event.response)
        }
        if (state is ReaderState.TransactionAuthBatchWaiting) {
            return applyChargeRecovery(state, event.command, event.response)
        }
        if (state is ReaderState.UpdateBatching) {
            return applyStatusUpdate(state, event.command, event.response)
        }
        // This check applies only to states not matched above. An invalid packet there ends the
        // connection instead of being ignored.
        if (!event.response.isValid()) {
            logger.log("Not valid command received: ${event.response}")
            return ReaderState.Disconnecting
        }
        // Dispatch on the command code of the response
        return when (event.response.code) {
            257 -> applyReaderData(state, event.response)
            258 -> applyCardPresence(state, event.response)
            1025 -> finishPayment(state, event.response)
            1027 -> handleOutcome(state, event.response)
            1029 -> onCommandResult(state, event.response)
            1153 -> processResult(state, event.response)
            1154 -> onChipResponse(state, event.response)
            1155 -> applyTerminalResult(state, event.response)
            1178 -> onStatusOk(state, event.response)
            1180 -> advanceToProcessing(state, event.response)
            1183 -> withStatusByte(state, event.response)
            1281 -> advance(state, event.response)
            // Inserted, swiped and contactless reads share one handler and differ only in the
            // entry method. The not-presented code (33172) has its own handler with a wider set of
            // states.
            33171 -> applyCardEvent(state, CardEntryMethod.CardInserted)
            33172 -> applyCardNotPresented(state, event.response)
            33173 -> applyCardEvent(state, CardEntryMethod.CardSwiped)
            33174 -> applyCardEvent(state, CardEntryMethod.CtlsCardRead)
            33182 -> applyCvmRequired(state, event.response)
            33185 -> useAnotherCard(state, event.response)
            33186 -> insertCard(state, event.response)
            // These two codes set the session variant to true or false. The change takes effect
            // only in Ready or WaitingForAmount.
            33431 -> applyBooleanFlag(state, true)
            33432 -> applyBooleanFlag(state, false)
            else -> {
                // Unknown codes are logged and the state is kept. They do not disconnect or throw.
                logger.log("Unknown command: ${event.response}")
                state
            }
        }
    }

    //region Reduction of Events
    private fun applyCardEvent(state: CardReaderState, entryMethod: CardEntryMethod): CardReaderState {
        // Only these five states record the entry method. All their other fields are carried over
        // unchanged, and any other state is returned as is.
        return when (state) {
            is ReaderState.Ready -> ReaderState.Ready(state.card, ReaderConfigs.create(state.session, entryMethod), state.result)
            is ReaderState.WaitingForAmount -> ReaderState.WaitingForAmount(state.card, ReaderConfigs.create(state.session, entryMethod), state.result)
            is ReaderState.TransactionInitializingAlt -> ReaderState.TransactionInitializingAlt(
                state.card, ReaderConfigs.create(state.session, entryMethod),  state.result, state.transaction, state.payment, state.context, state.amount,state.tip
            )
            is ReaderState.TransactionInitialized -> ReaderState.TransactionInitialized(
                state.card, ReaderConfigs.create(state.session, entryMethod),  state.result, state.transaction, state.payment, state.context
            )
            is ReaderState.TransactionMessageFromReader -> ReaderState.TransactionMessageFromReader(
                 state.card, ReaderConfigs.create(state.session, entryMethod),  state.result, state.transaction, state.cardPrompt, state.payment, state.context
             )
            else -> state
        }
    }

    private fun applyTransactionUpdate(
        state: CardReaderState,
        action: Action2.SelectInstallment
    ): CardReaderState {
        // Installment selection needs a matching transaction ID. A mismatch goes to
        // rejectUnsupported like an unsupported state.
        if (state is ReaderState.WaitingForInstallment) {
            if (state.transaction.transactionId == action.transactionId) {
                return ReaderState.InstallmentSelected(
                     state.card, state.session, state.result, state.transaction, action.installment
                 )
            }
        }
        return rejectUnsupported(state, action)
    }

    private fun applyCardNotPresented(state: CardReaderState, event: Packet): CardReaderState {
        // The packet content is not read. This covers more states than applyCardEvent, including
        // the remove-card and PIN states.
        return when (state) {
             is ReaderState.CardPresentStatus -> {
                 ReaderState.CardPresentStatus(
                card = state.card,
                session = ReaderConfigs.create(state.session, CardEntryMethod.NotPresented ),
                result = state.result,
                transaction = state.transaction,
                transactionConfig = state.transactionConfig,
                config = state.config
            )
            }
            is ReaderState.Ready -> ReaderState.Ready(state.card,  ReaderConfigs.create(state.session, CardEntryMethod.NotPresented), state.result)
            is ReaderState.WaitingForAmount -> ReaderState.WaitingForAmount(state.card,  ReaderConfigs.create(state.session, CardEntryMethod.NotPresented), state.result)
            is ReaderState.TransactionInitializingAlt -> ReaderState.TransactionInitializingAlt(
                state.card, ReaderConfigs.create(state.session, CardEntryMethod.NotPresented),  state.result, state.transaction, state.payment, state.context, state.amount,state.tip
            )
            is ReaderState.ShowingRemoveCardMessage -> ReaderState.ShowingRemoveCardMessage(
                state.card,  ReaderConfigs.create(state.session, CardEntryMethod.NotPresented),  state.result, state.transaction, state.transactionConfig, state.config, state.amount
            )
            is ReaderState.RemoveCardMessageShown -> ReaderState.RemoveCardMessageShown(
                state.card,  ReaderConfigs.create(state.session, CardEntryMethod.NotPresented),  state.result, state.transaction, state.transactionConfig, state.config
            )
            is ReaderState.TransactionMessageFromReader -> ReaderState.TransactionMessageFromReader(
                state.card,  ReaderConfigs.create(state.session, CardEntryMethod.NotPresented),  state.result, state.transaction, state.cardPrompt, state.payment, state.context
            )
            is ReaderState.PinEntrance ->   ReaderState.PinEntrance(
                state.card,  ReaderConfigs.create(state.session, CardEntryMethod.NotPresented),  state.result, state.transaction, state.options, state.payment, state.context
            )
            else -> state
        }
    }

    private fun applyTransactionCompleted(
        state: CardReaderState,
        action: Action2.SetApprovedMessageShown
    ): CardReaderState {
        // A wrong transaction ID or another state returns the state unchanged. The other action
        // handlers go to rejectUnsupported instead.
        when (state) {
            is ReaderState.ShowingApprovedMessage -> if (state.transaction.transactionId == action.transactionId) {
                return ReaderState.ApprovedMessageShown(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    state.config
                )
            }
            is PaymentState.TransactionState -> if (state.transaction.transactionId == action.transactionId) {
                return ReaderState.ApprovedMessageShown(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    state.config
                )
            }
        }
        return state
    }

    private fun applyCardPresence(state: CardReaderState, event: Packet): CardReaderState {
        // A card-presence reply must have status 0 and exactly one payload byte. A non-zero
        // status, an empty payload or two bytes all lead to Disconnecting.
        if (event.status != 0 || event.size != 1) {
            return ReaderState.Disconnecting
        }
        // Only the byte value 1 counts as inserted. Every other value, including 0 and 2, is
        // treated as NotPresented.
        val entryMethod = if (event.get(0) == 1.toByte()) {
            CardEntryMethod.CardInserted
        } else {
            CardEntryMethod.NotPresented
        }
        // Disconnecting absorbs a late card-presence reply. Any other state not listed throws
        // UnexpectedCommandError.
        return when (state) {
            is ReaderState.WaitingCardStatus -> ReaderState.CardPresentStatus(
                state.card,
                ReaderConfigs.create(state.session, entryMethod),
                state.result,
                state.transaction,
                state.transactionConfig,
                state.config
            )
            is ReaderState.FetchingCardPresenceStats -> {
                // The entry method found during configuration is written into the session before
                // Configured is reached.
                val session = ReaderConfigs.create(state.session, entryMethod)
                ReaderState.Configured(state.card, session, state.result)
            }
            is ReaderState.TransactionInitializing -> ReaderState.TransactionInitializingAlt(                    state.card,     ReaderConfigs.create(state.session, entryMethod), state.result, state.transaction, state.payment, state.context, state.amount, state.tip)
            is ReaderState.Disconnecting -> state
            else -> throw UnexpectedCommandError(state, event)
        }
    }

    private fun applyTransactionStart(state: CardReaderState, action: Action2.SetFinalAmount): CardReaderState {
        // The new state takes action.transaction and replaces the stored one. Only the ID has to
        // match.
        if (state is ReaderState.HasGratuityValue) {
            if (state.transaction.transactionId == action.transaction.transactionId) {
                return ReaderState.HasFinalAmount(
                    state.card, state.session, state.result, action.transaction
                )
            }
        }
        if (state is ReaderState.InstallmentSelected) {
            if (state.transaction.transactionId == action.transaction.transactionId) {
                return ReaderState.HasFinalAmount(
                    state.card, state.session, state.result, action.transaction
                )
            }
        }
        return rejectUnsupported(state, action)
    }

    private fun applyBooleanFlag(state: CardReaderState, flag: Boolean) = when (state) {
         is ReaderState.Ready -> ReaderState.Ready(state.card,  ReaderConfigs.withVariant(state.session, flag), state.result)
        is ReaderState.WaitingForAmount -> ReaderState.WaitingForAmount(state.card,  ReaderConfigs.withVariant(state.session, flag), state.result)
        else -> state
    }

    /**
     * Gratuity can be set from three source states. Each one needs the action's transaction ID to
     * match the stored one.
     */
    private fun applyTransactionDone(state: CardReaderState, action: Action2.SetGratuityValue): CardReaderState {
        if (state is ReaderState.TransactionStarted) {
            if (state.transaction.transactionId == action.transaction.transactionId) {
                return ReaderState.HasGratuityValue(
                    state.card, state.session, state.result, action.transaction
                )
            }
        }
        if (state is ReaderState.GratuityProvided) {
            if (state.transaction.transactionId == action.transaction.transactionId) {
                return ReaderState.HasGratuityValue(
                    state.card, state.session, state.result, action.transaction
                )
            }
        }
        if (state is ReaderState.GratuityTypeNotSupported) {
            if (state.transaction.transactionId == action.transaction.transactionId) {
                return ReaderState.HasGratuityValue(
                    state.card, state.session, state.result, action.transaction
                )
            }
        }

        return rejectUnsupported(state, action)
    }
    /**
     * The payload is appended to descriptors only when the response answers the pending command. A
     * null command, or a response to a different command, leaves the batch unchanged.
     */
    private fun applyEntryMode(
        state: ReaderState.ConfigurationBatch,
        command: Packet?,
        response: Packet
    ) = if (command == null || command.command != response.command) {
        state
    } else {
        ReaderState.ConfigurationBatch(state.card, state.session, state.result, state.descriptors.plus(response.payload()), state.context)
    }

    private fun applySubmittedValue(state: CardReaderState, action: Action2.SubmitValue): CardReaderState {
        return when (state) {
            is ReaderState.ValueNotRequired -> ReaderState.ValueSkipped(
                state.card, state.session, state.result, state.transaction, null, state.details
            )
            is ReaderState.AwaitingValue -> ReaderState.ValueReceived(
                state.card, state.session, state.result, state.transaction, action.value
            )
            else -> rejectUnsupported(state, action)
        }
    }

    private fun applyCvmRequired(state: CardReaderState, motd: Packet): CardReaderState {
        // A non-zero status here is ignored and keeps the current state. It does not disconnect.
        if (motd.status != 0) { // is not in success state
            return state
        }
        if (state is ReaderState.TransactionInitialized){
            return ReaderState.TransactionMessageFromReader(
                state.card, state.session, state.result, state.transaction, PaymentAction.CardPrompt.OnDeviceCVMRequired, state.payment, state.context
            )
        }
        // If the CVM prompt is already shown, the same state instance is returned rather than an
        // equal copy.
        if (state is ReaderState.TransactionMessageFromReader){
            if (state.cardPrompt != PaymentAction.CardPrompt.OnDeviceCVMRequired) {
                return ReaderState.TransactionMessageFromReader(
                    state.card, state.session, state.result, state.transaction, PaymentAction.CardPrompt.OnDeviceCVMRequired, state.payment, state.context
                )
            }
        }
        return state
    }
    /**
     * Only ConfigurationFailed may return to NotConfigured. The session and result are dropped and
     * only the card is kept.
     */
    private fun applyTransactionCancel(
        state: CardReaderState,
        action: Action2.SetNotConfiguredState
    ) = if (state is ReaderState.ConfigurationFailed) ReaderState.NotConfigured(state.card)
        else rejectUnsupported(state, action)
    /**
     * A failed or incomplete reader-data reply moves to Invalid, not Disconnecting as the other
     * packet handlers do.
     */
    private fun applyReaderData(state: CardReaderState, event: Packet): CardReaderState {
        if (event.status != 0) {
            return ReaderState.Invalid
        }
        val sessionConfig = readTerminalInfo(event)
        if (sessionConfig.host == null || sessionConfig.store == null) {
            return ReaderState.Invalid
        }
        // Reader data changes only Unknown and FetchingBatteryStats. In any other state a valid
        // reply is dropped.
        return when (state) {
            is ReaderState.Unknown -> {
                // If the packet carries no provider flags, this default allows NFC but neither
                // swipe nor dip.
                val provider = sessionConfig.provider ?: Flags(
                    showsOnStatusPage = true,
                    hasDockConnectionSupport = true,
                    allowsNfc = true,
                    allowsSwipe = false,
                    allowsDip = false,
                )
                // Model and color are fixed here rather than read from the packet. This machine's
                // transactionId is stored in the reader info.
                ReaderState.NotConfigured(CardReaderInfo(ReaderModel.DatecsV1, transactionId, ReaderColor.Unknown, sessionConfig.host, provider, sessionConfig.store, sessionConfig.port))
            }
            is ReaderState.FetchingBatteryStats -> ReaderState.FetchingCardPresenceStats(
                state.card, state.result,  ReaderConfigs.create(state.session, key = sessionConfig.key)
            )
            else -> state
        }
    }
    //endregion
}

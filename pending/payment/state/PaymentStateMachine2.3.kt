package payment.state

import app.cardpayment.CardEntryMode
import app.cardreader.state.PaymentAction
import app.reader.update.ReaderUpdateStatus
import app.thread.Dispatcher
import apdu.Packet
import apdu.readCardData
import apdu.readPaymentMethod
import bluetooth.BluetoothSocket2
import card.reader.DisplayState
import com.torlatro.sdk.feature.cardreader.payment.CardRemovalPending
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import reader.session.map

/**
 * Each apply function maps the current state and one action or packet to the next state and
 * returns it. A state that cannot take the input is either returned unchanged, passed to
 * keepState, or rejected with one of the errors below.
 */
class PaymentStateMachine2 constructor(
    private val lifecycle: BluetoothSocket2,
    private val readerId: String,
    private val readerColor: ReaderColor,
    private val paymentId: UUID?,
    private val dispatcher: Dispatcher,
    private val eventSink: SessionController,
    private val coroutineScope: Lazy<CoroutineScope>,
) : ReaderStateMachine, DisplayState {

    /**
     * Configured and Ready begin switching with the action's transactionId. A state that is
     * already switching is returned as is, so a repeated action does not restart it.
     */
    private fun applyCardSelected(
        state: card.reader.ReaderState,
        action: Action2.SwitchFromResultToReadyAction,
    ): card.reader.ReaderState = when (state) {
        is ReaderStateMachine.ReaderState.Configured -> ReaderStateMachine.ReaderState.SwitchingToWaitingForAmount(
            readerId = state.readerId,
            session = state.session,
            readerInfo = state.readerInfo,
            transactionId = action.transactionId,
        )
        is ReaderStateMachine.ReaderState.Ready -> ReaderStateMachine.ReaderState.SwitchingToWaitingForAmount(
            readerId = state.readerId,
            session = state.session,
            readerInfo = state.readerInfo,
            transactionId = action.transactionId,
        )
        is ReaderStateMachine.ReaderState.SwitchingToReady, is ReaderStateMachine.ReaderState.SwitchingToWaitingForAmount -> state
        else -> keepState(state, action)
    }

    private fun applyTransactionResult(
        state: card.reader.ReaderState,
        command: Packet,
    ): card.reader.ReaderState = when {
        // Any non-zero status disconnects, whatever the current state. Only a zero status is
        // checked against the state, and an unlisted state then throws.
        command.status != 0 -> ReaderStateMachine.ReaderState.Disconnecting
        else -> when (state) {
            is ReaderStateMachine.ReaderState.TransactionInitialized -> ReaderStateMachine.ReaderState.PinEntrance(
                readerId = state.readerId,
                session = state.session,
                readerInfo = state.readerInfo,
                transaction = state.transaction,
                attemptCounter = 0,
                retries = state.retries,
                context = state.context
            )
            is ReaderStateMachine.ReaderState.TransactionMessageFromReader -> ReaderStateMachine.ReaderState.PinEntrance(
                readerId = state.readerId,
                session = state.session,
                readerInfo = state.readerInfo,
                transaction = state.transaction,
                attemptCounter = 0,
                retries = state.retries,
                context = state.context
            )
            is ReaderStateMachine.ReaderState.TransactionAuthBatchDone -> ReaderStateMachine.ReaderState.OnlinePinEntrance(
                readerId = state.readerId,
                session = state.session,
                readerInfo = state.readerInfo,
                transaction = state.transaction,
                attemptCounter = 0,
                transactionConfig = state.transactionConfig,
            )
            is ReaderStateMachine.ReaderState.PinEntrance -> ReaderStateMachine.ReaderState.PinEntrance(
                readerId = state.readerId,
                session = state.session,
                readerInfo = state.readerInfo,
                transaction = state.transaction,
                attemptCounter = 0,
                retries = state.retries,
                context = state.context
            )
            else -> throw UnexpectedCommandError(state, command)
        }
    }

    /**
     * A mismatched transactionId or any other state is returned unchanged without calling
     * keepState. applyAmountUpdate routes both cases through keepState instead.
     */
    private fun applyTransactionMatch(
        state: card.reader.ReaderState,
        action: Action2.ShowApprovedMessageAction,
    ): card.reader.ReaderState = when (state) {
        is ReaderStateMachine.ReaderState.TransactionApproved ->
            if (state.transaction.transactionId == action.transactionId) ReaderStateMachine.ReaderState.DisplayApprovedMessage(
                readerId = state.readerId,
                session = state.session,
                readerInfo = state.readerInfo,
                transaction = state.transaction,
                transactionConfig = state.transactionConfig,
                cardDetails = state.cardDetails,
                message = action.cardDetailsMessage,
                dismissAt = state.dismissAt
            ) else state
        else -> state
    }

    private fun applyResponseData(
        state: card.reader.ReaderState,
        command: Packet,
    ): card.reader.ReaderState = when (state) {
        is ReaderStateMachine.ReaderState.Unauthorized -> when (command.status) {
            // Any non-zero status fails pairing without reading the body.
            0 -> {
                // Byte 0 holds the pairing type, byte 1 the challenge length; the challenge follows.
                val challengeSize = command.get(1).toInt() and 0xFF
                // The length byte is read as unsigned (and 0xFF), so it ranges over 0..255 and is
                // never negative. A body must hold 2 header bytes plus that many challenge bytes:
                // with a length of 8, a 10-byte body passes and a 9-byte body goes to
                // PairingFailed instead of yielding a short challenge.
                if (command.body.size < 2 + challengeSize) {
                    ReaderStateMachine.ReaderState.PairingFailed
                } else {
                    // The size check above means take() returns exactly challengeSize bytes here,
                    // so every slot of the new array is filled. A zero length gives an empty
                    // challenge.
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
            // Status 0 accepts the key and moves to Unknown. Every other status is treated as an
            // invalid key.
            0 -> ReaderStateMachine.ReaderState.Unknown
            else -> ReaderStateMachine.ReaderState.InvalidKey
        }
        else -> state
    }

    /**
     * Only a GratuityProvided state for the same transaction shows the error. The card details and
     * message come from the action, and amount, gratuity and currency from the state.
     */
    private fun applyAmountUpdate(
        state: card.reader.ReaderState,
        action: Action2.ShowGratuityErrorMessage,
    ): card.reader.ReaderState = when (state) {
        is ReaderStateMachine.ReaderState.GratuityProvided ->
            if (state.transaction.transactionId == action.transactionId)
                ReaderStateMachine.ReaderState.ShowingGratuityErrorMessage(
                    readerId = state.readerId,
                    session = state.session,
                    readerInfo = state.readerInfo,
                    transaction = state.transaction,
                    amount = state.amount,
                    gratuity = state.gratuity,
                    currency = state.currency,
                    cardDetails = action.cardDetails,
                    message = action.cardDetailsMessage
                ) else keepState(state, action)
        else -> keepState(state, action)
    }

    /**
     * Pin entry resumes with the same attemptCounter after an app-side cancel.
     * applyTransactionResult resets it to 0 instead. Any state not listed throws rather than being
     * kept.
     */
    private fun applyTransactionStep(
        state: card.reader.ReaderState,
        command: Packet,
    ): card.reader.ReaderState = when (state) {
        is ReaderStateMachine.ReaderState.PinEntranceCanceledByApp -> ReaderStateMachine.ReaderState.PinEntrance(
            readerId = state.readerId,
            session = state.session,
            readerInfo = state.readerInfo,
            transaction = state.transaction,
            attemptCounter = state.attemptCounter,
            retries = state.retries,
            context = state.context
        )
        is ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByApp -> ReaderStateMachine.ReaderState.OnlinePinEntrance(
            readerId = state.readerId,
            session = state.session,
            readerInfo = state.readerInfo,
            transaction = state.transaction,
            attemptCounter = state.attemptCounter,
            transactionConfig = state.transactionConfig,
        )
        is ReaderStateMachine.ReaderState.TransactionCanceling -> when {
            // Only status 30 turns a cancel into a decline. Every other status, including 0, ends
            // as TransactionCanceled.
            command.status == 30 -> ReaderStateMachine.ReaderState.TransactionDeclined(
                readerId = state.readerId,
                session = state.session,
                readerInfo = state.readerInfo,
                transaction = state.transaction,
                transactionConfig = state.transactionConfig,
                cardDetails = state.cardDetails,
                dismissAt = state.version
            )
            else -> ReaderStateMachine.ReaderState.TransactionCanceled(
                readerId = state.readerId,
                session = state.session,
                readerInfo = state.readerInfo,
                transactionConfig = state.transactionConfig,
                transaction = state.transaction,
                cardDetails = state.cardDetails,
                version = state.version
            )
        }
        else -> throw UnexpectedCommandError(state, command)
    }

    private fun applyPinRequest(
        state: card.reader.ReaderState,
        action: Action2.ShowPaymentCanceledMessageAction,
    ): card.reader.ReaderState = when (state) {
        is ReaderStateMachine.ReaderState.TransactionDeclined ->
            if (state.transaction.transactionId == action.transactionId)
                // When dismissAt is false the canceled message is marked as shown with no text.
                // When it is true, the action's message is attached for display.
                if (!state.dismissAt) ReaderStateMachine.ReaderState.PaymentCanceledMessageShown(
                    readerId = state.readerId,
                    session = state.session,
                    readerInfo = state.readerInfo,
                    transaction = state.transaction,
                    cardDetails = state.cardDetails,
                ) else ReaderStateMachine.ReaderState.ShowingPaymentCanceledMessage(
                    readerId = state.readerId,
                    session = state.session,
                    readerInfo = state.readerInfo,
                    transaction = state.transaction,
                    cardDetails = state.cardDetails,
                    message = action.cardDetailsMessage
                ) else state
        else -> state
    }

    /**
     * Receipts always start as a one-element list holding this packet's raw bytes. Card details
     * come from readPaymentMethod with Chip before PIN entry, and from readCardData once PIN entry
     * has begun.
     */
    private fun applyCardReadResult(
        state: card.reader.ReaderState,
        command: Packet,
    ): card.reader.ReaderState = when (state) {
        is ReaderStateMachine.ReaderState.TransactionInitialized -> ReaderStateMachine.ReaderState.TransactionCanceledByReader(
            readerId = state.readerId,
            session = state.session,
            readerInfo = state.readerInfo,
            transaction = state.transaction.updated(),
            retries = state.retries,
            cardDetails = command.readPaymentMethod(CardEntryMode.Chip),
            receipts = listOf(command.bytes),
            context = state.context
        )
        is ReaderStateMachine.ReaderState.TransactionMessageFromReader -> ReaderStateMachine.ReaderState.TransactionCanceledByReader(
            readerId = state.readerId,
            session = state.session,
            readerInfo = state.readerInfo,
            transaction = state.transaction.updated(),
            retries = state.retries,
            cardDetails = command.readPaymentMethod(CardEntryMode.Chip),
            receipts = listOf(command.bytes),
            context = state.context
        )
        is ReaderStateMachine.ReaderState.PinEntrance -> ReaderStateMachine.ReaderState.TransactionCanceledByReader(
            readerId = state.readerId,
            session = state.session,
            readerInfo = state.readerInfo,
            transaction = state.transaction.updated(),
            retries = state.retries,
            cardDetails = command.readCardData(),
            receipts = listOf(command.bytes),
            context = state.context
        )
        is ReaderStateMachine.ReaderState.PinEntranceCanceledByReader -> ReaderStateMachine.ReaderState.TransactionCanceledByReader(
            readerId = state.readerId,
            session = state.session,
            readerInfo = state.readerInfo,
            transaction = state.transaction.updated(),
            retries = state.retries,
            cardDetails = command.readCardData(),
            receipts = listOf(command.bytes),
            context = state.context
        )
        is ReaderStateMachine.ReaderState.OnlinePinEntrance -> ReaderStateMachine.ReaderState.TransactionValidating(
            readerId = state.readerId,
            session = state.session,
            readerInfo = state.readerInfo,
            transaction = state.transaction,
            transactionConfig = state.transactionConfig,
            receipts = listOf(command.bytes),
            reboot = false,
        )
        is ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByReader -> ReaderStateMachine.ReaderState.TransactionValidating(
            readerId = state.readerId,
            session = state.session,
            readerInfo = state.readerInfo,
            transaction = state.transaction.updated(),
            transactionConfig = state.transactionConfig,
            receipts = listOf(command.bytes),
            reboot = false,
        )
        is ReaderStateMachine.ReaderState.TransactionAuthBatchDone -> ReaderStateMachine.ReaderState.TransactionValidating(
            readerId = state.readerId,
            session = state.session,
            readerInfo = state.readerInfo,
            transaction = state.transaction,
            transactionConfig = state.transactionConfig,
            receipts = listOf(command.bytes),
            reboot = false,
        )
        is ReaderStateMachine.ReaderState.TransactionCanceling -> ReaderStateMachine.ReaderState.TransactionCanceling(
            readerId = state.readerId,
            session = state.session,
            readerInfo = state.readerInfo,
            transaction = state.transaction,
            transactionConfig = state.transactionConfig,
            cardDetails = state.cardDetails,
            version = state.version,
            aid = command,
        )
        is ReaderStateMachine.ReaderState.TransactionCanceled -> ReaderStateMachine.ReaderState.TransactionDeclined(
            readerId = state.readerId,
            session = state.session,
            readerInfo = state.readerInfo,
            transaction = state.transaction,
            transactionConfig = state.transactionConfig,
            cardDetails = state.cardDetails,
            dismissAt = state.version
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
            readerId = state.readerId,
            session = state.session,
            readerInfo = state.readerInfo,
            transaction = state.transaction,
            transactionConfig = state.transactionConfig,
            auth = state.auth,
            cardDetails = state.cardDetails,
        )
        is ReaderStateMachine.ReaderState.TransactionAuthFastContactlessDeclinedOnHold -> ReaderStateMachine.ReaderState.TransactionAuthFastContactlessDeclined(
            readerId = state.readerId,
            session = state.session,
            readerInfo = state.readerInfo,
            transactionConfig = state.transactionConfig,
            transaction = state.transaction,
            version = state.version,
            cardDetails = state.cardDetails,
        )
        is ReaderStateMachine.ReaderState.TransactionAuthRequired -> when {
            // A success status is not a valid reply while auth is required and throws. Any other
            // status fails the auth and keeps the whole packet as version.
            command.status == 0 ->
                throw UnexpectedCommandError(state, command)
            else ->
                ReaderStateMachine.ReaderState.TransactionAuthFailed(
                    readerId = state.readerId,
                    session = state.session,
                    readerInfo = state.readerInfo,
                    transaction = state.transaction.updated(),
                    transactionConfig = state.transactionConfig,
                    version = command,
                )
        }
        else -> when {
            // AttachedToTransport tolerates the packet unchanged. Any state not matched above
            // throws.
            state is ReaderStateMachine.ReaderState.AttachedToTransport ->
                state
            else ->
                throw UnexpectedCommandError(state, command)
        }
    }

    private fun applyCardholderChoice(
        state: card.reader.ReaderState,
        action: Action2.ShowRemoveCardMessageAction,
    ): card.reader.ReaderState = when (state) {
        is CardRemovalPending -> when {
            // The match is against the message's own id, not a transactionId on the action. Any
            // state implementing CardRemovalPending qualifies.
            state.transaction.transactionId == action.cardDetailsMessage.id -> ReaderStateMachine.ReaderState.ShowingRemoveCardMessage(
                readerId = state.readerId,
                session = state.session,
                readerInfo = state.readerInfo,
                transaction = state.transaction,
                transactionConfig = state.transactionConfig,
                cardDetails = state.cardDetails,
                message = action.cardDetailsMessage
            )
            else -> state
        }
        else -> state
    }

    private fun applyCardPresented(
        state: card.reader.ReaderState,
        command: Packet,
    ): card.reader.ReaderState = when {
        // A non-zero status leaves the state as it is and does not throw, unlike
        // applyTransactionResult.
        command.status != 0 -> state
        else -> when (state) {
            is ReaderStateMachine.ReaderState.TransactionInitialized -> ReaderStateMachine.ReaderState.TransactionMessageFromReader(
                readerId = state.readerId,
                session = state.session,
                readerInfo = state.readerInfo,
                transaction = state.transaction,
                message = PaymentAction.CardPrompt.UseAnotherCard,
                retries = state.retries,
                context = state.context
            )
            else -> state
        }
    }

    /**
     * The thank-you message is shown only after the card is removed and only for the matching
     * transaction. Otherwise the state is returned unchanged.
     */
    private fun applyTransactionConfirm(
        state: card.reader.ReaderState,
        action: Action2.ShowThankYouMessageAction,
    ): card.reader.ReaderState = when (state) {
        is ReaderStateMachine.ReaderState.CardIsRemoved ->
            if (state.transaction.transactionId == action.transactionId)
                ReaderStateMachine.ReaderState.ShowingThankYouMessage(
                    readerId = state.readerId,
                    session = state.session,
                    readerInfo = state.readerInfo,
                    transaction = state.transaction,
                    transactionConfig = state.transactionConfig,
                    cardDetails = state.cardDetails,
                    message = action.message
                ) else state
        else -> state
    }

    private fun applyCardInsertion(
        state: card.reader.ReaderState,
        command: Packet,
    ): card.reader.ReaderState = when {
        // A non-zero status is ignored here too. On status 0, both TransactionInitialized and
        // TransactionMessageFromReader switch their prompt to InsertCard.
        command.status != 0 -> state
        else -> when (state) {
            is ReaderStateMachine.ReaderState.TransactionInitialized -> ReaderStateMachine.ReaderState.TransactionMessageFromReader(
                readerId = state.readerId,
                session = state.session,
                readerInfo = state.readerInfo,
                transaction = state.transaction,
                message = PaymentAction.CardPrompt.InsertCard,
                retries = state.retries,
                context = state.context
            )
            is ReaderStateMachine.ReaderState.TransactionMessageFromReader -> ReaderStateMachine.ReaderState.TransactionMessageFromReader(
                readerId = state.readerId,
                session = state.session,
                readerInfo = state.readerInfo,
                transaction = state.transaction,
                message = PaymentAction.CardPrompt.InsertCard,
                retries = state.retries,
                context = state.context
            )
            else -> state
        }
    }

    /**
     * Ready, WaitingForAmount and the update states all start the transaction at once. During
     * UpdateBatching the transaction is only stored, and applyStatusUpdate picks it up when the
     * batch response arrives. All other states go through keepState.
     */
    private fun applyStateUpdate(
        state: card.reader.ReaderState,
        action: Action2.StartTransaction,
    ): card.reader.ReaderState =
        when (state) {
            is ReaderStateMachine.ReaderState.Ready -> ReaderStateMachine.ReaderState.TransactionStarted(
                readerId = state.readerId,
                session = state.session,
                readerInfo = state.readerInfo,
                transaction = action.transaction
            )
            is ReaderStateMachine.ReaderState.WaitingForAmount -> ReaderStateMachine.ReaderState.TransactionStarted(
                readerId = state.readerId,
                session = state.session,
                readerInfo = state.readerInfo,
                transaction = action.transaction
            )
            is ReaderStateMachine.ReaderState.UpdateStarted -> ReaderStateMachine.ReaderState.TransactionStarted(
                readerId = state.readerId,
                session = state.session,
                readerInfo = state.readerInfo,
                transaction = action.transaction
            )
            is ReaderStateMachine.ReaderState.UpdateFailed -> ReaderStateMachine.ReaderState.TransactionStarted(
                readerId = state.readerId,
                session = state.session,
                readerInfo = state.readerInfo,
                transaction = action.transaction
            )
            is ReaderStateMachine.ReaderState.UpdateBatch -> ReaderStateMachine.ReaderState.TransactionStarted(
                readerId = state.readerId,
                session = state.session,
                readerInfo = state.readerInfo,
                transaction = action.transaction
            )
            is ReaderStateMachine.ReaderState.UpdateBatching -> ReaderStateMachine.ReaderState.UpdateBatching(
                readerId = state.readerId,
                session = state.session,
                readerInfo = state.readerInfo,
                txiId = state.txiId,
                transaction = action.transaction
            )
            else -> keepState(state, action)
        }

    /**
     * Only reached from UpdateBatching. A missing request, or a response whose type differs from
     * the request, leaves the state untouched.
     */
    private fun applyStatusUpdate(
        state: ReaderStateMachine.ReaderState.UpdateBatching,
        request: Packet?,
        response: Packet,
    ): card.reader.ReaderState {
        // Only a response that matches the sent batch request moves the update on.
        if (request == null || request.type != response.type) return state
        // Batching is only valid while the session subtype is InProgress. Any other subtype throws
        // an AssertionError naming the subtype and state.
        val update =
            state.session.subtype as? ReaderUpdateStatus.InProgress ?: throw AssertionError("Not expected update status [${state.session.subtype}] for current state [$state]")
        // The response bytes are appended to sentPackets, and steps and reader are carried over
        // unchanged.
        val status = update.run {
            ReaderUpdateStatus.InProgress(
                sentPackets + response.bytes,
                steps,
                reader
            )
        }
        // Both possible results carry this session, so the appended packet is kept on either path.
        val session = state.session.map(status = status)
        return when {
            // A transaction stored during batching resumes here as TransactionStarted with the
            // updated session. Without one, the machine returns to UpdateBatch.
            state.transaction != null -> ReaderStateMachine.ReaderState.TransactionStarted(
                readerId = state.readerId,
                session = session,
                readerInfo = state.readerInfo,
                transaction = state.transaction
            )
            else -> ReaderStateMachine.ReaderState.UpdateBatch(
                readerId = state.readerId,
                session = session,
                readerInfo = state.readerInfo
            )
        }
    }

    private fun applyCompletion(
        state: card.reader.ReaderState,
        action: Action2.StopTransactionAction,
    ): card.reader.ReaderState {
        // Only TransactionCompleted moves on to FetchingBatteryStats, and the transaction is not
        // carried over. Other states go through keepState.
        return when (state) {
            is ReaderStateMachine.ReaderState.TransactionCompleted -> ReaderStateMachine.ReaderState.FetchingBatteryStats(
                readerId = state.readerId,
                readerInfo = state.readerInfo,
                session = state.session,
            )
            else -> keepState(state, action)
        }
    }

    /**
     * Handling is wrapped in dispatcher.dispatch, so when and on which thread canHandle runs is up
     * to dispatcher, not the caller.
     */
    private fun runOnDispatcher(action: Action2) {
        dispatcher.dispatch {
            canHandle(machine = this@PaymentStateMachine2, action = action)
        }
    }

    /**
     * Both errors extend AssertionError, which is an Error, so a catch of Exception does not stop
     * them.
     */
    class UnsupportedActionError(state: card.reader.ReaderState, action: Action2) : AssertionError("Action $action is not supported in state $state")
    class UnexpectedCommandError(state: card.reader.ReaderState, command: Packet) : AssertionError("Command $command is not expected in state $state")
}

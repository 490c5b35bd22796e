package payment.state

import app.observable.Observable
import app.payment4.ConnectionController
import app.update.storage.Cipher2
import apdu.Packet
import apdu.readCvmResult
import apdu.readResponseDetail
import bluetooth.BluetoothSocket2
import card.reader.DisplayState
import card.reader.ReaderState
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.PaymentState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import device.DeviceState
import kotlinx.coroutines.CoroutineScope

/**
 * Each handler maps the current state plus one reader packet or app action to the next state.
 * Packets a state does not expect throw UnexpectedCommandError, and unmatched actions go through
 * keepState. The only side effects are the crash report in handlePaymentAction and the sink
 * submission in handleReaderEvent.
 */
class PaymentStateMachine2(
        private val lifecycle: BluetoothSocket2,
        private val readerId: String,
        private val readerColor: ReaderColor?,
        private val userConfigStore: Observable<UserConfig>,
        private val analytics: ConnectionController,
        private val eventSink: SessionController,
        private val coroutineScope: Lazy<CoroutineScope>
) : ReaderStateMachine, DisplayState {

    /**
     * Both errors extend AssertionError, which is an Error rather than an Exception, so a caller's
     * catch (e: Exception) block does not stop them.
     */
    class UnexpectedCommandError(state: ReaderState, command: Packet) :
            AssertionError("Command $command is not expected in state $state")

    class UnsupportedActionError(state: ReaderState, action: Action) :
            AssertionError("Action $action is not supported in state $state")

    /**
     * Only CheckValueConfirmed reacts to the status. 0 finishes pairing and any other value fails
     * it. Every other state ignores the packet.
     */
    private fun updateStatusState(state: ReaderState, command: Packet): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.CheckValueConfirmed -> if (command.status == 0) ReaderStateMachine.ReaderState.PairingFinished
                else ReaderStateMachine.ReaderState.PairingFailed
                else -> state
            }

    /**
     * The gratuity is applied only when the transaction ids match. The new state takes
     * action.transaction, so the amended transaction replaces the one held in the state. A
     * mismatched id goes through keepState and may throw.
     */
    private fun handleSessionAction(state: ReaderState, action: Action.SetGratuityValue): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.TransactionStarted -> if (state.transaction.id == action.transaction.id) {
                    ReaderStateMachine.ReaderState.HasGratuityValue(
                            card = state.card,
                            bluetoothSession = state.bluetoothSession,
                            transactionId = state.transactionId,
                            transaction = action.transaction)
                } else keepState(state, action)
                is ReaderStateMachine.ReaderState.GratuityProvided -> if (state.transaction.id == action.transaction.id) {
                    ReaderStateMachine.ReaderState.HasGratuityValue(
                            card = state.card,
                            bluetoothSession = state.bluetoothSession,
                            transactionId = state.transactionId,
                            transaction = action.transaction)
                } else keepState(state, action)
                is ReaderStateMachine.ReaderState.GratuityTypeNotSupported -> if (state.transaction.id == action.transaction.id) {
                    ReaderStateMachine.ReaderState.HasGratuityValue(
                            card = state.card,
                            bluetoothSession = state.bluetoothSession,
                            transactionId = state.transactionId,
                            transaction = action.transaction)
                } else keepState(state, action)
                else -> keepState(state, action)
            }

    /**
     * A nonzero status disconnects before the state is examined, so a failing packet never reaches
     * the throw below. Only a successful packet in an unexpected state throws.
     */
    private fun handleCompletionState(state: ReaderState, command: Packet): ReaderState =
            if (command.status != 0) {
                ReaderStateMachine.ReaderState.Disconnecting
            } else {
                // All four waiting states build the same confirmed state. The CVM result read from
                // the packet is folded into the transaction, and the raw packet bytes become the
                // only entry of scriptResponse.
                when (state) {
                    is ReaderStateMachine.ReaderState.TransactionInitialized ->
                        ReaderStateMachine.ReaderState.TransactionConfirmedByReader(
                                card = state.card,
                                bluetoothSession = state.bluetoothSession,
                                transactionId = state.transactionId,
                                transaction = state.transaction.withCvm(command.readCvmResult()),
                                transactionConfig = state.transactionConfig,
                                detail = command.readResponseDetail(),
                                scriptResponse = listOf(command.bytes),
                                context = state.context)
                    is ReaderStateMachine.ReaderState.TransactionMessageFromReader ->
                        ReaderStateMachine.ReaderState.TransactionConfirmedByReader(
                                card = state.card,
                                bluetoothSession = state.bluetoothSession,
                                transactionId = state.transactionId,
                                transaction = state.transaction.withCvm(command.readCvmResult()),
                                transactionConfig = state.transactionConfig,
                                detail = command.readResponseDetail(),
                                scriptResponse = listOf(command.bytes),
                                context = state.context)
                    is ReaderStateMachine.ReaderState.PinEntrance ->
                        ReaderStateMachine.ReaderState.TransactionConfirmedByReader(
                                card = state.card,
                                bluetoothSession = state.bluetoothSession,
                                transactionId = state.transactionId,
                                transaction = state.transaction.withCvm(command.readCvmResult()),
                                transactionConfig = state.transactionConfig,
                                detail = command.readResponseDetail(),
                                scriptResponse = listOf(command.bytes),
                                context = state.context)
                    is ReaderStateMachine.ReaderState.PinEntranceCanceledByReader ->
                        ReaderStateMachine.ReaderState.TransactionConfirmedByReader(
                                card = state.card,
                                bluetoothSession = state.bluetoothSession,
                                transactionId = state.transactionId,
                                transaction = state.transaction.withCvm(command.readCvmResult()),
                                transactionConfig = state.transactionConfig,
                                detail = command.readResponseDetail(),
                                scriptResponse = listOf(command.bytes),
                                context = state.context)
                    is ReaderStateMachine.ReaderState.TransactionCanceling -> {
                        state.transaction.withCvm(command.readCvmResult())
                        state
                    }
                    else -> throw UnexpectedCommandError(state, command)
                }
            }

    /**
     * The packet status is not checked here. Both online PIN states require authorization and keep
     * the raw packet as scriptResponse, and canceledByReader records which path was taken.
     * Validating and Validated ignore a late packet.
     */
    private fun handleAuthorizationState(state: ReaderState, command: Packet): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.OnlinePinEntrance -> ReaderStateMachine.ReaderState.TransactionAuthRequired(
                        card = state.card,
                        bluetoothSession = state.bluetoothSession,
                        transactionId = state.transactionId,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        scriptResponse = listOf(command.bytes))
                is ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByReader -> ReaderStateMachine.ReaderState.TransactionAuthRequired(
                        card = state.card,
                        bluetoothSession = state.bluetoothSession,
                        transactionId = state.transactionId,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        scriptResponse = listOf(command.bytes),
                        canceledByReader = true)
                is ReaderStateMachine.ReaderState.TransactionValidating,
                is ReaderStateMachine.ReaderState.TransactionValidated -> state
                else -> throw UnexpectedCommandError(state, command)
            }

    /**
     * Uses the same id rule as handleSessionAction. The final amount can follow either a gratuity
     * value or an installment choice.
     */
    private fun handleTransactionUpdate(state: ReaderState, action: Action.SetFinalAmount): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.HasGratuityValue -> if (state.transaction.id == action.transaction.id) {
                    ReaderStateMachine.ReaderState.HasFinalAmount(
                            card = state.card,
                            bluetoothSession = state.bluetoothSession,
                            transactionId = state.transactionId,
                            transaction = action.transaction)
                } else keepState(state, action)
                is ReaderStateMachine.ReaderState.InstallmentSelected -> if (state.transaction.id == action.transaction.id) {
                    ReaderStateMachine.ReaderState.HasFinalAmount(
                            card = state.card,
                            bluetoothSession = state.bluetoothSession,
                            transactionId = state.transactionId,
                            transaction = action.transaction)
                } else keepState(state, action)
                else -> keepState(state, action)
            }

    /**
     * A key can be marked invalid only from Unauthorized.
     */
    private fun handleDeviceAction(state: ReaderState, action: Action.SetKeyIsInvalid): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.Unauthorized -> ReaderStateMachine.ReaderState.Invalid
                else -> keepState(state, action)
            }

    /**
     * The status check runs before the reason check, so a failing packet yields
     * TransactionInitializationFailed even when a reason is set. A successful packet with a
     * non-null reason goes to TransactionCanceling instead of TransactionInitialized.
     */
    private fun handleResponseState(state: ReaderState, command: Packet): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.TransactionInitializingAlt ->
                    if (command.status != 0) {
                        ReaderStateMachine.ReaderState.TransactionInitializationFailed(
                                card = state.card,
                                bluetoothSession = state.bluetoothSession,
                                transactionId = state.transactionId,
                                transaction = state.transaction)
                    } else if (state.reason != null) {
                        ReaderStateMachine.ReaderState.TransactionCanceling(
                                state.card,
                                state.bluetoothSession,
                                state.transactionId,
                                state.transaction,
                                state.reason,
                                negativeConfirmation = false)
                    } else {
                        ReaderStateMachine.ReaderState.TransactionInitialized(
                                card = state.card,
                                bluetoothSession = state.bluetoothSession,
                                transactionId = state.transactionId,
                                transaction = state.transaction,
                                transactionConfig = state.transactionConfig,
                                context = state.context)
                    }
                else -> throw UnexpectedCommandError(state, command)
            }

    /**
     * A packet counts as a PIN status byte only when its status is 0 and it holds exactly one
     * byte. For example, status 0 and size 1 stores command[0] as pinStatusByte. Size 2 or any
     * nonzero status disconnects instead. The state type stays the same and only the byte is
     * replaced. The online variants carry no context.
     */
    private fun handleStatusByte(state: ReaderState, command: Packet): ReaderState =
            if (command.status == 0 && command.size == 1) {
                val status = command[0]
                when (state) {
                    is ReaderStateMachine.ReaderState.PinEntrance ->
                        ReaderStateMachine.ReaderState.PinEntrance(
                                card = state.card,
                                bluetoothSession = state.bluetoothSession,
                                transactionId = state.transactionId,
                                transaction = state.transaction,
                                pinStatusByte = status,
                                transactionConfig = state.transactionConfig,
                                context = state.context)

                    is ReaderStateMachine.ReaderState.PinEntranceCanceledByApp ->
                        ReaderStateMachine.ReaderState.PinEntranceCanceledByApp(
                                card = state.card,
                                bluetoothSession = state.bluetoothSession,
                                transactionId = state.transactionId,
                                transaction = state.transaction,
                                pinStatusByte = status,
                                transactionConfig = state.transactionConfig,
                                context = state.context)

                    is ReaderStateMachine.ReaderState.OnlinePinEntrance ->
                        ReaderStateMachine.ReaderState.OnlinePinEntrance(
                                card = state.card,
                                bluetoothSession = state.bluetoothSession,
                                transactionId = state.transactionId,
                                transaction = state.transaction,
                                pinStatusByte = status,
                                transactionConfig = state.transactionConfig)

                    is ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByApp ->
                        ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByApp(
                                card = state.card,
                                bluetoothSession = state.bluetoothSession,
                                transactionId = state.transactionId,
                                transaction = state.transaction,
                                pinStatusByte = status,
                                transactionConfig = state.transactionConfig)

                    else -> throw UnexpectedCommandError(state, command)
                }
            } else {
                ReaderStateMachine.ReaderState.Disconnecting
            }

    /**
     * Only the card survives the move to NotConfigured, and the Bluetooth session is dropped.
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
     * Only Configured can start updating, and it records the firmware version supplied by the
     * action.
     */
    private fun handleDisplayAction(state: ReaderState, action: Action.SetUpdatingAction): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.Configured -> ReaderStateMachine.ReaderState.SwitchingToUpdating(
                        card = state.card,
                        bluetoothSession = state.bluetoothSession,
                        transactionId = state.transactionId,
                        firmwareVersion = action.currentFirmwareVersion)
                else -> keepState(state, action)
            }

    /**
     * Only ConfirmShared reads the packet. A nonzero status fails pairing, and otherwise the
     * payload is copied into a fresh array sized from command.size, so a 16-byte payload gives a
     * 16-byte nonce. byteSequence must not yield more than size bytes, or the write throws
     * ArrayIndexOutOfBoundsException. Other states ignore the packet.
     */
    private fun readResponseBytes(state: ReaderState, command: Packet): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.ConfirmShared -> if (command.status != 0) {
                    ReaderStateMachine.ReaderState.PairingFailed
                } else {
                    val length = command.size
                    val nonce = ByteArray(length)
                    command.byteSequence.forEachIndexed { index, byte -> nonce[index] = byte }
                    ReaderStateMachine.ReaderState.NonceShared(nonce)
                }
                else -> state
            }

    /**
     * Data is merged only when the previous packet has the same type as the new one. The first
     * packet (oldCommand null) and any change of type leave the state as it is.
     */
    private fun mergeCommandData(state: DeviceState, oldCommand: Packet?, newCommand: Packet): ReaderState =
            when {
                // FetchDescriptorsBatchResult appends the new bytes to scriptData.
                // FetchDescriptorsBatchWithMethod is declined with attachedToCard as the reason
                // and no transactionConfig.
                oldCommand != null && oldCommand.type == newCommand.type -> when (state) {
                    is ReaderStateMachine.ReaderState.FetchDescriptorsBatchResult -> ReaderStateMachine.ReaderState.FetchDescriptorsBatchResult(
                            card = state.card,
                            bluetoothSession = state.bluetoothSession,
                            transactionId = state.transactionId,
                            transaction = state.transaction,
                            transactionConfig = state.transactionConfig,
                            scriptData = state.scriptData + newCommand.bytes)
                    is ReaderStateMachine.ReaderState.FetchDescriptorsBatchWithMethod -> ReaderStateMachine.ReaderState.TransactionDeclined(
                            card = state.card,
                            bluetoothSession = state.bluetoothSession,
                            transactionId = state.transactionId,
                            transaction = state.transaction,
                            transactionConfig = null,
                            reason = state.attachedToCard)
                    else -> state
                }
                else -> state
            }

    /**
     * Uses the same same-type rule as mergeCommandData. Only scriptData grows, and card48List and
     * context carry over untouched.
     */
    private fun mergeDataIntoState(state: ReaderStateMachine.ReaderState.FetchUpdateDescriptorsBatch, oldCommand: Packet?, newCommand: Packet): ReaderState =
            when {
                oldCommand != null && oldCommand.type == newCommand.type -> ReaderStateMachine.ReaderState.FetchUpdateDescriptorsBatch(
                        card = state.card,
                        bluetoothSession = state.bluetoothSession,
                        card48List = state.card48List,
                        scriptData = state.scriptData + newCommand.bytes,
                        context = state.context)
                else -> state
            }

    /**
     * Configured and WaitingForAmount both switch to ready with action.key as devicePairingKey.
     * Only the Configured path reports to the crash reporter, using the socket address. States
     * that are already switching keep their state, so a repeated action does not throw.
     */
    private fun handlePaymentAction(state: ReaderState, action: Action.SetSerialNumber): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.Configured -> {
                    DatecsV2CrashReporter.reportRecoveryFailure(lifecycle.getAddress())
                    ReaderStateMachine.ReaderState.SwitchingToReady(
                            card = state.card,
                            bluetoothSession = state.bluetoothSession,
                            transactionId = state.transactionId,
                            devicePairingKey = action.key)
                }
                is ReaderStateMachine.ReaderState.WaitingForAmount ->
                    ReaderStateMachine.ReaderState.SwitchingToReady(
                            card = state.card,
                            bluetoothSession = state.bluetoothSession,
                            transactionId = state.transactionId,
                            devicePairingKey = action.key)
                is ReaderStateMachine.ReaderState.SwitchingToReady,
                is ReaderStateMachine.ReaderState.SwitchingToWaitingForAmount -> state
                else -> keepState(state, action)
            }

    /**
     * Unauthorized moves to VerifyKey with the new encryption. PairingFinished first hands the
     * encryption to the sink and then drops to Unknown. Every other state ignores the event
     * without calling keepState, so it never throws.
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
     * This always moves to TransactionAuthBatchStandby, appending the whole packet rather than its
     * bytes to scriptData, with every other field carried over.
     */
    private fun createUpdatedState(state: ReaderStateMachine.ReaderState.TransactionAuthBatch, oldCommand: Packet?, newCommand: Packet): ReaderState =
            ReaderStateMachine.ReaderState.TransactionAuthBatchStandby(
                    card = state.card,
                    bluetoothSession = state.bluetoothSession,
                    transactionId = state.transactionId,
                    transaction = state.transaction,
                    transactionConfig = state.transactionConfig,
                    card40List = state.card40List,
                    disableDiff = state.disableDiff,
                    authStandbyFlag = state.authStandbyFlag,
                    scriptData = state.scriptData + newCommand,
                    previousRecord = state.previousRecord)

    /**
     * authStandbyFlag and previousRecord are not passed on here, so the new Standby state takes
     * whatever the constructor supplies for them.
     */
    private fun createRetryState(state: ReaderStateMachine.ReaderState.TransactionAuthBatchStandby, oldCommand: Packet, newCommand: Packet): ReaderState =
            ReaderStateMachine.ReaderState.TransactionAuthBatchStandby(
                    card = state.card,
                    bluetoothSession = state.bluetoothSession,
                    transactionId = state.transactionId,
                    transaction = state.transaction,
                    transactionConfig = state.transactionConfig,
                    card40List = state.card40List,
                    disableDiff = state.disableDiff,
                    scriptData = state.scriptData + newCommand)

    /**
     * With two consecutive packets of the same type, the new bytes go into disableDiff and the
     * state advances to TransactionAuthBatch. Otherwise the whole packet is appended to scriptData
     * and collecting continues, which includes the first packet where oldCommand is null.
     */
    private fun mergeAuthBatchData(state: ReaderStateMachine.ReaderState.TransactionAuthBatchCollecting, oldCommand: Packet?, newCommand: Packet): ReaderState =
            when {
                oldCommand != null && oldCommand.type == newCommand.type -> ReaderStateMachine.ReaderState.TransactionAuthBatch(
                        card = state.card,
                        bluetoothSession = state.bluetoothSession,
                        transactionId = state.transactionId,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        card40List = state.card40List,
                        disableDiff = state.disableDiff + newCommand.bytes,
                        scriptData = state.scriptData,
                        authStandbyFlag = state.authStandbyFlag,
                        previousRecord = state.previousRecord)
                else -> ReaderStateMachine.ReaderState.TransactionAuthBatchCollecting(
                        card = state.card,
                        bluetoothSession = state.bluetoothSession,
                        transactionId = state.transactionId,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        card40List = state.card40List,
                        disableDiff = state.disableDiff,
                        scriptData = state.scriptData + newCommand,
                        previousScriptData = state.previousScriptData,
                        authStandbyFlag = state.authStandbyFlag,
                        previousRecord = state.previousRecord)
            }

    /**
     * A mismatched id or any other state is ignored without keepState, so this action never
     * throws.
     */
    private fun handleSignatureAction(state: ReaderState, action: Action.SetTransactionValidated): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.TransactionValidating -> if (state.transaction.id == action.transactionId) {
                    ReaderStateMachine.ReaderState.TransactionValidated(
                            card = state.card,
                            bluetoothSession = state.bluetoothSession,
                            transactionId = state.transactionId,
                            transaction = state.transaction,
                            transactionConfig = state.transactionConfig,
                            approval = action.approved,
                            isAutoApproved = state.isAutoApproved)
                } else state
                else -> state
            }

    /**
     * An action that a state does not handle leaves that state unchanged, unless rejectsActions
     * says the state must not see stray actions, in which case it throws. Handlers that return
     * state directly instead of calling this never throw for unmatched input.
     */
    private fun keepState(state: ReaderState, event: Action): ReaderState =
            if (rejectsActions(state)) throw UnsupportedActionError(state, event) else state

    /**
     * An auto-approved transaction that fails validation becomes
     * TransactionFailedDetachedFromReader. Otherwise it is declined with the failure cause as the
     * reason. A mismatched id is ignored.
     */
    private fun handleDataAction(state: ReaderState, action: Action.SetValidationFailed): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.TransactionValidating -> if (state.transaction.id == action.transactionId) {
                    if (state.isAutoApproved) {
                        ReaderStateMachine.ReaderState.TransactionFailedDetachedFromReader(
                                card = state.card,
                                bluetoothSession = state.bluetoothSession,
                                transactionId = state.transactionId,
                                transaction = state.transaction,
                                transactionConfig = state.transactionConfig,
                                cause = action.cause)
                    } else {
                        ReaderStateMachine.ReaderState.TransactionDeclined(
                                card = state.card,
                                bluetoothSession = state.bluetoothSession,
                                transactionId = state.transactionId,
                                transaction = state.transaction,
                                transactionConfig = state.transactionConfig,
                                reason = action.cause)
                    }
                } else state
                else -> state
            }

    /**
     * Both the reader-side and the PaymentState approved-message states lead to
     * ApprovedMessageShown with their display duration, provided the ids match.
     */
    private fun handleTransactionMatch(state: ReaderState, action: Action.SetApprovedMessageShownAction): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.ShowingApprovedMessage -> if (state.transaction.id == action.transactionId) {
                    ReaderStateMachine.ReaderState.ApprovedMessageShown(
                            card = state.card,
                            bluetoothSession = state.bluetoothSession,
                            transactionId = state.transactionId,
                            transaction = state.transaction,
                            transactionConfig = state.transactionConfig,
                            displayDuration = state.displayDuration)
                } else state
                is PaymentState.ApprovedMessage -> if (state.transaction.id == action.transactionId) {
                    ReaderStateMachine.ReaderState.ApprovedMessageShown(
                            card = state.card,
                            bluetoothSession = state.bluetoothSession,
                            transactionId = state.transactionId,
                            transaction = state.transaction,
                            transactionConfig = state.transactionConfig,
                            displayDuration = state.displayDuration)
                } else state
                else -> state
            }

    /**
     * A batch fetched with a method is declined using attachedToCard as the reason. A completed
     * batch result takes the transactionConfig carried by the action.
     */
    private fun handleCardAction(state: ReaderState, action: Action.SetHasDescriptors): ReaderState =
            when (state) {
                is ReaderStateMachine.ReaderState.FetchDescriptorsBatchWithMethod -> ReaderStateMachine.ReaderState.TransactionDeclined(
                        card = state.card,
                        bluetoothSession = state.bluetoothSession,
                        transactionId = state.transactionId,
                        transaction = state.transaction,
                        transactionConfig = null,
                        reason = state.attachedToCard)
                is ReaderStateMachine.ReaderState.FetchDescriptorsBatchResult -> ReaderStateMachine.ReaderState.HasDescriptors(
                        card = state.card,
                        bluetoothSession = state.bluetoothSession,
                        transactionId = state.transactionId,
                        transaction = state.transaction,
                        transactionConfig = action.transactionConfig)
                else -> keepState(state, action)
            }

    /**
     * A nonzero status disconnects. A successful packet in a PIN entry state marks it as canceled
     * by the reader and keeps previousPinStatusByte. App-canceled and all other states stay put.
     */
    private fun handleQuery(state: ReaderState, command: Packet): ReaderState =
            if (command.status != 0) {
                ReaderStateMachine.ReaderState.Disconnecting
            } else {
                when (state) {
                    is ReaderStateMachine.ReaderState.PinEntrance -> ReaderStateMachine.ReaderState.PinEntranceCanceledByReader(
                            card = state.card,
                            bluetoothSession = state.bluetoothSession,
                            transactionId = state.transactionId,
                            transaction = state.transaction,
                            previousPinStatusByte = state.previousPinStatusByte,
                            transactionConfig = state.transactionConfig,
                            context = state.context)

                    is ReaderStateMachine.ReaderState.OnlinePinEntrance -> ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByReader(
                            card = state.card,
                            bluetoothSession = state.bluetoothSession,
                            transactionId = state.transactionId,
                            transaction = state.transaction,
                            previousPinStatusByte = state.previousPinStatusByte,
                            transactionConfig = state.transactionConfig)

                    is ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByApp, // do nothing
                    is ReaderStateMachine.ReaderState.PinEntranceCanceledByApp -> state // do nothing
                    else -> state
                }
            }

    /**
     * When isResetEnabled() is true, the submission is passed to analytics.cancel as its action
     * instead of running here. Otherwise it is submitted at once.
     */
    private fun sendEventToSink(event: Cipher2) {
        val sendAction: () -> Unit = {
            eventSink.submit(SessionController.SessionCommand.Encrypt(event))
        }

        if (isResetEnabled()) {
            analytics.cancel(event, action = sendAction)
        } else {
            sendAction()
        }
    }
}

package payment.state

import app.cardreader.state.ReaderUpdate
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import app.cardreader.configurator.ConfigurationEvent
import card.reader.ReaderState
import card.reader.ScreenProvider
import ii.Screen
import ji.ClosedState
import app.cardreader.session.AuthCommand
import bluetooth.BluetoothSocket2
import payment.state.ReaderStateMachine.State
import apdu.Packet
import app.payment4.ConnectionController
import app.reader.update.ReaderUpdateStatus
import app.reader.update.UpdateCommand
import app.observable.MutableValue
import app.observable.Observer
import app.logging.Logger2

/**
 * Reducer that maps a reader state and an action to the next reader state. Handlers build new
 * state objects and never change the one passed in.
 */
class PaymentStateMachine2(
    private val lifecycle: BluetoothSocket2,
    private val readerId: String,
    private val readerColor: ReaderColor,
    private val controller: ConnectionController,
    private val session: SessionController,
    private val logger: Logger2,
    private val stateFlow: MutableValue<ReaderState>,
    private val configFlow: Observer<UserConfig>
) : ReaderStateMachine, ScreenProvider {

    /**
     * The message names both the state and the action that could not be combined.
     */
    class UnsupportedActionError(state: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * The message names both the state and the command packet that was not expected.
     */
    class UnexpectedCommandError(state: ReaderState, command: Packet) :
        AssertionError("Command $command is not expected in state $state")

    private fun onRequest(state: ReaderState, action: Action.Request): ReaderState {
        /**
         * States that are not Active come back as they are.
         */
        if (state is ReaderState.Active) {
            // Only Ready accepts a new request, and it carries reader, configs and settings into
            // RequestReceived.
            if (state is State.Ready) {
                return State.RequestReceived(state.reader, state.configs, state.settings, action.request)
            } else if (state !is ClosedState) {
                // Other active states are passed to keepState, except ClosedState, which falls
                // through unchanged.
                return keepState(state, action)
            }
        }
        return state
    }

    /**
     * Only Configuring and Reconfiguring hold configs that can be toggled. Each is rebuilt with
     * the flag applied to configs, and every other state is returned as is.
     */
    private fun setEnabled(state: ReaderState, enabled: Boolean): ReaderState = when (state) {
        is State.Configuring -> State.Configuring(
            state.reader, state.configs.withEnabled(enabled), state.settings
        )

        is State.Reconfiguring -> State.Reconfiguring(
            state.reader, state.configs.withEnabled(enabled), state.settings
        )

        else -> state
    }

    // Only the transaction the action refers to is moved on.
    private fun onFinishTransaction(state: ReaderState, action: Action.FinishTransaction): ReaderState {
        // TransactionStarted, TransactionAuthorizing and TransactionProcessing all go to
        // TransactionFinishing and keep the same transaction, config and options.
        when (state) {
            is State.TransactionStarted -> if (state.transaction.id == action.transactionId) {
                return State.TransactionFinishing(
                    state.reader, state.configs, state.settings, state.transaction,
                    state.transactionConfig, state.options
                )
            }

            is State.TransactionAuthorizing -> if (state.transaction.id == action.transactionId) {
                return State.TransactionFinishing(
                    state.reader, state.configs, state.settings, state.transaction,
                    state.transactionConfig, state.options
                )
            }

            is State.TransactionProcessing -> if (state.transaction.id == action.transactionId) {
                return State.TransactionFinishing(
                    state.reader, state.configs, state.settings, state.transaction,
                    state.transactionConfig, state.options
                )
            }

            else -> {}
        }
        // A mismatched transaction id, or any other state, returns the state unchanged without
        // going through keepState.
        return state
    }

    private fun onUpdateAvailable(state: ReaderState, action: Action.UpdateAvailable): ReaderState {
        if (state is ReaderState.Active) {
            if (state is State.Ready) {
                // Only a NotChecked status is replaced. Once an update is marked Available or has
                // any other status, later announcements are ignored.
                return if (state.configs.updateStatus is ReaderUpdateStatus.NotChecked) {
                    // The descriptor list starts empty; only the version and size come from the
                    // action.
                    val pending = ReaderUpdateStatus.Available(emptyList(), action.version, action.size)
                    State.Ready(state.reader, state.configs.copy(updateStatus = pending), state.settings)
                } else {
                    state
                }
            } else {
                // Active states other than Ready are passed to keepState.
                return keepState(state, action)
            }
        }
        return state
    }

    private fun applyStatus(state: ReaderState, packet: Packet): ReaderState {
        // Status packets that arrive outside AwaitingStatus are ignored.
        if (state !is State.AwaitingStatus) {
            return state
        }
        // Only status codes 0, 9 and 18 have their own outcome. Any other value, including a
        // negative one, maps to StatusError.
        return when (packet.status) {
            0 -> State.StatusOk
            9 -> State.StatusRejected
            18 -> State.StatusBlocked
            else -> State.StatusError
        }
    }

    // A command is only executed in the state it belongs to; otherwise it is dropped.
    private fun onRunCommand(state: ReaderState, action: Action.RunCommand): ReaderState {
        when (val command = action.command) {
            is StartCommand -> if (state !is State.Starting) {
                logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
            } else {
                execute(command)
            }

            is ConfirmCommand -> if (state !is State.Confirming) {
                logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
            } else {
                execute(command)
            }

            is DisplayCommand -> if (state !is State.Displaying) {
                logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
            } else {
                execute(command)
            }

            is CancelCommand -> if (state !is State.Cancelling) {
                logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
            } else {
                execute(command)
            }

            is FinishCommand -> if (state !is State.StatusOk) {
                logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
            } else {
                execute(command)
            }

            is ResetCommand -> execute(command)

            is AuthCommand -> if (state !is ReaderState.Authenticating) {
                logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
            } else {
                execute(command)
            }

            is ConfigurationEvent.Fetch -> if (state !is State.CollectingResponses) {
                logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
            } else {
                execute(command)
            }

            is UpdateCommand.Send -> if (state !is State.UpdateInProgress) {
                logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
            } else {
                execute(command)
            }

            is ReaderUpdate.Install -> if (state !is State.InstallingUpdate) {
                logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
            } else {
                execute(command)
            }
        }
        // The state is always returned unchanged. Running a command is a side effect and moves no
        // state; a command type not listed above is neither run nor logged.
        return state
    }

    private fun onResponse(state: ReaderState, action: Action.Response): ReaderState {
        if (state is ReaderState.Active) {
            // Only AwaitingResponse takes the response. Other active states go to keepState, and
            // inactive states are returned untouched.
            return if (state is State.AwaitingResponse) {
                State.ResponseReceived(state.reader, state.configs, state.settings, action.response)
            } else {
                keepState(state, action)
            }
        }
        return state
    }

    // Collects the response data only when it answers the pending request.
    private fun appendResponse(state: State.CollectingResponses, request: Packet?, response: Packet): ReaderState =
        if (request != null && request.commandId == response.commandId) {
            // Response data goes after the earlier responses, so arrival order is kept.
            State.CollectingResponses(
                state.reader, state.request, state.mode, state.responses + response.data, state.context
            )
        } else {
            state
        }

    /**
     * Only an AwaitingTransactionResult whose transaction id matches gets the result.
     */
    private fun onSetTransactionResult(state: ReaderState, action: Action.SetTransactionResult): ReaderState {
        if (state is State.AwaitingTransactionResult) {
            if (state.transaction.id == action.transactionId) {
                return State.TransactionResultReceived(
                    state.reader, state.configs, state.settings, state.transaction,
                    action.result, action.details
                )
            }
        }
        // Unlike onRequest and onResponse, a mismatched id or a non-Active state still goes
        // through keepState here.
        return keepState(state, action)
    }

    private fun onSetSelection(state: ReaderState, action: Action.SetSelection): ReaderState =
        if (state is State.AwaitingSelection) {
            State.SelectionMade(
                state.reader, state.configs, state.settings, action.selection, state.options, state.context
            )
        } else {
            state
        }

    /**
     * Every Action subtype must have a branch here, because this `when` is an expression with no
     * else. A new action therefore fails to compile until it is routed.
     */
    fun reduce(state: ReaderState, action: Action): ReaderState = when (action) {
        is Action.Connect -> onConnect(state, action)
        is Action.Disconnect -> onDisconnect(state, action)
        is Action.DisconnectTransport -> onDisconnectTransport(state, action)
        is Action.Connected -> onConnected(state, action)
        is Action.AwaitingRx -> onAwaitingRx(state, action)
        is Action.RunCommand -> onRunCommand(state, action)
        is Action.Initialized -> onInitialized(state, action)
        is Action.SetEncryption -> onSetEncryption(state, action)
        is Action.SetKeyIsInvalid -> onSetKeyIsInvalid(state, action)
        is Action.CommandTimeout -> onCommandTimeout(state, action)
        is Action.CommandNotSent -> onCommandNotSent(state, action)
        is Action.StartConfiguration -> onStartConfiguration(state, action)
        is Action.ConfigurationBatch -> onConfigurationBatch(state, action)
        is Action.ConfigurationBatchResult -> onConfigurationBatchResult(state, action)
        is Action.FinishConfigurationCommand -> onFinishConfigurationCommand(state, action)
        is Action.ConfigurationFailed -> onConfigurationFailed(state, action)
        is Action.ConfigurationDone -> onConfigurationDone(state, action)
        is Action.SetNotConfiguredState -> onSetNotConfiguredState(state, action)
        is Action.UpdateDescriptorsBatch -> onUpdateDescriptorsBatch(state, action)
        is Action.UpdateDescriptorsDone -> onUpdateDescriptorsDone(state, action)
        is Action.UpdateDescriptorsFailed -> onUpdateDescriptorsFailed(state, action)
        is Action.StartTransaction -> onStartTransaction(state, action)
        is Action.TransactionApproved -> onTransactionApproved(state, action)
        is Action.DescriptorFetcherBatch -> onDescriptorFetcherBatch(state, action)
        is Action.DescriptorFetchFailed -> onDescriptorFetchFailed(state, action)
        is Action.SetHasDescriptors -> onSetHasDescriptors(state, action)
        is Action.RequestGratuity -> onRequestGratuity(state, action)
        is Action.CancelGratuity -> onCancelGratuity(state, action)
        is Action.FailGratuity -> onFailGratuity(state, action)
        is Action.SetGratuityValue -> onSetGratuityValue(state, action)
        is Action.ShowGratuityErrorMessage -> onShowGratuityErrorMessage(state, action)
        is Action.FailInstallment -> onFailInstallment(state, action)
        is Action.SetFinalAmount -> onSetFinalAmount(state, action)
        is Action.InitTransaction -> onInitTransaction(state, action)
        is Action.RequestAuth -> onRequestAuth(state, action)
        is Action.RequestValidation -> onRequestValidation(state, action)
        is Action.SetTransactionResult -> onSetTransactionResult(state, action)
        is Action.InitTransactionFailed -> onInitTransactionFailed(state, action)
        is Action.TransactionAuthorizerFastContactLessRequest ->
            onTransactionAuthorizerFastContactLessRequest(state, action)

        is Action.TransactionAuthorizerFastContactlessAbort ->
            onTransactionAuthorizerFastContactlessAbort(state, action)

        is Action.TransactionAuthorizerFcCompletedDetachedFromReader ->
            onTransactionAuthorizerFcCompletedDetachedFromReader(state, action)

        is Action.TransactionAuthorizerFastContactlessFailed ->
            onTransactionAuthorizerFastContactlessFailed(state, action)

        is Action.TransactionAuthorizerFailed -> onTransactionAuthorizerFailed(state, action)
        is Action.WakeUp -> onWakeUp(state, action)
        is Action.SendWakeupChain -> onSendWakeupChain(state, action)
        is Action.TransactionAuthorizerBatchDone -> onTransactionAuthorizerBatchDone(state, action)
        is Action.TransactionAuthorizerRunCommand -> onTransactionAuthorizerRunCommand(state, action)
        is Action.TransactionAuthorizerFastContactlessApproveOnHold ->
            onTransactionAuthorizerFastContactlessApproveOnHold(state, action)

        is Action.TransactionAuthorizerFastContactlessDeclinedOnHold ->
            onTransactionAuthorizerFastContactlessDeclinedOnHold(state, action)

        is Action.TransactionAuthorizerFastContactlessRestart ->
            onTransactionAuthorizerFastContactlessRestart(state, action)

        is Action.GetCardStatusAction -> onGetCardStatusAction(state, action)
        is Action.ShowRemoveCardMessageAction -> onShowRemoveCardMessageAction(state, action)
        is Action.SetTransactionValidated -> onSetTransactionValidated(state, action)
        is Action.TransactionValidationRestart -> onTransactionValidationRestart(state, action)
        is Action.SetValidationFailed -> onSetValidationFailed(state, action)
        is Action.TransactionRequireSignature -> onTransactionRequireSignature(state, action)
        is Action.TransactionSignatureCollected -> onTransactionSignatureCollected(state, action)
        is Action.FinishTransaction -> onFinishTransaction(state, action)
        is Action.TransactionSignatureFailedAction -> onTransactionSignatureFailedAction(state, action)
        is Action.ShowApprovedMessageAction -> onShowApprovedMessageAction(state, action)
        is Action.SetApprovedMessageShownAction -> onSetApprovedMessageShownAction(state, action)
        is Action.ShowPaymentCanceledMessageAction -> onShowPaymentCanceledMessageAction(state, action)
        is Action.ShowThankYouMessageAction -> onShowThankYouMessageAction(state, action)
        is Action.CompleteTransactionAction -> onCompleteTransactionAction(state, action)
        is Action.CancelTransaction -> onCancelTransaction(state, action)
        is Action.SetSerialNumber -> onSetSerialNumber(state, action)
        is Action.SetReaderName -> onSetReaderName(state, action)
        is Action.StopTransactionAction -> onStopTransactionAction(state, action)
        is Action.CheckSleep -> onCheckSleep(state, action)
        is Action.SetUpdatingAction -> onSetUpdatingAction(state, action)
        is Action.UpdateSetInProgressAction -> onUpdateSetInProgressAction(state, action)
        is Action.UpdateRunCommandAction -> onUpdateRunCommandAction(state, action)
        is Action.UpdateAvailable -> onUpdateAvailable(state, action)
        is Action.UpdateSetFailedAction -> onUpdateSetFailedAction(state, action)
        is Action.Request -> onRequest(state, action)
        is Action.UpdateSetBatchAction -> onUpdateSetBatchAction(state, action)
        is Action.Response -> onResponse(state, action)
        is Action.UpdateSetRebootingAction -> onUpdateSetRebootingAction(state, action)
        is Action.UpdateRestartAction -> onUpdateRestartAction(state, action)
        is Action.UpdateReconnectAction -> onUpdateReconnectAction(state, action)
        is Action.SetSelection -> onSetSelection(state, action)
    }

    /**
     * Read from the controller on every access, so a screen change there shows up here without a
     * refresh.
     */
    override val primaryScreen: Screen
        get() = controller.primaryScreen

    override val secondaryScreen: Screen
        get() = controller.secondaryScreen
}

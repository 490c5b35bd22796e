package payment.state

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.PaymentState
import com.torlatro.sdk.feature.cardreader.payment.PaymentStateBase
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import app.coroutines.WorkScope
import app.observable.MutableValue
import app.observable.Observable
import app.payment4.ConnectionController
import bluetooth.BluetoothSocket2
import card.error.ReaderError
import card.reader.DisplayState
import card.reader.ReaderState
import apdu.Packet
import payment.state.ReaderStateMachine.State

class PaymentStateMachine2(
    private val lifecycle: BluetoothSocket2,
    private val readerId: String,
    private val readerColor: ReaderColor,
    private val userConfigStore: Observable<UserConfig>,
    private val analytics: ConnectionController,
    private val eventSink: SessionController,
    private val clock: SequenceGenerator,
    private val stateFlow: MutableValue<ReaderState>,
    private val state: Observable<ReaderState>,
    private val coroutineScope: WorkScope
) :
    ReaderStateMachine, DisplayState {

    /**
     * Extends AssertionError, so it is an Error rather than an Exception, and a catch block
     * written for Exception will not stop it.
     */
    class UnsupportedActionError(
        state: ReaderState,
        action: Action2,
    ) : AssertionError("Action $action is not supported in state $state")

    /**
     * Also an AssertionError. A handler that only catches Exception lets it through, just as with
     * UnsupportedActionError.
     */
    class UnexpectedCommandError(
        state: ReaderState,
        command: Packet,
    ) : AssertionError("Command $command is not expected in state $state")

    private fun applyDismiss(
        state: ReaderState,
        action: Action2.RequestAuth,
    ): ReaderState {
        /**
         * Only DeepSleep reacts and moves to Connecting. Any other state, including the other
         * sleep states, comes back unchanged, and the action's contents are never read.
         */
        return when (state) {
            is State.DeepSleep -> State.Connecting
            else -> state
        }
    }

    private fun applyPaymentResult(
        state: ReaderState,
        action: Action2.TransactionAuthorizerBatch,
    ): ReaderState {
        // Each branch needs both the listed state type and a transaction id equal to
        // action.transactionId. An authorizer batch for a different transaction leaves the state
        // as it is.
        return when {
            state is State.TransactionAuthCanceled && state.transaction.id == action.transactionId -> {
                // The single sticky PIN input becomes a one-element list for validation, so a
                // canceled PIN-stage transaction can continue with the authorizer.
                State.TransactionValidating(
                    state.readerInfo,
                    state.session,
                    state.configEntry,
                    state.transaction,
                    action.authorizer,
                    listOf(state.pinEntry.stickyInput),
                    false
                )
            }
            state is State.TransactionAuthRequired && state.transaction.id == action.transactionId -> {
                // Both source states start the batch with two empty lists. Only the descriptors
                // and the approval and decline values come from the action.
                State.TransactionAuthBatch(
                    state.readerInfo,
                    state.session,
                    state.configEntry,
                    state.transaction,
                    action.authorizer,
                    action.descriptors,
                    emptyList(),
                    emptyList(),
                    action.approval, action.decline
                )
            }
            // Same target as the TransactionAuthRequired branch, so a batch that arrives after the
            // fast contactless request was sent is handled the same way.
            state is State.TransactionAuthFastContactlessRequestSent && state.transaction.id == action.transactionId -> {
                State.TransactionAuthBatch(
                    state.readerInfo,
                    state.session,
                    state.configEntry,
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

    private fun applyError(
        state: ReaderState,
        action: Action2.CommandNotSent,
    ): ReaderState {
        // Mirrors applyFailure branch for branch, so a command that was never sent and one that
        // timed out end in the same state. Change both together.
        return when {
            state is State.TransactionAuthBatchWaiting -> {
                when {
                    // A non-null sentCommand gives a recoverable failure state that keeps the
                    // transaction. With no command on record the only way out is Disconnecting.
                    state.sentCommand != null -> State.TransactionAuthFastContactlessCommandFailed(
                        state.readerInfo,
                        state.session,
                        state.configEntry,
                        state.transaction,
                        state.transactionConfig
                    )
                    else -> State.Disconnecting
                }
            }
            state is State.DisplayApprovedMessage -> {
                when {
                    state.recoverable -> State.TransactionAuthFcDisplayApprovedMessageFailed(
                        state.readerInfo,
                        state.session,
                        state.configEntry,
                        state.transaction,
                        state.transactionConfig,
                        state.approval
                    )
                    else -> State.Disconnecting
                }
            }
            // Processing and error states absorb the failure unchanged. Every state not listed
            // here disconnects.
            state is ReaderState.Processing || state is ReaderError.ErrorState -> state
            else -> State.Disconnecting
        }
    }

    private fun applyFailure(
        state: ReaderState,
        action: Action2.CommandTimeout,
    ): ReaderState {
        // Same rules as applyError, so a timeout and an unsent command cannot end in different
        // states.
        return when {
            state is State.TransactionAuthBatchWaiting -> {
                when {
                    state.sentCommand != null -> State.TransactionAuthFastContactlessCommandFailed(
                        state.readerInfo,
                        state.session,
                        state.configEntry,
                        state.transaction,
                        state.transactionConfig
                    )
                    else -> State.Disconnecting
                }
            }
            state is State.DisplayApprovedMessage -> {
                when {
                    state.recoverable -> State.TransactionAuthFcDisplayApprovedMessageFailed(
                        state.readerInfo,
                        state.session,
                        state.configEntry,
                        state.transaction,
                        state.transactionConfig,
                        state.approval
                    )
                    else -> State.Disconnecting
                }
            }
            state is ReaderState.Processing || state is ReaderError.ErrorState -> state
            else -> State.Disconnecting
        }
    }

    private fun applyReset(
        state: ReaderState,
        action: Action2.TransactionAuthorizerBatchDone,
    ): ReaderState {
        // Both the active batch and its standby form finish in TransactionAuthBatchDone and carry
        // the transaction config across.
        return when {
            state is State.TransactionAuthBatch -> {
                State.TransactionAuthBatchDone(
                    state.readerInfo,
                    state.session,
                    state.configEntry,
                    state.transaction,
                    state.transactionConfig
                )
            }
            state is State.TransactionAuthBatchStandby -> {
                State.TransactionAuthBatchDone(
                    state.readerInfo,
                    state.session,
                    state.configEntry,
                    state.transaction,
                    state.transactionConfig
                )
            }
            // These two states return unchanged, so a repeated batch-done action is a no-op once
            // Done is reached.
            state is State.OnlinePinEntranceRequested || state is State.TransactionAuthBatchDone -> state
            else -> keepState(state, action)
        }
    }

    private fun applyCompletion(
        state: ReaderState,
        action: Action2.TransactionAuthorizerFailed,
    ): ReaderState {
        return when {
            // A failure for another transaction, or arriving outside a payment state, leaves the
            // state unchanged.
            state is PaymentStateBase && state.transaction.id == action.transactionId -> {
                when {
                    state is State.TransactionAuthFastContactlessRequestSent -> {
                        // Order matters here: isApproved is checked before hasCardResult, and
                        // hasCardResult before retryable. An approved request is aborted even when
                        // a card result or a retry is also possible.
                        when {
                            state.isApproved -> State.TransactionAuthFastContactlessAborted(
                                state.readerInfo,
                                state.session,
                                state.configEntry,
                                state.transaction,
                                state.transactionConfig,
                                action.failure
                            )
                            state.hasCardResult -> State.TransactionAuthFastContactlessFailed(
                                state.readerInfo,
                                state.session,
                                state.configEntry,
                                state.transaction,
                                state.transactionConfig,
                                action.failure
                            )
                            // A retryable failure restarts with the current transaction config
                            // kept. A non-retryable one below passes true and drops the config to
                            // null.
                            action.retryable -> State.TransactionStarted(
                                state.readerInfo,
                                state.session,
                                state.configEntry,
                                state.transaction,
                                action.failure,
                                false,
                                null,
                                state.transactionConfig
                            )
                            else -> State.TransactionStarted(
                                state.readerInfo,
                                state.session,
                                state.configEntry,
                                state.transaction,
                                action.failure,
                                true,
                                null,
                                null
                            )
                        }
                    }
                    // For the on-hold and approved fast contactless states only isApproved decides
                    // between Aborted and Failed. The retry flag is not read.
                    state is State.TransactionAuthFastContactlessApproveOnHold -> {
                        when {
                            state.isApproved -> State.TransactionAuthFastContactlessAborted(
                                state.readerInfo,
                                state.session,
                                state.configEntry,
                                state.transaction,
                                state.transactionConfig,
                                action.failure
                            )
                            else -> State.TransactionAuthFastContactlessFailed(
                                state.readerInfo,
                                state.session,
                                state.configEntry,
                                state.transaction,
                                state.transactionConfig,
                                action.failure
                            )
                        }
                    }
                    state is State.TransactionAuthFastContactlessApproved -> {
                        when {
                            state.isApproved -> State.TransactionAuthFastContactlessAborted(
                                state.readerInfo,
                                state.session,
                                state.configEntry,
                                state.transaction,
                                state.transactionConfig,
                                action.failure
                            )
                            else -> State.TransactionAuthFastContactlessFailed(
                                state.readerInfo,
                                state.session,
                                state.configEntry,
                                state.transaction,
                                state.transactionConfig,
                                action.failure
                            )
                        }
                    }
                    (state is State.TransactionAuthRequired && state.hasCardResult) || state is State.TransactionAuthCanceled -> {
                        // A canceled auth, or a required auth that already holds a card result,
                        // never restarts. Every other payment state for this transaction falls
                        // back to TransactionStarted with true.
                        State.TransactionAuthFastContactlessFailed(
                            state.readerInfo,
                            state.session,
                            state.configEntry,
                            state.transaction,
                            state.transactionConfig,
                            action.failure
                        )
                    }
                    else -> State.TransactionStarted(
                        state.readerInfo,
                        state.session,
                        state.configEntry,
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

    private fun applyConfirm(
        state: ReaderState,
        action: Action2.CancelGratuity,
    ): ReaderState {
        return when {
            // Completes the cancel started in applyCardCommand, where GratuityRequested becomes
            // CancelGratuityRequested. The action's descriptor is the one value added.
            state is State.CancelGratuityRequested && state.transaction.id == action.transactionId -> {
                State.CancelingGratuity(state.readerInfo, state.session, state.configEntry, state.transaction, state.gratuity, state.percent, state.tipEnabled, action.descriptor)
            }
            else -> keepState(state, action)
        }
    }

    private fun applySleep(
        state: ReaderState,
        action: Action2.AwaitingRx,
    ): ReaderState {
        // Failed and error states ignore the sleep request. Only Connecting goes straight to
        // Sleeping with the received data, and every other state first passes through
        // FallingInSleep.
        return when (state) {
            is ReaderState.Failed, is ReaderError.ErrorState -> state
            is State.Connecting -> State.Sleeping(action.data)
            else -> State.FallingInSleep
        }
    }

    // Moves a step of the matching transaction to the state that follows its cancellation.
    private fun applyCardCommand(
        state: ReaderState,
        action: Action2.CancelTransaction,
    ): ReaderState {
        // Any state that is not a payment state, or belongs to a different transaction id, reaches
        // the final return unchanged.
        if (state is PaymentState && state.transaction.id == action.transactionId) {
            return when (state) {
                is State.TransactionWaitingForCard -> {
                    State.TransactionAuthFastContactlessFailed(
                        state.readerInfo,
                        state.session,
                        state.configEntry,
                        state.transaction,
                        null,
                        action.error,
                        true
                    )
                }
                is State.WaitingForInstallment -> {
                    // This state is rebuilt as the same type with only the error attached, so the
                    // flow stays in place and records why it was canceled. The initializing states
                    // and the gratuity error message state below follow the same pattern.
                    State.WaitingForInstallment(
                        state.readerInfo,
                        state.session,
                        state.configEntry,
                        state.transaction,
                        state.installments,
                        state.selectedInstallment,
                        action.error
                    )
                }
                is State.SignatureRequested -> {
                    State.TransactionAuthFastContactlessFailed(
                        state.readerInfo,
                        state.session,
                        state.configEntry,
                        state.transaction,
                        null,
                        action.error
                    )
                }
                is State.TransactionProcessing -> {
                    State.TransactionDeclined(
                        state.readerInfo,
                        state.session,
                        state.configEntry,
                        state.transaction,
                        action.error
                    )
                }
                is State.TransactionFailedDetachedFromReader -> {
                    State.TransactionAuthFastContactlessFailed(
                        state.readerInfo,
                        state.session,
                        state.configEntry,
                        state.transaction,
                        null,
                        action.error,
                        true
                    )
                }
                is State.GratuityRequested -> {
                    // A gratuity prompt does not fail at once. It becomes CancelGratuityRequested
                    // and waits for a CancelGratuity action with the same transaction id.
                    State.CancelGratuityRequested(
                        state.readerInfo,
                        state.session,
                        state.configEntry,
                        state.transaction,
                        state.gratuity,
                        state.percent,
                        state.tipEnabled,
                        action.error
                    )
                }
                is State.ShowingGratuityErrorMessage -> {
                    State.ShowingGratuityErrorMessage(
                        state.readerInfo,
                        state.session,
                        state.configEntry,
                        state.transaction,
                        state.gratuity,
                        state.percent,
                        state.tipEnabled,
                        state.gratuityLimit,
                        state.message,
                        action.error
                    )
                }
                is State.OnlinePinEntranceCanceledByApp -> {
                    State.TransactionAuthFastContactlessFailed(
                        state.readerInfo,
                        state.session,
                        state.configEntry,
                        state.transaction,
                        null,
                        action.error,
                        true
                    )
                }
                is State.TransactionInitializing -> {
                    State.TransactionInitializing(
                        state.readerInfo,
                        state.session,
                        state.configEntry,
                        state.transaction,
                        state.descriptors,
                        state.context,
                        state.options,
                        action.error
                    )
                }
                is State.TransactionInitializingAlt -> {
                    State.TransactionInitializingAlt(
                        state.readerInfo,
                        state.session,
                        state.configEntry,
                        state.transaction,
                        state.descriptors,
                        state.context,
                        state.options,
                        action.error
                    )
                }
                is State.TransactionInitialized -> {
                    State.TransactionStarted(
                        state.readerInfo,
                        state.session,
                        state.configEntry,
                        state.transaction,
                        action.error,
                        false
                    )
                }
                is State.TransactionMessageFromReader -> {
                    State.TransactionStarted(
                        state.readerInfo,
                        state.session,
                        state.configEntry,
                        state.transaction,
                        action.error,
                        false
                    )
                }
                is State.PinEntranceRequested -> {
                    // Moves on to PinEntrance without storing action.error. The online PIN branch
                    // below drops the error too.
                    State.PinEntrance(
                        state.readerInfo,
                        state.session,
                        state.configEntry,
                        state.transaction,
                        state.attempts,
                        state.descriptors,
                        state.context
                    )
                }
                is State.OnlinePinEntranceRequested -> {
                    State.OnlinePinEntrance(
                        state.readerInfo,
                        state.session,
                        state.configEntry,
                        state.transaction,
                        state.attempts,
                        state.transactionConfig
                    )
                }
                is State.SignaturePending -> {
                    State.SignatureCollecting(
                        state.readerInfo,
                        state.session,
                        state.configEntry,
                        state.transaction,
                        state.transactionConfig,
                        state.approval,
                        state.signatureRequest,
                    )
                }
                is State.ShowingWaitingForInstallmentMessage -> {
                    State.TransactionAuthFastContactlessFailed(
                        state.readerInfo,
                        state.session,
                        state.configEntry,
                        state.transaction,
                        null,
                        action.error,
                        true
                    )
                }
                else -> {
                    // Payment states not listed here ignore the cancel even when the transaction
                    // id matches.
                    state
                }
            }
        }
        return state
    }

    private fun applyReversal(
        state: ReaderState,
        action: Action2.TransactionAuthorizerFastContactlessAbort,
    ): ReaderState {
        return when {
            // Any Cancelable payment state with a matching id is aborted, whatever step it has
            // reached. Other states are left as they are.
            state is PaymentStateBase.Cancelable && state.transaction.id == action.transactionId -> {
                return State.TransactionAuthFastContactlessAborted(
                    state.readerInfo,
                    state.session,
                    state.configEntry,
                    state.transaction,
                    state.transactionConfig,
                    action.failure
                )
            }
            else -> state
        }
    }

    private fun applyCancelRequest(
        state: ReaderState,
        action: Action2.TransactionAuthorizerFastContactLessRequest,
    ): ReaderState {
        // Only TransactionAuthRequired can send the fast contactless request. hasCardResult is
        // carried forward, and applyCompletion later reads it to choose Failed over a restart.
        if (state is State.TransactionAuthRequired && state.transaction.id == action.transactionId) {
            return State.TransactionAuthFastContactlessRequestSent(
                state.readerInfo,
                state.session,
                state.configEntry,
                state.transaction,
                state.transactionConfig,
                hasCardResult = state.hasCardResult
            )
        }
        return state
    }

    private fun updateTransaction(
        state: ReaderState,
        action: Action2.TransactionApproved,
    ): ReaderState {
        // Each of the three accepted states returns itself when the id does not match, so a stale
        // approval never reaches keepState. Only states outside this list go there.
        if (state is State.TransactionValidated) {
            if (state.transaction.id == action.transactionId) {
                return State.TransactionApproved(
                    state.readerInfo,
                    state.session,
                    state.configEntry,
                    state.transaction,
                    state.transactionConfig,
                    action.approval,
                    state.isApproved
                )
            }
            return state
        }
        if (state is State.SignatureCollected) {
            if (state.transaction.id == action.transactionId) {
                return State.TransactionApproved(
                    state.readerInfo,
                    state.session,
                    state.configEntry,
                    state.transaction,
                    state.transactionConfig,
                    action.approval,
                    state.isApproved
                )
            }
            return state
        }
        if (state is State.TransactionAuthFastContactlessApproved) {
            if (state.transaction.id == action.transactionId) {
                // This is the only source that passes the extra true, so an approval reached
                // through fast contactless can be told apart from the other two routes.
                return State.TransactionApproved(
                    state.readerInfo,
                    state.session,
                    state.configEntry,
                    state.transaction,
                    state.transactionConfig,
                    action.approval,
                    state.isApproved,
                    true
                )
            }
            return state
        }
        return keepState(state, action)
    }

}

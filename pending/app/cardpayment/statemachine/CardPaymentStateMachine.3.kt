package app.cardpayment.statemachine

import activation.ReaderActivation
import app.functions.Function0
import app.functions.Function1
import app.observable.MutableValue
import app.observable.Observer
import app.thread.Dispatcher
import apdu.Packet
import card.reader.AccessibilityMode
import card.reader.AccessibilityProvider
import card.reader.ContrastOption
import card.reader.ReaderErrors
import card.reader.ReaderState
import com.torlatro.sdk.feature.cardreader.payment.PaymentState
import com.torlatro.sdk.feature.cardreader.payment.SignaturePaymentState
import errors.fromCause
import payment.state.ReaderStateMachine
import payment.state.ReaderStateMachine.State
import payment.state.SequenceGenerator

/**
 * Reducer over ReaderState: each handler maps the current state and one Action to the next state.
 * An action that does not apply is either ignored, by returning the state unchanged, or passed to
 * failUnsupported. Which of the two happens differs per action.
 */
class CardPaymentStateMachine(
    name: String,
    override val commandsFlow: Function0<List<AccessibilityMode>>,
    override val effectMapper: Function1<AccessibilityMode, List<ContrastOption>>,
    private val scope: Dispatcher,
    private val store: SocketController,
    context: SequenceGenerator
) : ReaderStateMachine, AccessibilityProvider {

    val name: String

    override val context: SequenceGenerator

    private val stateHolder: MutableValue<ReaderState>

    private val stateListener: Observer<SocketController.ConnectionState>

    /**
     * Thrown when an action is encountered that is not supported by the payment flow.
     */
    class UnsupportedActionError(state: ReaderState, action: Action) : AssertionError("Action $action is not supported in state $state") {
    }
    /**
     * Thrown when a command arrives that the current state does not expect.
     */
    class UnexpectedCommandError(state: ReaderState, command: Packet) : AssertionError("Command $command is not expected in state $state") {
    }

    // Moves a payment in progress to its failure state, but only when the failure belongs to its transaction.
    private fun onTransactionFailed(state: ReaderState, action: Action.TransactionFailed): ReaderState {
        // Starting from the current state means any PaymentState not matched below comes back
        // unchanged.
        var next = state
        // States without a transaction cannot own this failure, so the action is ignored rather
        // than rejected.
        if (state !is PaymentState) {
            return state
        }
        // A failure reported for a different transaction id leaves the current payment untouched.
        if (state.transaction.id != action.transactionId) {
            return state
        }
        // TransactionReady, PresentingCard, TransactionPending and CardInserted pass true as the
        // last Failed argument. CardDetected omits it.
        if (state is State.TransactionReady) {
            next = State.Failed(state.reader, state.readerInfo, state.session, state.transaction, null, action.reason, true)
        } else if (state is State.AwaitingCard) {
            // AwaitingCard, SelectingApplication, ProcessingOnline and ProcessingOffline keep
            // their own state type and only attach the reason, so the flow does not leave that
            // step.
            next = State.AwaitingCard(
                state.reader, state.readerInfo, state.session, state.transaction,
                state.retries, state.startTime, action.reason
            )
        } else if (state is State.CardDetected) {
            next = State.Failed(state.reader, state.readerInfo, state.session, state.transaction, null, action.reason)
        } else if (state is State.ReadingCard) {
            next = State.ReadCardFailed(
                state.reader, state.readerInfo, state.session, state.transaction,
                state.entryMode, state.cardInfo, state.application, action.reason
            )
        } else if (state is State.SelectingApplication) {
            next = State.SelectingApplication(
                state.reader, state.readerInfo, state.session, state.transaction,
                state.entryMode, state.cardInfo, state.application, state.pinInfo, state.startTime, action.reason
            )
        } else if (state is State.PresentingCard) {
            next = State.Failed(state.reader, state.readerInfo, state.session, state.transaction, null, action.reason, true)
        } else if (state is State.TransactionPending) {
            next = State.Failed(state.reader, state.readerInfo, state.session, state.transaction, null, action.reason, true)
        } else if (state is State.PaymentStarting) {
            next = State.PaymentStartFailed(state.reader, state.readerInfo, state.session, state.transaction, action.reason)
        } else if (state is State.CardInserted) {
            next = State.Failed(state.reader, state.readerInfo, state.session, state.transaction, null, action.reason, true)
        } else if (state is State.ProcessingOnline) {
            next = State.ProcessingOnline(
                state.reader, state.readerInfo, state.session, state.transaction,
                state.outcome, state.context, state.summary, action.reason
            )
        } else if (state is State.ProcessingOffline) {
            next = State.ProcessingOffline(
                state.reader, state.readerInfo, state.session, state.transaction,
                state.outcome, state.context, state.summary, action.reason
            )
        } else if (state is State.EnteringPin) {
            // Every PIN and authorization step collapses into AuthorizationFailed, always with
            // false as the last argument.
            next = State.AuthorizationFailed(state.reader, state.readerInfo, state.session, state.transaction, action.reason, false)
        } else if (state is State.PinEntered) {
            next = State.AuthorizationFailed(state.reader, state.readerInfo, state.session, state.transaction, action.reason, false)
        } else if (state is State.Authorizing) {
            next = State.AuthorizationFailed(state.reader, state.readerInfo, state.session, state.transaction, action.reason, false)
        } else if (state is State.AuthorizationPending) {
            next = State.AuthorizationFailed(state.reader, state.readerInfo, state.session, state.transaction, action.reason, false)
        } else if (state is State.AwaitingApproval) {
            next = State.AuthorizationFailed(state.reader, state.readerInfo, state.session, state.transaction, action.reason, false)
        } else if (state is State.Approving) {
            // Approving, Approved and SignatureRequested map to failure states built without
            // action.reason, so the reason is dropped for these three.
            next = State.ApprovalFailed(
                state.reader, state.readerInfo, state.session, state.transaction,
                state.authorization, state.outcome, state.context
            )
        } else if (state is State.Approved) {
            next = State.ConfirmationFailed(
                state.reader, state.readerInfo, state.session, state.transaction,
                state.authorization, state.transactionConfig
            )
        } else if (state is State.SignatureRequested) {
            next = State.SignatureRequestFailed(
                state.reader, state.readerInfo, state.session, state.transaction,
                state.transactionConfig, state.approvalCode, state.paymentResult
            )
        }
        return next
    }

    private fun onCompletionReceived(state: ReaderState, action: Action.CompletionReceived): ReaderState {
        // Completing and CompletingOffline both end in the same Completed state. Any other state
        // goes to failUnsupported.
        return if (state is State.Completing) {
            State.Completed(
                state.reader, state.readerInfo, state.session, state.transaction, state.transactionConfig,
                state.cardholder, state.verification, state.summary, action.completion
            )
        } else if (state is State.CompletingOffline) {
            State.Completed(
                state.reader, state.readerInfo, state.session, state.transaction, state.transactionConfig,
                state.cardholder, state.verification, state.summary, action.completion
            )
        } else {
            failUnsupported(state, action)
        }
    }

    private fun onResetRequested(state: ReaderState, action: Action.ResetRequested): ReaderState {
        // Idle and ReaderActivation.Ready stay as they are. Every other state, including finished
        // or failed ones, becomes Aborted.
        return if (state !is ReaderState.Idle && state !is ReaderActivation.Ready) State.Aborted else state
    }

    private fun onAuthorizationApproved(state: ReaderState, action: Action.AuthorizationApproved): ReaderState {
        return if (state is State.AwaitingSignature) {
            State.SignatureRequested(
                state.reader, state.readerInfo, state.session, state.transaction, state.transactionConfig,
                action.approvalCode, action.paymentResult, action.signatureMode
            )
        } else {
            failUnsupported(state, action)
        }
    }

    private fun onSessionExpired(state: ReaderState, action: Action.SessionExpired): ReaderState {
        // Same rule as a reset: everything except Idle and Ready is aborted.
        return if (state !is ReaderState.Idle && state !is ReaderActivation.Ready) State.Aborted else state
    }

    private fun onSignatureCollected(state: ReaderState, action: Action.SignatureCollected): ReaderState {
        var next = state
        if (state is State.SignatureRequested) {
            // A signature for another transaction is ignored. The last argument is false here,
            // while a transport drop rebuilds SignatureCaptured with true.
            if (state.transaction.id == action.transactionId) {
                next = State.SignatureCaptured(
                    state.reader, state.readerInfo, state.session, state.transaction, state.transactionConfig,
                    state.approvalCode, state.paymentResult, action.signature, false
                )
            }
        }
        return next
    }

    private fun onContinueRequested(state: ReaderState, action: Action.ContinueRequested): ReaderState {
        var next = state
        if (state is State.AwaitingConfirmation) {
            if (state.transaction.id == action.transactionId) {
                next = State.Confirmed(state.reader, state.readerInfo, state.session, state.transaction)
            }
        } else if (state is State.ConfirmationShown) {
            if (state.transaction.id == action.transactionId) {
                next = State.Confirmed(state.reader, state.readerInfo, state.session, state.transaction)
            }
        } else if (state is State.Finalizing) {
            if (state.transaction.id == action.transactionId) {
                // Continuing from Finalizing is allowed only after the transport has dropped.
                // While still connected it throws directly instead of going through
                // failUnsupported.
                if (!state.disconnected) {
                    throw UnsupportedActionError(state, action)
                }
                next = State.Finalized(
                    state.reader, state.readerInfo, state.session, state.transaction, state.transactionConfig,
                    state.paymentResult
                )
            }
        } else if (state !is State.Aborted && state !is State.ConnectionLost) {
            next = failUnsupported(state, action)
        }
        return next
    }

    private fun onSignatureDeclined(state: ReaderState, action: Action.SignatureDeclined): ReaderState {
        var next = state
        // Matches any SignaturePaymentState, not only SignatureRequested, so a decline can fail
        // the payment at any signature step of the same transaction.
        if (state is SignaturePaymentState) {
            if (state.transaction.id == action.transactionId) {
                next = State.Failed(
                    state.reader, state.readerInfo, state.session, state.transaction, state.transactionConfig,
                    action.reason
                )
            }
        }
        return next
    }

    private fun onConfigurationLoaded(state: ReaderState, action: Action.ConfigurationLoaded): ReaderState {
        var next = state
        if (state is State.ConfigurationIdle) {
            // Each new download starts with an empty list in the fourth position, whichever
            // configuration state it came from.
            next = State.ConfigurationDownloading(state.reader, state.configuration, action.updates, emptyList(), action.options)
        } else if (state is State.ConfigurationChecked) {
            next = State.ConfigurationDownloading(state.reader, state.configuration, action.updates, emptyList(), action.options)
        }
        return next
    }

    private fun onTransactionResolved(state: ReaderState, action: Action.TransactionResolved): ReaderState {
        var next = state
        if (state is State.Resolving) {
            if (state.transaction.id == action.transaction.id) {
                // The disconnected flag is set by onTransportDisconnected. A dropped link ends the
                // resolution in Resolved.
                if (state.disconnected) {
                    return State.Resolved(
                        state.reader, state.readerInfo, state.session, state.transaction, state.transactionConfig,
                        action.outcome
                    )
                }
                // When still connected, the flow returns to ReadyToStart with action.transaction,
                // not state.transaction, so the resolved transaction replaces the stored one.
                next = State.ReadyToStart(state.reader, state.readerInfo, state.session, action.transaction)
            }
        }
        return next
    }

    private fun onConfigurationResult(state: ReaderState, action: Action.ConfigurationResult): ReaderState {
        return if (state is State.ConfigurationDownloading) {
            State.ConfigurationChecked(state.reader, state.configuration, action.status, action.result)
        } else {
            failUnsupported(state, action)
        }
    }

    /**
     * States with a disconnected flag are rebuilt with true so later actions can branch on it.
     * Finalizing completes straight to Finalized. Every remaining state, payment or not, collapses
     * to ConnectionLost and loses its data.
     */
    private fun onTransportDisconnected(state: ReaderState, action: Action.TransportDisconnectedAction): ReaderState {
        return if (state is ReaderActivation.Ready) {
            State.ReadyDisconnected(state.reader, state.readerInfo, state.session)
        } else if (state is State.Rebooting) {
            State.RebootDisconnected
        } else if (state is State.Resolving) {
            State.Resolving(
                state.reader, state.readerInfo, state.session, state.transaction, state.transactionConfig,
                state.result, true
            )
        } else if (state is State.AwaitingSignature) {
            State.AwaitingSignature(
                state.reader, state.readerInfo, state.session, state.transaction, state.transactionConfig,
                state.paymentResult, true
            )
        } else if (state is State.SignatureCaptured) {
            State.SignatureCaptured(
                state.reader, state.readerInfo, state.session, state.transaction, state.transactionConfig,
                state.approvalCode, state.paymentResult, state.signature, true
            )
        } else if (state is State.Finalizing) {
            State.Finalized(
                state.reader, state.readerInfo, state.session, state.transaction, state.transactionConfig,
                state.paymentResult
            )
        } else {
            State.ConnectionLost
        }
    }

    private fun onUpdateStarted(state: ReaderState, action: Action.UpdateStarted): ReaderState {
        var next = state
        if (state is State.UpdateAvailable) {
            next = State.Updating(state.reader, action.session)
        } else if (state is State.ConfigurationIdle) {
            next = State.Updating(state.reader, action.session)
        }
        return next
    }

    private fun onTransportReady(state: ReaderState, action: Action.TransportReadyAction): ReaderState {
        var next = state
        // Only the two waiting states react. A transport coming up in any other state changes
        // nothing.
        if (state is State.ReconnectPending) {
            next = State.Reconnected
        } else if (state is State.RebootDisconnected) {
            next = State.RebootReconnected
        }
        return next
    }

    private fun onConfigurationFailed(state: ReaderState, action: Action.ConfigurationFailed): ReaderState {
        var next = state
        // Any of the four configuration states fails into ConfigurationError. A failure in other
        // states is ignored, not rejected.
        if (state is State.ConfigurationIdle) {
            next = State.ConfigurationError(state.reader, action.error, action.details)
        } else if (state is State.ConfigurationDownloading) {
            next = State.ConfigurationError(state.reader, action.error, action.details)
        } else if (state is State.UpdateAvailable) {
            next = State.ConfigurationError(state.reader, action.error, action.details)
        } else if (state is State.ConfigurationChecked) {
            next = State.ConfigurationError(state.reader, action.error, action.details)
        }
        return next
    }

    private fun onUpdateProgress(state: ReaderState, action: Action.UpdateProgress): ReaderState {
        return if (state is State.Updating) {
            State.UpdateInProgress(state.reader, state.session, action.image, emptyList(), action.progress)
        } else {
            failUnsupported(state, action)
        }
    }

    private fun onReaderInfoReceived(state: ReaderState, action: Action.ReaderInfoReceived): ReaderState {
        // Reader info arriving in any other state is dropped silently, unlike progress and error
        // actions, which are rejected outside updating.
        return if (state is State.AwaitingReaderInfo) {
            State.ReaderInfoLoaded(state.reader, action.version, action.details)
        } else {
            state
        }
    }

    private fun onUpdateError(state: ReaderState, action: Action.UpdateError): ReaderState {
        return if (state is State.Updating) {
            // The raw cause is turned into a reader error here, so UpdateFailed never holds the
            // original throwable directly.
            State.UpdateFailed(state.reader, state.session, ReaderErrors.fromCause(cause = action.cause))
        } else if (state is State.UpdateInProgress) {
            State.UpdateFailed(state.reader, state.session, ReaderErrors.fromCause(cause = action.cause))
        } else {
            failUnsupported(state, action)
        }
    }

    private fun onTransactionRegistered(state: ReaderState, action: Action.TransactionRegistered): ReaderState {
        // A registration for another state or transaction is ignored.
        if (state !is State.TransactionPending) {
            return state
        }
        if (state.transaction.id != action.transactionId) {
            return state
        }
        // The reference and creation time from the backend are attached to the transaction before
        // it becomes ready.
        return State.TransactionReady(
            state.reader, state.readerInfo, state.session,
            state.transaction.withReference(action.reference, action.createdAt)
        )
    }

    private fun onUpdateCancelled(state: ReaderState, action: Action.UpdateCancelled): ReaderState {
        return if (state is State.Updating) {
            // A cancelled update ends in ConfigurationError, the same target as a configuration
            // failure.
            State.ConfigurationError(state.reader, action.error, action.details)
        } else if (state is State.UpdateInProgress) {
            State.ConfigurationError(state.reader, action.error, action.details)
        } else {
            failUnsupported(state, action)
        }
    }

    private fun onRebootRequested(state: ReaderState, action: Action.RebootRequested): ReaderState {
        // Reboot is accepted only from Connected or Idle. Anywhere else the request is ignored.
        return if (state is ReaderState.Connected || state is ReaderState.Idle) State.Rebooting else state
    }

    private fun onActivationCancelled(state: ReaderState, action: Action.ActivationCancelled): ReaderState {
        // Cancelling activation aborts only from Ready. In every other state it has no effect.
        return if (state is ReaderActivation.Ready) State.Aborted else state
    }

    private fun onPaymentStarted(state: ReaderState, action: Action.PaymentStarted): ReaderState {
        return if (state is State.ReadyToStart) {
            // A new payment always starts with an empty list in the last position.
            State.PaymentStarting(
                state.reader, state.readerInfo, state.session, state.transaction, action.request,
                emptyList()
            )
        } else {
            failUnsupported(state, action)
        }
    }
}

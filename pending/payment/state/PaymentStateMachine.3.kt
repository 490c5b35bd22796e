package payment.state

import app.connection.create
import com.torlatro.sdk.feature.cardreader.payment.FcPaymentState
import com.torlatro.sdk.feature.cardreader.payment.SignatureRequired
import card.reader.ReaderError
import card.reader.ReaderState
import ji.FastContactless
import bluetooth.BluetoothSocket2
import payment.state.ReaderStateMachine.State
import apdu.CollectableCommand
import app.observable.Observable
import app.thread.Dispatcher
import app.logging.Logger2

// Drives the reader state of a payment session: each reducer maps an incoming action onto the
// next reader state.
internal class PaymentStateMachine(
    private val device: BluetoothSocket2,
    private val transactionId: String,
    private val dispatcher: Dispatcher,
    private val connection: ConnectionController?,
    initialState: State
) : ReaderStateMachine {

    private val logger: Logger2
    private val tracker: TransactionTracker
    private val state: Observable<ReaderState>

    private fun reduceCancelRequest(
        from: ReaderState,
        @Suppress("UNUSED_PARAMETER") cancel: SessionAction.RequestCancel
    ): ReaderState {
        // Processing and the fast contactless approved message ignore a cancel and keep their
        // state. Every state not listed here disconnects.
        return when (from) {
            is State.TransactionAuthBatchWaiting -> {
                // A batch still on hold falls back to the fast contactless failure state, so the
                // transaction data survives the cancel. Without a hold the session simply
                // disconnects. reduceAbort and reduceDismissed branch the same way on onHold.
                if (from.onHold != null) {
                    State.TransactionAuthFastContactlessCommandFailed(
                        from.card,
                        from.source,
                        from.error,
                        from.transaction,
                        from.transactionConfig
                    )
                } else {
                    State.Disconnecting
                }
            }
            is State.DisplayingApprovedMessage -> {
                // An approved message that is cancelled keeps its card, transaction and response
                // in the failure state. Any other message disconnects.
                if (from.isApproved()) {
                    State.TransactionAuthFcDisplayApprovedMessageFailed(
                        from.card,
                        from.source,
                        from.error,
                        from.transaction,
                        from.transactionConfig,
                        from.response
                    )
                } else {
                    State.Disconnecting
                }
            }

            is ReaderState.Processing,
            is FastContactless.FcDisplayingApprovedMessage -> from
            else -> State.Disconnecting
        }
    }

    private fun reduceConfirmRequest(
        from: ReaderState,
        responses: SessionAction.TransactionAuthorizerFastContactlessRestart
    ): ReaderState = when (from) {
        is State.TransactionAuthFastContactlessDeclined -> {
            // Only an action for this exact transaction id moves the state. A stale or foreign
            // action leaves it unchanged instead of being rejected.
            if (from.transaction.transactionId == responses.transaction.transactionId) {
                // A matching declined transaction on hold becomes approved with the restart's
                // response. Otherwise HasFinalAmount takes the transaction from the action, not
                // the one held in the declined state.
                if (from.isOnHold()) {
                    State.TransactionAuthFastContactlessApproved(
                        from.card,
                        from.source,
                        from.error,
                        from.transaction,
                        from.transactionConfig,
                        responses.response
                    )
                } else {
                    State.HasFinalAmount(
                        from.card,
                        from.source,
                        from.error,
                        responses.transaction
                    )
                }
            } else {
                from
            }
        }
        else -> from
    }

    private fun reduceAbort(
        from: ReaderState,
        abort: SessionAction.CommandTimeout
    ): ReaderState {
        // Same transitions as reduceCancelRequest. The timeout's contents are never read, so both
        // actions must stay in step by hand.
        return when (from) {

            is State.TransactionAuthBatchWaiting -> {
                if (from.onHold != null) {
                    State.TransactionAuthFastContactlessCommandFailed(
                        from.card,
                        from.source,
                        from.error,
                        from.transaction,
                        from.transactionConfig
                    )
                } else {
                    State.Disconnecting
                }
            }

            is State.DisplayingApprovedMessage -> {
                if (from.isApproved()) {
                    State.TransactionAuthFcDisplayApprovedMessageFailed(
                        from.card,
                        from.source,
                        from.error,
                        from.transaction,
                        from.transactionConfig,
                        from.response
                    )
                } else {
                    State.Disconnecting
                }
            }

            is ReaderState.Processing,
            is FastContactless.FcDisplayingApprovedMessage -> from
            else -> State.Disconnecting
        }
    }

    private fun reduceAuthorizationResult(
        from: ReaderState,
        authorized: SessionAction.TransactionAuthorizerFcCompletedDetachedFromReader
    ): ReaderState {
        return when (from) {
            is FcPaymentState.FcAuthorized -> {
                // The completion is accepted only for the matching transaction id, and the
                // response is taken from the action.
                if (from.transaction.transactionId == authorized.transactionId) {
                    State.TransactionCompletedDetachedFromReader(
                        from.card,
                        from.source,
                        from.error,
                        from.transaction,
                        from.transactionConfig,
                        authorized.response
                    )
                } else from // response does not belong to this transaction.
            }
            else -> from
        }
    }

    private fun reduceReversal(
        from: ReaderState,
        response: SessionAction.CompleteTransaction
    ): ReaderState {
        return when (from) {
            is State.TransactionAuthBatchStandby -> {
                if (from.transaction.transactionId == response.transactionId) {
                    // TransactionCompleted takes only card, source, error and transaction, so the
                    // config is dropped on completion.
                    State.TransactionCompleted(
                        from.card,
                        from.source,
                        from.error,
                        from.transaction
                    )
                } else from
            }
            is State.TransactionValidating -> {
                if (from.transaction.transactionId == response.transactionId) {
                    State.TransactionCompleted(
                        from.card,
                        from.source,
                        from.error,
                        from.transaction
                    )
                } else from
            }
            is State.Disconnecting,
            is State.Disconnected -> from
            is State.TransactionApproved -> {
                // An approved transaction completes only once it is captured. An uncaptured one
                // with a matching id throws UnsupportedActionError rather than staying put, while
                // a mismatched id leaves the state unchanged.
                if (from.transaction.transactionId == response.transactionId) {
                    if (from.isCaptured()) {
                        State.TransactionCompletedDetachedFromReader(
                            from.card,
                            from.source,
                            from.error,
                            from.transaction,
                            from.transactionConfig,
                            from.response
                        )
                    } else throw UnsupportedActionError(
                        from,
                        response
                    )
                } else from
            }
            else -> rejectUnsupported(from, response)
        }
    }

    private fun reduceRetry(
        from: ReaderState,
        response: SessionAction.RetryAction
    ): ReaderState {
        return when (from) {
            is State.TransactionAuthBatch -> {
                // Only the payload is taken from the retry. onHold and authorization carry over
                // unchanged, and onHold later decides how cancel, abort and dismiss leave the
                // waiting state.
                State.TransactionAuthBatchWaiting(
                    from.card,
                    from.source,
                    from.error,
                    from.transaction,
                    from.transactionConfig,
                    from.payload,
                    from.transactionDescriptor,
                    from.transactionDescriptorBlob,
                    response.payload,
                    from.onHold,
                    from.authorization
                )
            }
            is State.TransactionAuthBatchResent -> {
                State.TransactionAuthBatchWaiting(
                    from.card,
                    from.source,
                    from.error,
                    from.transaction,
                    from.transactionConfig,
                    from.payload,
                    from.transactionDescriptor,
                    from.transactionDescriptorBlob,
                    response.payload,
                    from.onHold,
                    from.authorization
                )
            }
            else -> rejectUnsupported(from, response)
        }
    }

    private fun reduceSend(
        from: ReaderState,
        action: SessionAction.DescriptorFetcherBatch
    ): ReaderState {
        // The batch starts from the fetched payload and session with an empty list. Other
        // configuration states ignore the action.
        return when (from) {
            is State.ConfigurationStarted ->
                State.ConfigurationBatch(
                    from.card,
                    from.source,
                    action.payload,
                    emptyList(),
                    action.session
                )
            is State.ConfigurationResult ->
                State.ConfigurationBatch(
                    from.card,
                    from.source,
                    action.payload,
                    emptyList(),
                    action.session
                )
            else -> from
        }
    }

    private fun reduceSignatureRequired(
        from: ReaderState,
        theSignatureRequest: SessionAction.TransactionRequireSignature
    ): ReaderState {
        return when (from) {
            is State.TransactionValidated -> State.SignatureCollecting(
                from.card,
                from.source,
                from.error,
                from.transaction,
                from.transactionConfig,
                theSignatureRequest.request,
                theSignatureRequest.response,
                theSignatureRequest.details
            )
            is State.SignatureRetryRequested -> State.SignatureCollecting(
                from.card,
                from.source,
                from.error,
                from.transaction,
                from.transactionConfig,
                theSignatureRequest.request,
                theSignatureRequest.response,
                theSignatureRequest.details
            )
            else -> rejectUnsupported(from, theSignatureRequest)
        }
    }

    private fun reduceCompleted(
        from: ReaderState,
        theProgress: SessionAction.ConfigurationBatchCompleted
    ): ReaderState {
        return when (from) {
            is State.ConfigurationBatch ->
                State.ConfigurationResult(
                    from.card,
                    from.source,
                    theProgress.sequenceUid,
                    theProgress.result
                )
            else -> rejectUnsupported(from, theProgress)
        }
    }

    private fun reduceSignatureCaptured(
        from: ReaderState,
        snapshot: SessionAction.TransactionSignatureCollected
    ): ReaderState {
        return when (from) {
            is State.SignatureCollecting -> {
                // A signature for a different transaction leaves collection untouched.
                if (from.transaction.transactionId == snapshot.transactionId) {
                    State.SignatureCollected(
                        from.card,
                        from.source,
                        from.error,
                        from.transaction,
                        from.transactionConfig,
                        from.request,
                        from.response,
                        snapshot.signature,
                        false
                    )
                } else from
            }
            else -> from
        }
    }

    private fun reduceConfigurationDone(
        from: ReaderState,
        error: SessionAction.ConfigurationDone
    ): ReaderState {
        // Both states move to failing with the action's error and only the card. Other states
        // ignore it.
        return when (from) {
            is State.ConfigurationCommunicationFinished ->
                State.ConfigurationFailing(from.card, error.error)
            is State.ConfigurationStarted ->
                State.ConfigurationFailing(from.card, error.error)
            else -> from
        }
    }

    private fun reduceRefund(
        from: ReaderState,
        failure: SessionAction.TransactionSignatureFailed
    ): ReaderState {
        return when (from) {
            is SignatureRequired ->
                if (from.transaction.transactionId == failure.transactionId) {
                    State.TransactionDeclined(
                        from.card,
                        from.source,
                        from.error,
                        from.transaction,
                        from.transactionConfig,
                        failure.response
                    )
                } else from
            else -> from
        }
    }

    private fun reduceFetchUpdateDescriptors(
        from: ReaderState,
        action: SessionAction.FetchUpdateDescriptors
    ): ReaderState {
        // Every configuration state shown here collapses to fetching, keeping only the card.
        // Source and batch progress are discarded.
        return when (from) {
            is State.ConfigurationStarted ->
                State.FetchingUpdateDescriptors(from.card, action.request, action.params)
            is State.ConfigurationBatch ->
                State.FetchingUpdateDescriptors(from.card, action.request, action.params)
            is State.ConfigurationCommunicationFinished ->
                State.FetchingUpdateDescriptors(from.card, action.request, action.params)
            is State.ConfigurationResult ->
                State.FetchingUpdateDescriptors(from.card, action.request, action.params)
            else -> from
        }
    }

    private fun reduceAuthorizerRestart(
        from: ReaderState,
        responses: SessionAction.TransactionAuthorizerRestart
    ): ReaderState = when (from) {
        is State.TransactionAuthDeclined -> {
            if (from.transaction.transactionId == responses.transaction.transactionId) {
                // Same rule as reduceConfirmRequest, applied to TransactionAuthDeclined instead of
                // the fast contactless decline.
                if (from.isOnHold()) {
                    State.TransactionAuthFastContactlessApproved(
                        from.card,
                        from.source,
                        from.error,
                        from.transaction,
                        from.transactionConfig,
                        responses.response
                    )
                } else {
                    State.HasFinalAmount(
                        from.card,
                        from.source,
                        from.error,
                        responses.transaction
                    )
                }
            } else {
                from
            }
        }
        else -> from
    }

    private fun reduceStart(
        from: ReaderState,
        action: SessionAction.ConfigurationStart
    ): ReaderState =
        when (from) {
            is State.NotConfigured ->
                State.ConfigurationStarting(from.card, action.name, action.request)
            else -> from
        }

    private fun reduceDismissed(
        from: ReaderState,
        @Suppress("UNUSED_PARAMETER") dismiss: SessionAction.Dismiss
    ): ReaderState {
        return when (from) {
            is FastContactless.FcDisplayingApprovedMessage ->
                State.FcAborting(from.card, from.source, from.error)
            is State.Acknowledged -> State.Dismissed
            // The copies below keep the state but mark it as dismissed
            is State.TransactionAuthDeclined -> State.TransactionAuthDeclined(
                from.card,
                from.source,
                from.error,
                from.transaction,
                from.transactionConfig,
                from.response,
                true
            )
            is State.TransactionValidated -> State.TransactionValidated(
                from.card,
                from.source,
                from.error,
                from.transaction,
                from.transactionConfig,
                from.response,
                true
            )
            is State.TransactionAuthBatchWaiting ->
                if (from.onHold != null) {
                    // Dismissing a waiting batch differs from cancel and abort in one case:
                    // without a hold it jumps straight to Disconnected instead of passing through
                    // Disconnecting.
                    State.TransactionAuthFastContactlessCommandFailed(
                        from.card,
                        from.source,
                        from.error,
                        from.transaction,
                        from.transactionConfig
                    )
                } else {
                    State.Disconnected
                }
            is State.TransactionAuthFastContactlessCommandSent ->
                State.TransactionAuthFastContactlessCommandFailed(
                    from.card,
                    from.source,
                    from.error,
                    from.transaction,
                    from.transactionConfig
                )
            is State.SignatureCollected -> State.SignatureCollected(
                from.card,
                from.source,
                from.error,
                from.transaction,
                from.transactionConfig,
                from.request,
                from.response,
                from.signature,
                true
            )
            is State.TransactionApproved -> State.TransactionCompletedDetachedFromReader(
                from.card,
                from.source,
                from.error,
                from.transaction,
                from.transactionConfig,
                from.response
            )
            else -> State.Disconnected
        }
    }

    private fun reduceAcknowledged(
        from: ReaderState,
        @Suppress("UNUSED_PARAMETER") view: SessionAction.Acknowledge
    ): ReaderState = when (from) {
        is ReaderState.Idle,
        is ReaderState.Processing -> State.Acknowledged
        else -> from
    }

    private fun reduceFinish(
        from: ReaderState,
        @Suppress("UNUSED_PARAMETER") finish: SessionAction.Finish
    ): ReaderState = when (from) {
        is ReaderState.Completed,
        is State.TransactionEnded -> State.Finishing
        else -> from
    }

    private fun reduceApprove(
        from: ReaderState,
        action: SessionAction.Approve
    ): ReaderState = when (from) {
        is State.HasFinalAmount ->
            State.TransactionAuthFastContactlessApproveOnHold(
                from.card,
                from.source,
                from.error,
                from.transaction,
                action.data,
                emptyList()
            )
        else -> rejectUnsupported(from, action)
    }

    private fun reduceRetryScheduled(
        from: ReaderState,
        action: SessionAction.RetryScheduled
    ): ReaderState {
        return when (from) {
            is State.ConfigurationFailing ->
                State.ConfigurationRetryScheduled(
                    from.card,
                    from.error,
                    action.payload,
                    emptyList(),
                    action.session
                )
            else -> rejectUnsupported(from, action)
        }
    }

    private fun reduceDeclined(
        from: ReaderState,
        action: SessionAction.Decline
    ): ReaderState {
        return when (from) {
            is State.HasFinalAmount ->
                State.TransactionDeclined(
                    from.card,
                    from.source,
                    from.error,
                    from.transaction,
                    null,
                    action.response
                )
            else -> rejectUnsupported(from, action)
        }
    }

    private fun reduceConfigurationFailed(
        from: ReaderState,
        error: SessionAction.ConfigurationError
    ): ReaderState {
        return when (from) {
            is State.ConfigurationFailing ->
                State.ConfigurationAborted(from.card, from.error, ReaderError.create(cause = error.cause))
            is State.ConfigurationRetryScheduled ->
                State.ConfigurationAborted(from.card, from.error, ReaderError.create(cause = error.cause))
            else -> rejectUnsupported(from, error)
        }
    }

    private fun reduceDisconnectAction(
        from: ReaderState,
        @Suppress("UNUSED_PARAMETER") action: SessionAction.Disconnect
    ): ReaderState {
        // Processing and Updating ignore a disconnect request. Every other state starts
        // disconnecting.
        return when (from) {
            is ReaderState.Processing,
            is ReaderState.Updating -> from
            else -> State.Disconnecting
        }
    }

    private fun reduceRetryFetchUpdateDescriptors(
        from: ReaderState,
        action: SessionAction.RetryFetchUpdateDescriptors
    ): ReaderState {
        return when (from) {
            is State.ConfigurationFailing ->
                State.FetchingUpdateDescriptors(from.card, action.request, action.params)
            is State.ConfigurationRetryScheduled ->
                State.FetchingUpdateDescriptors(from.card, action.request, action.params)
            else -> rejectUnsupported(from, action)
        }
    }

    /**
     * Raised as an AssertionError, so a catch aimed at Exception does not intercept it. The
     * message includes both the state and the action.
     */
    class UnsupportedActionError(
        state: ReaderState,
        action: SessionAction
    ) : AssertionError("Action $action is not supported in state $state")

    /**
     * Also an AssertionError. The message names the command and the reader state it arrived in.
     */
    class UnexpectedCommandError(
        readerState: ReaderState,
        command: CollectableCommand
    ) : AssertionError("Command $command is not expected in state $readerState")
}

package payment.state

import apdu.Packet
import apdu.toCommand
import app.logging.Logger2
import app.observable.MutableValue
import app.observable.Observable
import app.observable.Observer
import app.payment4.ConnectionController
import app.thread.Dispatcher
import bluetooth.BluetoothSocket2
import card.reader.DisplayState
import card.reader.ReaderEvent
import card.reader.ReaderState
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.PaymentStateBase
import com.torlatro.sdk.feature.cardreader.payment.SignaturePaymentState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import kotlinx.coroutines.CoroutineScope
import payment.state.ReaderStateMachine.PaymentState

internal class PaymentStateMachine2(
    private val lifecycle: BluetoothSocket2,
    private val readerId: String,
    private val readerColor: ReaderColor,
    private val userConfigStore: Observable<UserConfig>,
    private val analytics: ConnectionController,
    private val dispatcher: Dispatcher,
    private val eventSink: SessionController,
    private val logger: Logger2,
    private val clock: SequenceGenerator,
    private val stateFlow: MutableValue<ReaderState>,
    private val state: Observable<ReaderState>,
    private val eventFlow: Observer<SessionController.SessionState>,
    private val configFlow: Observer<UserConfig>,
    private val coroutineScope: Lazy<CoroutineScope>
) : ReaderStateMachine, DisplayState {

    private var userConfig: UserConfig? = null

    /**
     * Both errors extend AssertionError, which is a java.lang.Error. A catch of Exception will not
     * stop them.
     */
    class UnsupportedActionError(readerState: ReaderState, action: Action2) :
        AssertionError("Action $action is not supported in state $readerState")

    class UnexpectedCommandError(readerState: ReaderState, command: Packet) :
        AssertionError("Command $command is not expected in state $readerState")

    /**
     * Both batch states move to TransactionAuthFastContactlessApproved. The state's own
     * transaction is kept and the action's transaction is added, with the flag starting false.
     * OnlinePinEntrance and an already approved state are returned untouched instead of going
     * through keepState.
     */
    private fun reduceStart(
        readerState: ReaderState,
        action: Action2.StartTransaction
    ): ReaderState {

        var reduced = readerState

        if (readerState is PaymentState.TransactionAuthBatch) {

            reduced = PaymentState.TransactionAuthFastContactlessApproved(
                readerState.card,
                readerState.session,
                readerState.result,
                readerState.transaction,
                readerState.transactionConfig,
                action.transaction,
                false
            )

        } else if (readerState is PaymentState.TransactionAuthBatchStandby) {

            reduced = PaymentState.TransactionAuthFastContactlessApproved(
                readerState.card,
                readerState.session,
                readerState.result,
                readerState.transaction,
                readerState.transactionConfig,
                action.transaction,
                false
            )

        } else if (readerState !is PaymentState.OnlinePinEntrance &&
            readerState !is PaymentState.TransactionAuthFastContactlessApproved
        ) {

            reduced = keepState(readerState, action)

        }

        return reduced

    }

    /**
     * Only an action whose transaction id matches the current state has an effect. A mismatch
     * returns the state unchanged without calling keepState. Disconnecting, Disconnected and
     * Sleeping are also returned as they are, while any other state goes through keepState.
     */
    private fun reduceTransactionResult(
        readerState: ReaderState,
        action: Action2.CompleteTransactionAction
    ): ReaderState {

        var reduced = readerState

        if (readerState is PaymentState.ThankYouMessageShown) {

            if (readerState.transaction.id == action.transactionId) {

                reduced = PaymentState.TransactionCompleted(
                    readerState.card,
                    readerState.session,
                    readerState.result,
                    readerState.transaction
                )

            }

        } else if (readerState is PaymentState.PaymentCanceledMessageShown) {

            if (readerState.transaction.id == action.transactionId) {

                reduced = PaymentState.TransactionCompleted(
                    readerState.card,
                    readerState.session,
                    readerState.result,
                    readerState.transaction
                )

            }

        } else if (readerState is PaymentState.TransactionApproved) {

            if (readerState.transaction.id == action.transactionId) {

                // A matching id on an approved state that is not valid throws instead of falling
                // back to keepState. Callers of dispatch see this as an AssertionError.
                if (!readerState.isValid) {

                    throw UnsupportedActionError(readerState, action)

                }

                reduced = PaymentState.TransactionCompletedDetachedFromReader(
                    readerState.card,
                    readerState.session,
                    readerState.result,
                    readerState.transaction,
                    readerState.transactionConfig,
                    readerState.approval
                )

            }

        } else if (readerState !is PaymentState.Disconnecting &&
            readerState !is PaymentState.Disconnected &&
            readerState !is PaymentState.Sleeping
        ) {

            reduced = keepState(readerState, action)

        }

        return reduced

    }

    /**
     * Mirrors reduceStart with the action's approval in place of its transaction.
     * OnlinePinEntrance and an existing ApproveOnHold state are kept as they are.
     */
    private fun reduceAuthorized(
        readerState: ReaderState,
        action: Action2.TransactionAuthorizerFastContactlessApproveOnHold
    ): ReaderState {

        var reduced = readerState

        if (readerState is PaymentState.TransactionAuthBatch) {

            reduced = PaymentState.TransactionAuthFastContactlessApproveOnHold(
                readerState.card,
                readerState.session,
                readerState.result,
                readerState.transaction,
                readerState.transactionConfig,
                action.approval,
                false
            )

        } else if (readerState is PaymentState.TransactionAuthBatchStandby) {

            reduced = PaymentState.TransactionAuthFastContactlessApproveOnHold(
                readerState.card,
                readerState.session,
                readerState.result,
                readerState.transaction,
                readerState.transactionConfig,
                action.approval,
                false
            )

        } else if (readerState !is PaymentState.OnlinePinEntrance &&
            readerState !is PaymentState.TransactionAuthFastContactlessApproveOnHold
        ) {

            reduced = keepState(readerState, action)

        }

        return reduced

    }

    /**
     * The new batch starts with an empty list. States other than ConfigurationPending and
     * ConfigurationResult are returned unchanged, without keepState.
     */
    private fun reduceConfigurationBatch(
        readerState: ReaderState,
        action: Action2.ConfigurationBatchStarted
    ): ReaderState {

        var reduced = readerState

        if (readerState is PaymentState.ConfigurationPending) {

            reduced = PaymentState.ConfigurationBatch(
                readerState.card,
                readerState.configuration,
                action.batch,
                emptyList(),
                action.options
            )

        } else if (readerState is PaymentState.ConfigurationResult) {

            reduced = PaymentState.ConfigurationBatch(
                readerState.card,
                readerState.configuration,
                action.batch,
                emptyList(),
                action.options
            )

        }

        return reduced

    }

    /**
     * Only payment states whose transaction id matches the action reach a new state. The three
     * fast-contactless states go to TransactionFailedDetachedFromReader only when isValid is true.
     * Every other matching state goes to TransactionDeclined.
     */
    private fun reduceCardEntered(
        readerState: ReaderState,
        action: Action2.TransactionAuthorizerFastContactlessDeclinedOnHold
    ): ReaderState {

        var reduced = readerState

        if (readerState is PaymentStateBase) {

            if (readerState.transaction.id == action.transactionId) {

                if (readerState is PaymentState.TransactionAuthFastContactlessDeclinedOnHold) {

                    if (readerState.isValid) {

                        return PaymentState.TransactionFailedDetachedFromReader(
                            readerState.card,
                            readerState.session,
                            readerState.result,
                            readerState.transaction,
                            readerState.transactionConfig,
                            action.decline
                        )

                    }

                } else if (readerState is PaymentState.TransactionAuthFastContactlessApproved) {

                    if (readerState.isValid) {

                        return PaymentState.TransactionFailedDetachedFromReader(
                            readerState.card,
                            readerState.session,
                            readerState.result,
                            readerState.transaction,
                            readerState.transactionConfig,
                            action.decline
                        )

                    }

                } else if (readerState is PaymentState.TransactionAuthFastContactlessProcessing &&
                    readerState.isValid
                ) {

                    return PaymentState.TransactionFailedDetachedFromReader(
                        readerState.card,
                        readerState.session,
                        readerState.result,
                        readerState.transaction,
                        readerState.transactionConfig,
                        action.decline
                    )

                }

                // Reached by any other matching payment state, and by the fast-contactless states
                // above when isValid is false. The early returns above skip this assignment.
                reduced = PaymentState.TransactionDeclined(
                    readerState.card,
                    readerState.session,
                    readerState.result,
                    readerState.transaction,
                    readerState.transactionConfig,
                    action.decline
                )

            }

        }

        return reduced

    }

    private fun reduceConfigurationBatchCompleted(
        readerState: ReaderState,
        action: Action2.ConfigurationBatchCompleted
    ): ReaderState {

        return if (readerState is PaymentState.ConfigurationBatch) {
            PaymentState.ConfigurationResult(
                readerState.card,
                readerState.configuration,
                action.batch,
                action.result
            )
        } else {
            keepState(readerState, action)
        }

    }

    /**
     * The id check uses action.transaction.id. A valid state fails detached from the reader. An
     * invalid one becomes HasFinalAmount built from the action's transaction, not the state's.
     */
    private fun reducePaymentStarted(
        readerState: ReaderState,
        action: Action2.WaitForInstallment
    ): ReaderState {

        var reduced = readerState

        if (readerState is PaymentState.TransactionAuthFastContactlessDeclinedOnHold) {

            if (readerState.transaction.id == action.transaction.id) {

                if (readerState.isValid) {

                    return PaymentState.TransactionFailedDetachedFromReader(
                        readerState.card,
                        readerState.session,
                        readerState.result,
                        readerState.transaction,
                        readerState.transactionConfig,
                        action.decline
                    )

                }

                reduced = PaymentState.HasFinalAmount(
                    readerState.card,
                    readerState.session,
                    readerState.result,
                    action.transaction
                )

            }

        }

        return reduced

    }

    private fun reduceDescriptorsFetched(
        readerState: ReaderState,
        action: Action2.DescriptorsFetched
    ): ReaderState {

        return if (readerState is PaymentState.ConfigurationStarting) {
            PaymentState.DescriptorsReady(readerState.card, action.descriptors)
        } else if (readerState is PaymentState.ConfigurationPending) {
            PaymentState.DescriptorsReady(readerState.card, action.descriptors)
        } else {
            keepState(readerState, action)
        }

    }

    /**
     * Any Completable state with a matching transaction id is detached, using the action's
     * approval.
     */
    private fun reduceDetachedCompletion(
        readerState: ReaderState,
        action: Action2.DetachCompletedTransaction
    ): ReaderState {

        var reduced = readerState

        if (readerState is PaymentStateBase.Completable) {

            if (readerState.transaction.id == action.transactionId) {

                reduced = PaymentState.TransactionCompletedDetachedFromReader(
                    readerState.card,
                    readerState.session,
                    readerState.result,
                    readerState.transaction,
                    readerState.transactionConfig,
                    action.approval
                )

            }

        }

        return reduced

    }

    /**
     * Any of the four configuration states fails with the action's error and message. All other
     * states are returned unchanged.
     */
    private fun reduceReceipt(
        readerState: ReaderState,
        action: Action2.ConfigurationFailed
    ): ReaderState {

        var reduced = readerState

        if (readerState is PaymentState.ConfigurationPending) {

            reduced = PaymentState.ConfigurationFailure(
                readerState.card,
                action.error,
                action.message
            )

        } else if (readerState is PaymentState.ConfigurationBatch) {

            reduced = PaymentState.ConfigurationFailure(
                readerState.card,
                action.error,
                action.message
            )

        } else if (readerState is PaymentState.ConfigurationStarting) {

            reduced = PaymentState.ConfigurationFailure(
                readerState.card,
                action.error,
                action.message
            )

        } else if (readerState is PaymentState.ConfigurationResult) {

            reduced = PaymentState.ConfigurationFailure(
                readerState.card,
                action.error,
                action.message
            )

        }

        return reduced

    }

    /**
     * Pin, tip, gratuity offer, installments and selected installment carry over from the batch
     * state. Only the option comes from the action.
     */
    private fun reduceBusy(
        readerState: ReaderState,
        action: Action2.TransactionAuthorizerRunCommand
    ): ReaderState {

        return if (readerState is PaymentState.TransactionAuthBatch) {
            PaymentState.TransactionAuthBatchWaiting(
                readerState.card,
                readerState.session,
                readerState.result,
                readerState.transaction,
                readerState.transactionConfig,
                readerState.pin,
                readerState.tip,
                readerState.gratuityOffer,
                action.option,
                readerState.installments,
                readerState.selectedInstallment
            )
        } else if (readerState is PaymentState.TransactionAuthBatchStandby) {
            PaymentState.TransactionAuthBatchWaiting(
                readerState.card,
                readerState.session,
                readerState.result,
                readerState.transaction,
                readerState.transactionConfig,
                readerState.pin,
                readerState.tip,
                readerState.gratuityOffer,
                action.option,
                readerState.installments,
                readerState.selectedInstallment
            )
        } else {
            keepState(readerState, action)
        }

    }

    /**
     * Only NotConfigured moves on. Other states are returned directly, not through keepState.
     */
    private fun reduceWithPin(
        readerState: ReaderState,
        action: Action2.StartConfiguration
    ): ReaderState {

        return if (readerState is PaymentState.NotConfigured) {
            PaymentState.Unauthorized(
                readerState.card,
                action.name,
                action.configuration
            )
        } else {
            readerState
        }

    }

    private fun reduceSignatureRequested(
        readerState: ReaderState,
        action: Action2.RequestSignature
    ): ReaderState {

        return if (readerState is PaymentState.TransactionAuthorizing) {
            PaymentState.AwaitingSignature(
                readerState.card,
                readerState.session,
                readerState.result,
                readerState.transaction,
                readerState.transactionConfig,
                action.signatureRequest,
                action.signatureType,
                action.signatureOptions
            )
        } else if (readerState is PaymentState.TransactionAuthFastContactlessProcessing) {
            PaymentState.AwaitingSignature(
                readerState.card,
                readerState.session,
                readerState.result,
                readerState.transaction,
                readerState.transactionConfig,
                action.signatureRequest,
                action.signatureType,
                action.signatureOptions
            )
        } else {
            keepState(readerState, action)
        }

    }

    /**
     * The reducer and the log call run inside the update lambda. Every run logs the old and new
     * state, even when the action left the state as it was.
     */
    private fun processAction(action: Action2): Boolean {

        return stateFlow.update { readerState ->

            reduce(readerState, action).also {

                logger.log("State: $readerState -> $it Action: $action")

            }

        }

    }

    /**
     * Only Idle or Processing attach. Every other state is returned as is, not through keepState.
     */
    private fun reduceToIdle(
        readerState: ReaderState,
        action: Action2.AttachTransport
    ): ReaderState {

        return if (readerState is ReaderState.Idle || readerState is ReaderState.Processing) {
            PaymentState.AttachedToTransport
        } else {
            readerState
        }

    }

    /**
     * Pin and tip carry over from AwaitingSignature. The trailing flag always starts false.
     */
    private fun reduceSignature(
        readerState: ReaderState,
        action: Action2.TransactionSignatureCollected
    ): ReaderState {

        var reduced = readerState

        if (readerState is PaymentState.AwaitingSignature) {

            if (readerState.transaction.id == action.transactionId) {

                reduced = PaymentState.SignatureReceived(
                    readerState.card,
                    readerState.session,
                    readerState.result,
                    readerState.transaction,
                    readerState.transactionConfig,
                    readerState.pin,
                    readerState.tip,
                    action.signature,
                    false
                )

            }

        }

        return reduced

    }

    /**
     * When isReset() is false, Connect is submitted directly and force is ignored. Otherwise the
     * same submit is handed to analytics.connect. Its callbacks turn connection events into
     * actions: connected, transport lost, each incoming packet as Response(null, packet), and
     * disconnect.
     */
    private fun startReading(force: Boolean) {

        val readLambda: () -> Unit = {

            eventSink.submit(SessionController.SessionCommand.Connect(readerId, lifecycle))

        }

        if (!isReset()) {

            readLambda()

            return

        }

        analytics.connect(
            readLambda,
            { dispatch(Action2.Connected) },
            { dispatch(Action2.DisconnectTransport) },
            { packet: Packet -> dispatch(Action2.Response(null, packet)) },
            { dispatch(Action2.Disconnect) },
            force
        )

    }

    /**
     * Connecting is matched by equality, the other states by type. Any state not listed is
     * returned without keepState.
     */
    private fun reduceToDone(
        readerState: ReaderState,
        action: Action2.Connected
    ): ReaderState {

        return if (readerState == PaymentState.Connecting ||
            readerState is PaymentState.Sleeping ||
            readerState is PaymentState.AwaitingAwake ||
            readerState is PaymentState.UpdateReconnecting
        ) {
            PaymentState.ReaderConnected
        } else {
            readerState
        }

    }

    /**
     * Any SignaturePaymentState with a matching transaction id becomes declined. Other states and
     * mismatched ids are returned unchanged.
     */
    private fun reduceCompleted(
        readerState: ReaderState,
        action: Action2.SignatureDeclined
    ): ReaderState {

        var reduced = readerState

        if (readerState is SignaturePaymentState) {

            if (readerState.transaction.id == action.transactionId) {

                reduced = PaymentState.TransactionDeclined(
                    readerState.card,
                    readerState.session,
                    readerState.result,
                    readerState.transaction,
                    readerState.transactionConfig,
                    action.decline
                )

            }

        }

        return reduced

    }

    /**
     * Follows the same split as startReading. Only the reset path goes through
     * analytics.disconnect, whose second callback dispatches DisconnectTransport.
     */
    private fun cancelReading() {

        val notCancelLambda: () -> Unit = {

            eventSink.submit(SessionController.SessionCommand.Disconnect)

        }

        if (!isReset()) {

            notCancelLambda()

            return

        }

        analytics.disconnect(
            notCancelLambda,
            { dispatch(Action2.DisconnectTransport) }
        )

    }

    /**
     * Confirmation starts with an empty list alongside the action's amount.
     */
    private fun reduceFinalAmountConfirmed(
        readerState: ReaderState,
        action: Action2.ConfirmFinalAmount
    ): ReaderState {

        return if (readerState is PaymentState.HasFinalAmount) {
            PaymentState.FinalAmountConfirmed(
                readerState.card,
                readerState.session,
                readerState.result,
                readerState.transaction,
                action.amount,
                emptyList()
            )
        } else {
            keepState(readerState, action)
        }

    }

    /**
     * Same rule as reducePaymentStarted, applied to TransactionAuthFastContactlessDeclined.
     */
    private fun reduceCardRemoved(
        readerState: ReaderState,
        action: Action2.TransactionAuthorizerBatchDone
    ): ReaderState {

        var reduced = readerState

        if (readerState is PaymentState.TransactionAuthFastContactlessDeclined) {

            if (readerState.transaction.id == action.transaction.id) {

                if (readerState.isValid) {

                    return PaymentState.TransactionFailedDetachedFromReader(
                        readerState.card,
                        readerState.session,
                        readerState.result,
                        readerState.transaction,
                        readerState.transactionConfig,
                        action.decline
                    )

                }

                reduced = PaymentState.HasFinalAmount(
                    readerState.card,
                    readerState.session,
                    readerState.result,
                    action.transaction
                )

            }

        }

        return reduced

    }

    /**
     * Each outgoing command takes a fresh value from clock.next(), in the order commands are sent.
     */
    private fun onMessage(event: ReaderEvent) {

        sendPacket(toCommand(event, clock.next()))

    }

    /**
     * The declined state gets null in the transaction config position.
     */
    private fun reduceFinalAmountDeclined(
        readerState: ReaderState,
        action: Action2.DeclineFinalAmount
    ): ReaderState {

        return if (readerState is PaymentState.HasFinalAmount) {
            PaymentState.TransactionDeclined(
                readerState.card,
                readerState.session,
                readerState.result,
                readerState.transaction,
                null,
                action.decline
            )
        } else {
            keepState(readerState, action)
        }

    }

    private fun reduceDescriptorBatchStarted(
        readerState: ReaderState,
        action: Action2.DescriptorBatchStarted
    ): ReaderState {

        return if (readerState is PaymentState.DescriptorsReady) {
            PaymentState.DescriptorBatch(
                readerState.card,
                readerState.configuration,
                action.batch,
                emptyList(),
                action.options
            )
        } else {
            keepState(readerState, action)
        }

    }

    // False while the reader is idle, asleep, disconnecting or disconnected.
    private fun isReaderActive(readerState: ReaderState): Boolean {

        // Connecting, AttachedToTransport and DisconnectRequested also count as inactive, so a
        // reader still connecting reports false.
        return !(readerState is PaymentState.Disconnecting ||
                readerState is PaymentState.Disconnected ||
                readerState is PaymentState.AttachedToTransport ||
                readerState is PaymentState.DisconnectRequested ||
                readerState is PaymentState.Connecting ||
                readerState is PaymentState.Sleeping ||
                readerState is PaymentState.DeepSleep ||
                readerState is PaymentState.AwaitingAwake)

    }

}

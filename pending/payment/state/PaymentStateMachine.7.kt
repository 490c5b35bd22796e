package payment.state

import apdu.Packet
import app.cardpayment.AuthorizationRef
import app.cardpayment.CardInputIdRef
import app.cardpayment.CardInputRef
import app.cardpayment.CardReaderInput
import app.cardpayment.CardReaderRef
import app.cardpayment.GratuityRequest
import app.cardpayment.PaymentIdHolder
import app.cardpayment.ReceiptRef
import app.cardpayment.RefundRef
import app.cardpayment.TransactionErrorResult
import app.cardpayment.TransactionEvent
import app.cardpayment.TransactionId
import app.cardpayment.TransactionOutcome
import app.cardpayment.TransactionSnapshot
import app.cardpayment.TransactionStatus
import app.cardpayment.ValidationStatus
import app.cardreader.configurator.ConfigurationEvent
import payment.state.Connect
import payment.state.Disconnect
import app.cardreader.session.Ready
import app.cardreader.session.Stopped
import app.cardreader.session.Updating
import app.cardreader.session.WaitingForAmount
import app.cardreader.state.PaymentAction as StatePaymentAction
import app.cardreader.state.PaymentFlow
import app.cardreader.state.ReaderUpdate
import app.config.PaymentFlowConfiguration
import app.logging.Logger2
import app.observable.PropertyState
import app.reader.update.DescriptorsUpdateEvent
import app.reader.update.ReaderUpdateAction
import bluetooth.BluetoothSocket2
import card.reader.ReaderEvent
import card.reader.ReaderState
import com.torlatro.sdk.feature.cardreader.payment.GratuityEffect
import com.torlatro.sdk.feature.cardreader.payment.GratuityResult
import com.torlatro.sdk.feature.cardreader.payment.PaymentEvent
import com.torlatro.sdk.feature.cardreader.payment.PaymentResult
import com.torlatro.sdk.feature.cardreader.payment.ThankYouEffect
import com.torlatro.sdk.feature.cardreader.payment.PaymentAction as ReaderPaymentAction

/**
 * Receives reader events through onEvent and exposes the reader state as an observable property
 * required by ReaderEventListener. Each event is turned into an Action2 and passed to
 * reduceAction, whose Boolean result is returned from onEvent, negated only for the final else
 * branch.
 */
class PaymentStateMachine(
    private val device: BluetoothSocket2,
    private val transactionId: String,

    private val config: PaymentFlowConfiguration,

    private val connectionController: ConnectionController,
    private val logger: Logger2,
    override val state: PropertyState<ReaderState>,
) : ReaderEventListener {
    /**
     * Extends AssertionError, which is an Error rather than an Exception. A catch block written
     * for Exception will not stop it, so it travels up to whatever handles Throwable. The message
     * is built from the toString of the state and the action.
     */
    class UnsupportedActionError(state: ReaderState, action: Action2) :
        AssertionError("Action $action is not supported in state $state")
    /**
     * Also an AssertionError, so a catch block written for Exception does not handle it either.
     * The message names the offending packet and the state it arrived in, and is built from their
     * toString values.
     */
    class UnexpectedCommandError(state: ReaderState, command: Packet) :
        AssertionError("Command $command is not expected in state $state")

    // Turns each incoming command into an action and hands it to reduceAction.
    override fun onEvent(event: ReaderEvent): Boolean {
        /**
         * Only the simple class name of the event is logged. Field values such as transaction ids,
         * amounts or payloads never reach the log from here.
         */
        logger.log("Command: " + event.javaClass.simpleName)
        /**
         * Branches are tested top to bottom and the first matching type wins, so an event type
         * that is a subtype of a type listed earlier only reaches the earlier branch. Moving a
         * branch can therefore change which action an event produces. The three external-reader
         * branches do not return false; they throw an AssertionError out of onEvent to the caller.
         * Any event type with no branch of its own falls through to the final else.
         */
        return when (event) {
            is Connect -> reduceAction(Action2.Connect)
            is Disconnect -> reduceAction(Action2.Disconnect)

            is ConfigurationEvent.NotConfigured -> reduceAction(Action2.SetNotConfiguredState)
            is ConfigurationEvent.Start -> reduceAction(
                Action2.ConfigurationStart(
                    event.tag,
                    event.config
                )
            )
            is ConfigurationEvent.Batch -> reduceAction(
                Action2.ConfigurationBatch(
                    event.commands,
                    event.conversationContext
                )
            )
            is ConfigurationEvent.BatchResult -> reduceAction(
                Action2.ConfigurationBatchResult(
                    event.results,
                    event.conversationContext
                )
            )
            is ConfigurationEvent.Finish -> reduceAction(
                Action2.FinishConfigurationCommand(
                    event.namedCommands,
                    event.pinBypassStatus,
                    event.updateStatus
                )
            )
            is ConfigurationEvent.Done -> reduceAction(Action2.ConfigurationDone(event.result))
            is ConfigurationEvent.Failed -> reduceAction(
                Action2.ConfigurationFailed(
                    event.error,
                    event.tag
                )
            )
            is DescriptorsUpdateEvent.Batch -> reduceAction(
                Action2.UpdateDescriptorsBatch(
                    event.commands,
                    event.conversationContext
                )
            )
            is DescriptorsUpdateEvent.Done -> reduceAction(Action2.UpdateDescriptorsDone(event.result))
            is DescriptorsUpdateEvent.Failed -> reduceAction(
                Action2.UpdateDescriptorsFailed(
                    event.error,
                    event.tag
                )
            )
            is ReaderPaymentAction.TransactionCreated -> reduceAction(Action2.StartTransaction(event.transaction))
            is ReaderPaymentAction.ReaderUpdated -> reduceAction(
                Action2.TransactionApproved(
                    event.id,
                    event.status
                )
            )

            is ReaderUpdate.Items -> reduceAction(Action2.DescriptorFetcherBatch(event.items))
            is ReaderUpdate.Chunks -> reduceAction(Action2.SetHasDescriptors(event.byteChunks))
            is ReaderUpdate.Result -> reduceAction(Action2.DescriptorFetcherFailed(event.result))
            is GratuityEffect.RequestGratuity -> reduceAction(
                Action2.RequestGratuity(
                    event.transaction,
                    event.request,
                    event.amount,
                    event.customAmountAllowed,
                    event.requestBuilder,
                )
            )
            is GratuityEffect.SetGratuityValue -> reduceAction(Action2.SetGratuityValue(event.transaction))
            is GratuityEffect.ShowErrorMessage -> reduceAction(
                Action2.ShowGratuityErrorMessage(
                    event.transactionId,
                    event.message,
                    event.error,
                )
            )
            is GratuityEffect.CancelGratuity -> reduceAction(Action2.CancelGratuity(event.transactionId, event.reason))
            is GratuityEffect.GratuityFailed -> reduceAction(Action2.FailGratuity(event.transactionId, event.reason))
            is PaymentEvent.PromptRequest -> reduceAction(Action2.WaitForInstallment(event.id, event.transactions, event.message))
            is PaymentEvent.TransactionReady -> reduceAction(Action2.SelectInstallment(event.id, event.transaction))
            is PaymentEvent.TransactionCreated -> reduceAction(Action2.SetFinalAmount(event.transaction))
            is PaymentEvent.PaymentFailure -> reduceAction(Action2.FailInstallment(event.id, event.error))
            is PaymentFlow.Event.ReaderResultEvent -> reduceAction(Action2.InitTransaction(event.result, event.tag))
            is PaymentFlow.Event.TransactionPrepared -> reduceAction(Action2.RequestAuth(event.transactionId, event.config, event.payloads))
            is PaymentFlow.Event.TransactionCompleted -> reduceAction(Action2.RequestValidation(event.transactionId, event.config, event.payloads))
            is PaymentFlow.Event.TransactionCancelled -> reduceAction(Action2.InitTransactionFailed(event.transaction))
            is TransactionStatus -> reduceAction(Action2.TransactionAuthorizerFailed(event.transactionId, event.result, event.isApproved))
            is TransactionSnapshot -> reduceAction(Action2.TransactionAuthorizerBatch(event.id, event.payloads, event.context, event.request, event.result))
            is AuthorizationRef -> reduceAction(Action2.TransactionAuthorizerRunCommand(event.authId, event.authorization))
            is PaymentIdHolder -> reduceAction(Action2.TransactionAuthorizerBatchDone(event.paymentId))
            is TransactionId -> reduceAction(Action2.TransactionAuthorizerFastContactLessRequest(event.transactionId))
            is ReceiptRef -> reduceAction(Action2.TransactionAuthorizerFastContactlessApproveOnHold(event.transactionId, event.receipt))
            is CardReaderRef -> reduceAction(Action2.TransactionAuthorizerFastContactlessDeclinedOnHold(event.readerInfo.id, event.reader))
            is CardInputRef -> reduceAction(Action2.TransactionAuthorizerFastContactlessAbort(event.transactionId, event.cardInput))
            is RefundRef -> reduceAction(Action2.TransactionAuthorizerFcCompletedDetachedFromReader(event.refundInfo, event.refundId))
            is CardReaderInput -> reduceAction(Action2.TransactionAuthorizerFastContactlessRestart(event.reader, event.input))
            is CardInputIdRef -> reduceAction(Action2.TransactionAuthorizerFastContactlessFailed(event.cardInputId, event.cardInput))
            is GratuityRequest -> reduceAction(Action2.SetTransactionValidated(event.requestId, event.gratuity))
            is ValidationStatus -> reduceAction(Action2.SetValidationFailed(event.transactionId, event.result))
            is TransactionErrorResult -> reduceAction(Action2.TransactionValidationRestart(event.result, event.source))
            is TransactionEvent.TransactionCancelled -> reduceAction(Action2.GetCardStatus(event.id))
            is TransactionEvent.TransactionStatusChanged -> reduceAction(Action2.ShowRemoveCardMessage(event))
            is TransactionEvent.TransactionCompleted -> reduceAction(Action2.RemoveCard(event.id))
            is ReaderPaymentAction.PaymentUpdated -> reduceAction(Action2.TransactionRequireSignature(event.id, event.tag, event.reader, event.status))
            is ReaderPaymentAction.ReaderFailed -> reduceAction(Action2.TransactionSignatureCollected(event.id, event.config))
            is TransactionOutcome -> reduceAction(Action2.TransactionSignatureFailed(event.transactionId, event.result))
            is GratuityResult.GratuityError -> reduceAction(Action2.ShowApprovedMessage(event.transactionId, event.message))
            is GratuityResult.GratuityCancelled -> reduceAction(Action2.SetApprovedMessageShown(event.transactionId))
            is PaymentResult.Message -> reduceAction(Action2.ShowPaymentCanceledMessage(event.id, event.message))
            is ThankYouEffect.ShowThankYou -> reduceAction(Action2.ShowThankYouMessage(event.transactionId, event.message))
            is ReaderPaymentAction.TransactionCompleted -> reduceAction(Action2.CompleteTransaction(event.id))
            is ReaderPaymentAction.ErrorOccurred -> reduceAction(Action2.CancelTransaction(event.id, event.error))
            is Ready -> reduceAction(Action2.SetReady(event.id))
            is WaitingForAmount -> reduceAction(Action2.SetWaitingForAmount(event.amountId))
            is Stopped -> reduceAction(Action2.StopTransaction)
            is Updating -> reduceAction(Action2.SetUpdating(event.status))
            is ReaderUpdateAction.Fail -> reduceAction(Action2.UpdateSetFailed(event.error))
            is ReaderUpdateAction.Restart -> reduceAction(Action2.UpdateSetBatch)
            is ReaderUpdateAction.Verify -> reduceAction(Action2.UpdateSetInProgress(event.steps, event.reader))
            is ReaderUpdateAction.SendPacket -> reduceAction(Action2.UpdateRunCommand(event.packetBuilder))
            is ReaderUpdateAction.Complete -> reduceAction(Action2.UpdateSetRebooting(event.packetBuilder))
            is ReaderUpdateAction.Cancel -> reduceAction(Action2.UpdateRestart)
            is ReaderUpdateAction.Retry -> reduceAction(Action2.UpdateReconnect)
            is ReaderUpdateAction.Finish -> reduceAction(Action2.UpdateRebootTimeout)
            is StatePaymentAction.Base.ContinueTransaction -> reduceAction(Action2.UpdateTransaction(event.transaction))
            is ReaderPaymentAction.ReaderConnected -> throw AssertionError("Not supported by external readers")
            is ReaderPaymentAction.ReaderMessage -> throw AssertionError("Not supported by external readers")
            is ReaderPaymentAction.TransactionCancelled -> throw AssertionError("Not supported by external readers")
            // Any other command is passed on as a request and the negated result is returned.
            else -> !reduceAction(Action2.Request(event))
        }
    }
}

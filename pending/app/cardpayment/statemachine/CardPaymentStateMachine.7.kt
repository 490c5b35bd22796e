package app.cardpayment.statemachine

import apdu.Packet
import app.cardpayment.AuthorizationRef
import app.cardpayment.GratuityRequest
import app.cardpayment.PaymentIdHolder
import app.cardpayment.TransactionErrorResult
import app.cardpayment.TransactionEvent
import app.cardpayment.TransactionOutcome
import app.cardpayment.TransactionResult
import app.cardpayment.TransactionSnapshot
import app.cardpayment.TransactionStatus2
import app.cardreader.configurator.ConfigurationEvent
import app.cardreader.session.ConnectRequest
import app.cardreader.session.DisconnectRequest
import app.cardreader.session.ReadyEvent
import app.cardreader.session.StopRequest
import app.cardreader.session.UpdatingEvent
import app.cardreader.session.WaitingForAmountEvent
import app.cardreader.state.PaymentAction
import app.cardreader.state.PaymentFlow
import app.cardreader.state.ReaderUpdate
import app.logging.Logger2
import app.observable.MutableValue
import app.reader.update.ReaderUpdateAction
import app.reader.update.ReaderUpdateEvent
import app.thread.Dispatcher
import card.reader.AccessibilityMode
import card.reader.AccessibilityProvider
import card.reader.ContrastOption
import card.reader.ReaderEvent
import card.reader.ReaderState
import com.torlatro.sdk.feature.cardreader.payment.GratuityEffect
import com.torlatro.sdk.feature.cardreader.payment.GratuityResult
import com.torlatro.sdk.feature.cardreader.payment.PaymentCommand
import com.torlatro.sdk.feature.cardreader.payment.PaymentEvent
import com.torlatro.sdk.feature.cardreader.payment.PaymentResult
import com.torlatro.sdk.feature.cardreader.payment.ReaderCommandResult
import com.torlatro.sdk.feature.cardreader.payment.ThankYouEffect
import payment.state.ReaderStateMachine

// Maps each incoming reader event to an action and applies that action; also declares the two
// error types used for unexpected input.
class CardPaymentStateMachine(
    private val name: String,
    private val commandsFlow: () -> List<AccessibilityMode>,
    private val effectMapper: (value: AccessibilityMode) -> List<ContrastOption>,
    private val scope: Dispatcher,
    private val logger: Logger2,
    private val stateHolder: MutableValue<ReaderState>
) : ReaderStateMachine, AccessibilityProvider
{
    // This extends AssertionError, which on the JVM is an Error rather than an Exception. A `catch
    // (e: Exception)` block will not stop it, so it propagates unless something catches Throwable
    // or Error. The message embeds both the state and the command through their toString.
    class UnexpectedCommandError(state: ReaderState, command: Packet) :
        AssertionError("Command $command is not expected in state $state")

    // This is the counterpart of UnexpectedCommandError for an Action2 that the given state cannot
    // apply. It is also an AssertionError, so it escapes handlers that only catch Exception. The
    // message names the action and the state.
    class UnsupportedActionError(state: ReaderState, action: Action2) :
        AssertionError("Action $action is not supported in state $state")

    // The returned Boolean comes from applyAction for every listed event type. For anything that
    // falls through to `else`, the sign is flipped, so callers see opposite meanings depending on
    // whether the event type is listed here. Adding a new `is` branch for a type that used to
    // reach `else` therefore also flips what this method returns for that type. Events are never
    // dropped: an unlisted type is still passed on, wrapped in RequestAction with the original
    // event.
    override fun onEvent(event: ReaderEvent): Boolean {
        /**
         * Every incoming event is logged before dispatch, including those that end up in the
         * `else` branch. The text comes from the event's own toString, so whatever that includes
         * ends up in the log.
         */
        logger.log("Command: $event")

        /**
         * Kotlin's `when` runs only the first branch whose `is` check matches. If an event's
         * runtime type satisfies more than one check, the earlier branch decides the action, so
         * reordering branches can change behaviour. Each matched branch builds exactly one Action2
         * and returns applyAction's result unchanged. The exception is the final `else`, which
         * returns the negated result. Branches mostly copy fields out of the event through its
         * accessors. ReaderCommandOutcome and TransactionStatusChanged instead pass the whole
         * event object along as well.
         */
        return when (event) {
            is ConnectRequest ->
                applyAction(Action2.ConnectAction)

            is DisconnectRequest ->
                applyAction(Action2.Disconnect)

            is ConfigurationEvent.NotConfigured ->
                applyAction(Action2.SetNotConfiguredStateAction)

            is ConfigurationEvent.Start ->
                applyAction(
                    Action2.ConfigurationStartAction(
                        event.reader(),
                        event.payload(),
                    )
                )

            is ConfigurationEvent.Batch ->
                applyAction(
                    Action2.ConfigurationBatchAction(
                        event.reader(),
                        event.payload(),
                    )
                )

            is ConfigurationEvent.BatchResult ->
                applyAction(
                    Action2.ConfigurationBatchResultAction(
                        event.reader(),
                        event.result(),
                    )
                )

            is ConfigurationEvent.Finish ->
                applyAction(
                    Action2.FinishConfigurationAction(
                        event.reader(),
                        event.payload(),
                        event.result(),
                    )
                )

            is ConfigurationEvent.Done ->
                applyAction(
                    Action2.ConfigurationDoneAction(
                        event.reader(),
                    )
                )

            is ConfigurationEvent.Failed ->
                applyAction(
                    Action2.ConfigurationFailed(
                        event.reader(),
                        event.cause(),
                    )
                )

            is ReaderUpdateEvent.Batch ->
                applyAction(
                    Action2.UpdateDescriptorsBatchAction(
                        event.reader(),
                        event.payload(),
                    )
                )

            is ReaderUpdateEvent.Done ->
                applyAction(
                    Action2.UpdateDescriptorsDoneAction(
                        event.reader(),
                    )
                )

            is ReaderUpdateEvent.Failed ->
                applyAction(
                    Action2.UpdateDescriptorsFailedAction(
                        event.reader(),
                        event.cause(),
                    )
                )

            is PaymentCommand.TransactionCreated ->
                applyAction(
                    Action2.StartTransactionAction(
                        event.transaction()
                    )
                )

            is PaymentCommand.ReaderUpdated ->
                applyAction(
                    Action2.TransactionApprovedAction(
                        event.transaction(),
                        event.result(),
                    )
                )

            is ReaderUpdate.Items ->
                applyAction(
                    Action2.DescriptorFetcherBatchAction(
                        event.items(),
                    )
                )

            is ReaderUpdate.Chunks ->
                applyAction(
                    Action2.SetHasDescriptorsAction(
                        event.chunks(),
                    )
                )

            is ReaderUpdate.Result2 ->
                applyAction(
                    Action2.DescriptorFetcherFailedAction(
                        event.cause(),
                    )
                )

            is GratuityEffect.RequestGratuity ->
                applyAction(
                    Action2.RequestGratuityAction(
                        event.transaction(),
                        event.amount(),
                        event.style(),
                        event.reader(),
                        event.details(),
                    )
                )

            is GratuityEffect.RequestInAppGratuity ->
                applyAction(
                    Action2.RequestInAppGratuity(
                        event.transaction(),
                        event.amount(),
                        event.style(),
                        event.details(),
                    )
                )

            is GratuityEffect.SetGratuityValue ->
                applyAction(
                    Action2.SetGratuityValue(
                        event.value(),
                    )
                )

            is GratuityEffect.ShowErrorMessage ->
                applyAction(
                    Action2.ShowErrorMessage(
                        event.transaction(),
                        event.message(),
                        event.details(),
                    )
                )

            is GratuityEffect.CancelGratuity ->
                applyAction(
                    Action2.CancelGratuity(
                        event.transaction(),
                        event.reason(),
                    )
                )

            is GratuityEffect.GratuityFailed ->
                applyAction(
                    Action2.FailGratuity(
                        event.transaction(),
                        event.cause(),
                    )
                )

            is PaymentEvent.PromptRequest ->
                applyAction(
                    Action2.WaitForInstallment(
                        event.transaction(),
                        event.options(),
                        event.details(),
                    )
                )

            is PaymentEvent.TransactionReady ->
                applyAction(
                    Action2.SelectInstallment(
                        event.transaction(),
                        event.selection(),
                    )
                )

            is PaymentEvent.TransactionCreated ->
                applyAction(
                    Action2.SetFinalAmount(
                        event.amount(),
                    )
                )

            is PaymentEvent.PaymentFailure ->
                applyAction(
                    Action2.FailInstallment(
                        event.transaction(),
                        event.cause(),
                    )
                )

            is PaymentFlow.PaymentFlowEvent.ReaderResultEvent ->
                applyAction(
                    Action2.InitTransaction(
                        event.transaction(),
                        event.result(),
                    )
                )

            is PaymentFlow.PaymentFlowEvent.TransactionPrepared ->
                applyAction(
                    Action2.RequestAuth(
                        event.transaction(),
                        event.payload(),
                        event.details(),
                    )
                )

            is PaymentFlow.PaymentFlowEvent.TransactionCompleted ->
                applyAction(
                    Action2.RequestValidation(
                        event.transaction(),
                        event.payload(),
                        event.details(),
                    )
                )

            is ReaderCommandResult.ReaderCommandOutcome ->
                applyAction(
                    Action2.SelectExtApp(
                        event.transaction(),
                        value = event,
                    )
                )

            is PaymentFlow.PaymentFlowEvent.TransactionCancelled ->
                applyAction(
                    Action2.InitTransactionFailed(
                        event.cause(),
                    )
                )

            is TransactionResult ->
                applyAction(
                    Action2.TransactionAuthorizerFailed(
                        event.transaction(),
                        event.cause(),
                    )
                )

            is TransactionSnapshot ->
                applyAction(
                    Action2.TransactionAuthorizerBatch(
                        event.transaction(),
                        event.payload(),
                        event.details(),
                    )
                )

            is PaymentIdHolder ->
                applyAction(
                    Action2.TransactionAuthorizerBatchDone(
                        event.paymentId(),
                    )
                )

            is AuthorizationRef ->
                applyAction(
                    Action2.TransactionAuthorizerRunAction(
                        event.transaction(),
                        event.reference(),
                    )
                )

            is GratuityRequest ->
                applyAction(
                    Action2.SetTransactionValidated(
                        event.transaction(),
                        event.result(),
                    )
                )

            is TransactionStatus2 ->
                applyAction(
                    Action2.SetValidationFailed(
                        event.transaction(),
                        event.cause(),
                    )
                )

            is TransactionErrorResult ->
                applyAction(
                    Action2.TransactionValidationRestart(
                        event.transaction(),
                        event.cause(),
                    )
                )

            is TransactionEvent.TransactionCancelled ->
                applyAction(
                    Action2.GetCardStatus(
                        event.transaction(),
                    )
                )

            is TransactionEvent.TransactionStatusChanged ->
                applyAction(
                    Action2.ShowRemoveCardMessage(
                        event = event,
                    )
                )

            is TransactionEvent.TransactionCompleted ->
                applyAction(
                    Action2.RemoveCard(
                        event.transaction(),
                    )
                )

            is PaymentCommand.PaymentUpdated ->
                applyAction(
                    Action2.TransactionRequireSignature(
                        event.transaction(),
                        event.payload(),
                        event.details(),
                        event.options(),
                    )
                )

            is PaymentCommand.ReaderFailed ->
                applyAction(
                    Action2.TransactionSignatureCollected(
                        event.transaction(),
                        event.payload(),
                    )
                )

            is TransactionOutcome ->
                applyAction(
                    Action2.TransactionSignatureFailed(
                        event.transaction(),
                        event.cause(),
                    )
                )

            is GratuityResult.GratuityError ->
                applyAction(
                    Action2.ShowApprovedMessage(
                        event.transaction(),
                        event.message(),
                    )
                )

            is GratuityResult.GratuityCancelled ->
                applyAction(
                    Action2.SetApprovedMessageShown(
                        event.transaction(),
                    )
                )

            is PaymentResult.PaymentResultMessage ->
                applyAction(
                    Action2.ShowPaymentCanceledMessage(
                        event.transaction(),
                        event.message(),
                    )
                )

            is ThankYouEffect.ShowThankYou ->
                applyAction(
                    Action2.ShowThankYouMessage(
                        event.transaction(),
                        event.message(),
                    )
                )

            is PaymentCommand.TransactionCompleted ->
                applyAction(
                    Action2.CompleteTransaction(
                        event.transaction(),
                    )
                )

            is PaymentCommand.ErrorOccurred ->
                applyAction(
                    Action2.CancelTransaction(
                        event.transaction(),
                        event.reason(),
                    )
                )

            is PaymentCommand.ReaderConnected ->
                applyAction(
                    Action2.StartSelectingAccessibilityMode(
                        event.transaction(),
                        event.options(),
                    )
                )

            is PaymentCommand.ReaderEvent ->
                applyAction(
                    Action2.ConfigureAccessibilityMode(
                        event.transaction(),
                        event.mode(),
                        event.options(),
                    )
                )

            is PaymentCommand.TransactionCancelled ->
                applyAction(
                    Action2.CancelAccessibilityModeConfiguration(
                        event.transaction(),
                    )
                )

            is ReadyEvent ->
                applyAction(
                    Action2.SetReady(
                        event.reader(),
                    )
                )

            is WaitingForAmountEvent ->
                applyAction(
                    Action2.SetWaitingForAmountAction(
                        event.reader(),
                    )
                )

            is StopRequest ->
                applyAction(
                    Action2.StopTransaction,
                )

            is UpdatingEvent ->
                applyAction(
                    Action2.SetUpdating(
                        event.reader(),
                    )
                )

            is ReaderUpdateAction.Fail ->
                applyAction(
                    Action2.UpdateSetFailed(
                        event.cause(),
                    )
                )

            is ReaderUpdateAction.Restart ->
                applyAction(
                    Action2.UpdateSetBatch
                )

            is ReaderUpdateAction.Verify ->
                applyAction(
                    Action2.UpdateSetInProgress(
                        event.payload(),
                        event.details(),
                    )
                )

            is ReaderUpdateAction.SendPacket ->
                applyAction(
                    Action2.UpdateRunCommand(
                        event.packet(),
                    )
                )

            is ReaderUpdateAction.Complete ->
                applyAction(
                    Action2.UpdateSetRebooting(
                        event.payload(),
                    )
                )

            is ReaderUpdateAction.Cancel ->
                applyAction(
                    Action2.UpdateRestart
                )

            is ReaderUpdateAction.Retry ->
                applyAction(
                    Action2.UpdateReconnect
                )

            is ReaderUpdateAction.Finish ->
                applyAction(
                    Action2.UpdateRebootTimeout
                )

            is PaymentAction.PaymentActionBase.ContinueTransaction ->
                applyAction(
                    Action2.UpdateTransaction(
                        event.transaction(),
                    )
                )

            // Any other event is wrapped in a generic request action and the result is inverted.
            else ->
                !applyAction(Action2.RequestAction(event))
        }
    }

    // This returns the very holder passed to the constructor, not a snapshot. Anyone reading it
    // sees later writes to that holder, and anything written through it is shared with every other
    // user of the same instance.
    override fun getState(): MutableValue<ReaderState> = stateHolder
}

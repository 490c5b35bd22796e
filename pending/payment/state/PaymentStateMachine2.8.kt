package payment.state

import app.cardpayment.CardInputIdRef
import app.cardpayment.CardInputRef
import app.cardpayment.CardReaderInput
import app.cardpayment.CardReaderRef
import app.cardpayment.GratuityRequest
import app.cardpayment.PaymentIdHolder
import app.cardpayment.ReceiptRef
import app.cardpayment.RefundRef
import app.cardpayment.AuthorizationRef
import app.cardpayment.TransactionErrorResult
import app.cardpayment.TransactionEvent
import app.cardpayment.TransactionId
import app.cardpayment.TransactionOutcome
import app.cardpayment.TransactionResult
import app.cardpayment.TransactionSnapshot
import app.cardpayment.TransactionStatus2
import app.cardreader.configurator.ConfigurationEvent
import app.cardreader.session.ConnectRequest
import app.cardreader.session.DisconnectRequest
import app.cardreader.session.ReaderNameSet
import app.cardreader.session.SerialNumberSet
import app.cardreader.session.StopRequest
import app.cardreader.session.UpdatingChanged
import app.cardreader.state.PaymentAction
import app.cardreader.state.PaymentFlow
import app.cardreader.state.ReaderUpdate
import app.logging.Logger2
import app.observable.Observable
import app.reader.update.DescriptorUpdate
import app.reader.update.ReaderUpdateAction
import apdu.Packet
import bluetooth.BluetoothSocket2
import card.reader.ReaderEvent
import card.reader.ReaderState
import payment.state.ReaderStateMachine
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.f_2
import com.torlatro.sdk.feature.cardreader.payment.f0_2
import com.torlatro.sdk.feature.cardreader.payment.j0_2
import com.torlatro.sdk.feature.cardreader.payment.l_2
import com.torlatro.sdk.feature.cardreader.payment.n_2
import com.torlatro.sdk.feature.cardreader.payment.q0_2
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor

/**
 * Turns each incoming ReaderEvent into one Action2 and hands it to processAction. For external
 * readers, the three q0_2 variants f_2, e_2 and c_2 throw AssertionError instead of returning a
 * Boolean, so onEvent can end by throwing as well as by returning.
 */
internal class PaymentStateMachine2(
    private val lifecycle: BluetoothSocket2,
    private val readerId: String,
    private val readerColor: ReaderColor,
    private val userConfigStore: Observable<UserConfig?>,
    private val logger: Logger2,
    private val state: Observable<ReaderState>
): ReaderController, ReaderStateMachine {



    /**
     * This is an AssertionError, so it is an Error rather than an Exception. A catch (e:
     * Exception) block will not stop it. The message carries both the action and the state so the
     * failing pair can be read straight from the log.
     */
    class UnsupportedActionError(state: ReaderState, action: Action2) :
        AssertionError("Action $action is not supported in state $state")


    /**
     * Like UnsupportedActionError, this extends AssertionError and escapes catch (e: Exception).
     * The message names the packet and the state in which it arrived.
     */
    class UnexpectedCommandError(state: ReaderState, command: Packet) :
        AssertionError("Command $command is not expected in state $state")



    // Maps each scheduled command to the matching state machine action.
    override fun onEvent(event: ReaderEvent): Boolean {


        /**
         * Only the simple class name is logged, never the event's fields. Payment data carried by
         * gratuity, installment and transaction events therefore stays out of the log.
         */
        logger.d("Scheduling command ${event::class.java.simpleName}")

        /**
         * Branches are tested top to bottom and the first matching type wins. If an event class
         * implements more than one of these types, moving a branch changes which Action2 it
         * becomes. The else fallback catches every type not listed.
         */
        return when (event) {
            is ReaderReady -> processAction(Action2.CheckSleep)
            is ConnectRequest -> processAction(Action2.Connect)
            is DisconnectRequest -> processAction(Action2.Disconnect)
            is ReaderEvent.IdleEvent -> processAction(Action2.WakeUp)
            is ResponseData -> processAction(Action2.SendWakeupChain(event.data))
            is ChannelAvailable -> processAction(Action2.InitTls(event.channel))
            is ChannelMissing -> processAction(Action2.SetKeyIsInvalid)

            is ConfigurationEvent.Start ->  processAction(Action2.StartConfiguration(tag = event.tag, config = event.config))
            is ConfigurationEvent.Batch -> processAction(Action2.ConfigurationBatch(event.commands, event.conversationContext))
            is ConfigurationEvent.BatchResult -> processAction(Action2.ConfigurationBatchResult(event.results, event.conversationContext))
            is ConfigurationEvent.Finish -> processAction(Action2.FinishConfigurationCommand(namedCommands = event.namedCommands, updateStatus = event.updateStatus, pinBypassStatus = event.pinBypassStatus))
            is ConfigurationEvent.Done ->  processAction(Action2.ConfigurationDone(event.result))
            is ConfigurationEvent.Failed ->  processAction(Action2.ConfigurationFailed(event.error, event.tag))
            is ConfigurationEvent.NotConfigured -> processAction(Action2.SetNotConfiguredState)


            is DescriptorUpdate.DescriptorsBatch -> processAction(Action2.UpdateDescriptorsBatch(batchId = event.batchId, descriptors = event.descriptors))
            is DescriptorUpdate.DescriptorsDone -> processAction(Action2.UpdateDescriptorsDone(descriptor = event.descriptor))
            is DescriptorUpdate.DescriptorsFailed -> processAction(Action2.UpdateDescriptorsFailed(error = event.error, e = event.message))


            is q0_2.i_2 -> processAction(Action2.InitTransaction(event.a()))
            is q0_2.a_2 -> processAction(Action2.UpdateReaderStatus(id = event.a(), value = event.b()))


            is ReaderUpdate.Items -> processAction(Action2.DescriptorFetcherBatch(event.items))
            is ReaderUpdate.Chunks -> processAction(Action2.SetHasDescriptors(chunks = event.chunks))
            is ReaderUpdate.Result2 -> processAction(Action2.DescriptorFetchFailed(result = event.result))


            is f_2.c_2 -> processAction(Action2.RequestGratuity(transaction = event.e(), gratuityData = event.d(), amount = event.c(), isCustomAmountAllowed = event.a(), requestBuilder = event.b()))
            is f_2.e_2 -> processAction(Action2.SetGratuityValue(event.a()))
            is f_2.f_3 -> processAction(Action2.ShowGratuityErrorMessage(paymentId = event.c(), data = event.b(), error = event.a()))
            is f_2.a_2 -> processAction(Action2.CancelGratuity(paymentId = event.b(), errorReason = event.a()))
            is f_2.b_2 -> processAction(Action2.FailGratuity(transactionId = event.b(), data = event.a()))


            is l_2.d_2 -> processAction(Action2.WaitForInstallment(paymentId = event.a(), transactions = event.c(), message = event.b()))
            is l_2.b_2 -> processAction(Action2.SelectInstallment(paymentId = event.a(), transactionId = event.b()))
            is l_2.c_2 -> processAction(Action2.SetFinalAmount(event.a()))
            is l_2.a_2 -> processAction(Action2.FailInstallment(paymentId = event.b(), payload = event.a()))


            is PaymentFlow.Event.ReaderResultEvent -> processAction(Action2.SetReaderResult(event.result, event.tag))
            is PaymentFlow.Event.TransactionPrepared -> processAction(Action2.RequestAuth(transactionId = event.transactionId, config = event.config, payloads = event.payloads))
            is PaymentFlow.Event.TransactionCompleted -> processAction(Action2.RequestValidation(transactionId = event.transactionId, config = event.config, payloads = event.payloads))
            is PaymentFlow.Event.TransactionCancelled -> processAction(Action2.InitTransactionFailed(event.transaction))


            is TransactionResult -> processAction(Action2.TransactionAuthorizerFailed(event.id, event.status, event.isApproved))
            is TransactionSnapshot -> processAction(Action2.TransactionAuthorizerBatch(event.id, event.payloads, event.context, event.request, event.result))
            is AuthorizationRef -> processAction(Action2.TransactionAuthorizerRunCommand(event.authId, event.authorization))
            is PaymentIdHolder -> processAction(Action2.TransactionAuthorizerBatchDone(event.paymentId))
            is TransactionId -> processAction(Action2.TransactionAuthorizerFastContactLessRequest(event.transactionId))
            is ReceiptRef -> processAction(Action2.TransactionAuthorizerFastContactlessApproveOnHold(event.transactionId, event.receipt))
            is CardReaderRef -> processAction(Action2.TransactionAuthorizerFastContactlessDeclinedOnHold(event.reader.id, event.readerInfo))
            is CardInputRef -> processAction(Action2.TransactionAuthorizerFastContactlessAbort(event.transactionId, event.cardInput))
            is RefundRef -> processAction(Action2.TransactionAuthorizerFcCompletedDetachedFromReader(event.refundId, event.refundInfo))
            is CardReaderInput -> processAction(Action2.TransactionAuthorizerFastContactlessRestart(event.reader, event.input))
            is CardInputIdRef -> processAction(Action2.TransactionAuthorizerFastContactlessFailed(event.cardInputId, event.cardInput))


            is TransactionEvent.TransactionCancelled -> processAction(Action2.GetCardStatusAction(event.id))
            is TransactionEvent.TransactionStatusChanged -> processAction(Action2.ShowRemoveCardMessageAction(event))
            is TransactionStatus2 -> processAction(Action2.SetValidationFailed(event.transactionId, event.result))
            is GratuityRequest -> processAction(Action2.SetTransactionValidated(event.requestId, event.gratuity))
            is TransactionErrorResult -> processAction(Action2.TransactionValidationRestart(event.result, event.source))
            is TransactionEvent.TransactionCompleted -> processAction(Action2.RemoveCardAction(event.id))

            is q0_2.g_2 -> processAction(Action2.TransactionRequireSignature(id = event.a(), tag = event.c(), reader = event.b(), config = event.d()))
            is q0_2.h_2 -> processAction(Action2.TransactionSignatureCollected(id = event.a(), status = event.b()))
            is TransactionOutcome -> processAction(Action2.TransactionSignatureFailedAction(event.transactionId, event.result))

            is j0_2.b_2 -> processAction(Action2.ShowApprovedMessageAction(event.b(), event.a()))
            is j0_2.a_2 -> processAction(Action2.SetApprovedMessageShownAction(event.a()))

            is n_2.a_2 -> processAction(Action2.ShowPaymentCanceledMessageAction(event.b(), event.a()))
            is f0_2.a_2 -> processAction(Action2.ShowThankYouMessageAction(event.b(), event.a()))

            is q0_2.d_2 -> processAction(Action2.CompleteTransactionAction(event.a()))
            is q0_2.b_2 -> processAction(Action2.CancelTransaction(id = event.a(), errorCode = event.b()))
            is q0_2.f_2 -> throw AssertionError("Not supported by external readers")
            is q0_2.e_2 -> throw AssertionError("Not supported by external readers")
            is q0_2.c_2 -> throw AssertionError("Not supported by external readers")


            is SerialNumberSet -> processAction(Action2.SetSerialNumber(event.code))
            is ReaderNameSet -> processAction(Action2.SetReaderName(event.reason))
            is StopRequest -> processAction(Action2.StopTransactionAction)
            is UpdatingChanged -> processAction(Action2.SetUpdatingAction(event.version))
            is ReaderUpdateAction.Fail -> processAction(Action2.UpdateSetFailedAction(event.error))
            is ReaderUpdateAction.Restart -> processAction(Action2.UpdateSetBatchAction)
            is ReaderUpdateAction.Verify -> processAction(Action2.UpdateSetInProgressAction(event.steps, event.reader))
            is ReaderUpdateAction.SendPacket -> processAction(Action2.UpdateRunCommandAction(event.packetBuilder))
            is ReaderUpdateAction.Complete -> processAction(Action2.UpdateSetRebootingAction(event.packetBuilder))
            is ReaderUpdateAction.Cancel -> processAction(Action2.UpdateRestartAction)
            is ReaderUpdateAction.Retry -> processAction(Action2.UpdateReconnectAction)
            is ReaderUpdateAction.Finish -> processAction(Action2.UpdateRebootTimeoutAction)
            is PaymentAction.Event.TransactionUpdated -> processAction(Action2.UpdateTransaction(event.transaction))

            else -> {
                // Unmatched events are wrapped in Request and the result is negated. Every typed
                // branch above passes processAction's result through unchanged, so callers must
                // read this fallback's Boolean with the opposite sense.
                !processAction(Action2.Request(event))
            }
        }
    }


    /**
     * Returns the Observable given to the constructor itself. Every caller observes the same
     * stream instead of a snapshot of the current state.
     */
    override fun getState(): Observable<ReaderState> {
        return state
    }

}

package payment.state

import app.cardpayment.TransactionEvent
import app.reader.update.ReaderCommand
import card.reader.DisplayState
import card.reader.ReaderState
import card.reader.TlvMessage
import com.torlatro.sdk.feature.cardreader.payment.m0_2
import update.UpdateError
import java.util.UUID

@Suppress("ComplexMethod", "LargeClass", "TooManyFunctions")
class PaymentStateMachine2(
    data: ReaderUpdate.State = ReaderUpdate.State(),
    stateHandler: ReaderStateHandler = ReaderStateHandler(),
) : ReaderStateMachine, DisplayState {

    /**
     * Actions fed to the state machine. Each toString gives only the action name, plus the
     * transaction id where one is carried. Payloads such as byte arrays, batches, messages,
     * versions, builders and errors are never part of the text, so log lines and the error
     * messages below stay short. These are plain classes, not data classes, so two actions with
     * equal fields are still not equal.
     */
    sealed class Action2 {

        /**
         * A ByteArray's own toString shows only a type tag and identity hash, never the contents,
         * so nothing useful is lost by omitting it here.
         */
        class SendWakeupChain(val bytes: ByteArray) : Action2() {
            override fun toString(): String = "SendWakeupChain"
        }

        /**
         * Actions without a payload are singleton objects and can be matched with is or compared
         * with ==.
         */
        object CheckSleep : Action2() {
            override fun toString(): String = "CheckSleep"
        }

        object SetNotConfiguredState : Action2() {
            override fun toString(): String = "SetNotConfiguredState"
        }

        class ConfigurationBatchResult(val batches: List<ByteArray>, val batchId: String) : Action2() {
            override fun toString(): String = "ConfigurationBatchResult"
        }

        class DescriptorFetchFailed(val failure: m0_2) : Action2() {
            override fun toString(): String = "DescriptorFetcherFailed"
        }
        class CancelGratuity(val transactionId: UUID, val descriptor: m0_2) : Action2() {
            override fun toString(): String = "CancelGratuity[$transactionId]"
        }
        class TransactionSignatureFailedAction(val transactionId: UUID, val descriptor: m0_2) : Action2() {
            override fun toString(): String = "TransactionSignatureFailed[$transactionId]"
        }

        class GetCardStatusAction(val transactionId: UUID) : Action2() {
            override fun toString(): String = "GetCardStatus[$transactionId]"
        }

        class ShowRemoveCardMessageAction(
            val message: TransactionEvent.TransactionStatusChanged
        ) : Action2() {
            override fun toString(): String = "ShowRemoveCardMessage"
        }

        class RemoveCardAction(val transactionId: UUID) : Action2() {
            override fun toString(): String = "RemoveCard[$transactionId]"
        }

        class ShowApprovedMessageAction(val transactionId: UUID, val message: String) : Action2() {
            override fun toString(): String = "ShowApprovedMessage[$transactionId]"
        }

        class SetApprovedMessageShownAction(val transactionId: UUID) : Action2() {
            override fun toString(): String = "SetApprovedMessageShown[$transactionId]"
        }

        class ShowThankYouMessageAction(val transactionId: UUID, val message: String) : Action2() {
            override fun toString(): String = "ShowThankYouMessage[$transactionId]"
        }

        class ShowPaymentCanceledMessageAction(
            val transactionId: UUID,
            val message: String
        ) : Action2() {
            override fun toString(): String = "ShowPaymentCanceledMessage[$transactionId]"
        }

        class CompleteTransactionAction(val transactionId: UUID) : Action2() {
            override fun toString(): String = "CompleteTransaction[$transactionId]"
        }

        class CancelTransaction(val transactionId: UUID, val descriptor: m0_2) : Action2() {
            override fun toString(): String = "CancelTransaction[$transactionId]"
        }

        object StopTransactionAction : Action2() {
            override fun toString(): String = "StopTransaction"
        }

        class SetUpdatingAction(val version: String) : Action2() {
            override fun toString(): String = "SetUpdating"
        }
        class UpdateRunCommandAction(val run: TlvMessage.TlvBuilder) : Action2() {
            override fun toString(): String = "UpdateRunCommand"
        }
        class UpdateSetInProgressAction(val steps: List<TlvMessage>, val progress: ReaderCommand) : Action2() {
            override fun toString(): String = "UpdateSetInProgress"
        }
        class UpdateSetFailedAction(val error: UpdateError) : Action2() {
            override fun toString(): String = "UpdateSetFailed"
        }
        object UpdateSetBatchAction : Action2() {
            override fun toString(): String = "UpdateSetBatch"
        }
        object UpdateRestartAction : Action2() {
            override fun toString(): String = "UpdateRestart"
        }
        class UpdateSetRebootingAction(val run: TlvMessage.TlvBuilder) : Action2() {
            override fun toString(): String = "UpdateSetRebooting"
        }
        object UpdateReconnectAction : Action2() {
            override fun toString(): String = "UpdateReconnect"
        }
        object UpdateRebootTimeoutAction : Action2() {
            override fun toString(): String = "UpdateRebootTimeout"
        }

    }

    /**
     * This extends AssertionError, which is an Error rather than an Exception, so a catch of
     * Exception does not stop it. The message uses the short action name from toString above.
     */
    class UnsupportedActionError(state: ReaderState, action: Action2) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * This is also an AssertionError, so a catch of Exception does not stop it. The message shows
     * the packet and state through their own toString.
     */
    class UnexpectedCommandError(state: ReaderState, command: apdu.Packet) :
        AssertionError("Command $command is not expected in state $state")
}

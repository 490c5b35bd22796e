package payment.state

import apdu.Packet
import app.cardpayment.CardRecordGroups
import app.cardpayment.Label
import app.cardpayment.PaymentTransaction
import app.cardpayment.TransactionEvent
import app.cardpayment.TransactionRequest
import app.reader.update.ReaderCommand
import card.reader.ReaderState
import card.reader.TlvMessage
import com.torlatro.sdk.feature.cardreader.payment.PaymentError
import app.thread.Dispatcher
import update.UpdateError
import java.util.UUID

// Session actions the state machine takes, and the two errors raised when an action
// or a command is not expected in the current reader state.
internal class PaymentStateMachine(
    private val config: Dispatcher,
) : ReaderStateMachine {

    /**
     * Sealed, so a `when` used as an expression over SessionAction must name every subclass.
     * Adding one here stops each such `when` compiling until it handles the new case.
     */
    sealed class SessionAction {

        /**
         * Signals the actor to restart the authorization of [transaction] for fast contactless
         */
        class TransactionAuthorizerFastContactlessRestart(
            val transaction: PaymentTransaction,
            val payment: PaymentError?
        ) : SessionAction() {
            /**
             * Prints only the transaction id. The optional error is never part of this text, so it
             * stays out of UnsupportedActionError messages.
             */
            override fun toString(): String = "TransactionAuthorizerFastContactlessRestart[${transaction.id}]"
        }

        /**
         * Signals the actor of a failed installment
         *
         * @param id printed with the action
         * @param installment failure
         */
        class FailInstallment(val id: UUID, val installment: PaymentError) : SessionAction() {
            /**
             * Only the id is printed; the installment error is left out.
             */
            override fun toString(): String = "FailInstallment[$id]"
        }

        /**
         * Signals to the actor that the transport is invalid
         */
        object InvalidTransport : SessionAction() {
            /**
             * A single shared instance with no fields, so `==` and `is` give the same answer.
             * Every InvalidTransport is the same object.
             */
            override fun toString(): String = "InvalidTransport"
        }

        /**
         * Signals the actor of the available descriptors
         */
        class SetHasDescriptors(val descriptorBlobs: List<ByteArray>) : SessionAction() {
            /**
             * The blobs are left out, and so is their count. A ByteArray printed directly would
             * give only its type and identity hash, not its bytes.
             */
            override fun toString(): String = "SetHasDescriptors"
        }

        /**
         * Signals to the actor to show the remove card message
         */
        class ShowRemoveCardMessage(val prompt: TransactionEvent.TransactionStatusChanged) : SessionAction() {
            override fun toString(): String = "ShowRemoveCardMessage"
        }

        /**
         * Signals to the actor that a command timed out
         */
        object CommandTimeout : SessionAction() {
            override fun toString(): String = "CommandTimeout"
        }

        /**
         * Signals to the actor that a command was not sent
         */
        object CommandNotSent : SessionAction() {
            override fun toString(): String = "CommandNotSent"
        }

        /**
         * Signals to the actor to restart the validation of [transaction]
         */
        class TransactionValidationRestart(val transaction: PaymentTransaction, val session: PaymentError?) : SessionAction() {
            /**
             * Only the transaction id is printed; the optional error is not.
             */
            override fun toString(): String = "TransactionValidationRestart[${transaction.id}]"
        }


        /**
         * Signals the actor to get the card status for the given [requestId]
         *
         * @param requestId of the card status request
         */
        class GetCardStatus(val requestId: UUID) : SessionAction() {
            /**
             * A plain class, not a data class, so equality is by identity. Two GetCardStatus built
             * with the same requestId are not equal and may hash differently.
             */
            override fun toString(): String = "GetCardStatus[$requestId]"
        }

        /**
         * Signals the actor that the transaction given by [transactionId] has been validated
         *
         * @param transactionId of the validated transaction
         * @param approval result of the validation
         */
        class SetTransactionValidated(val transactionId: UUID, val approval: TransactionRequest) :
            SessionAction() {
            override fun toString(): String = "SetTransactionValidated[$transactionId]"
        }

        /**
         * Signals the actor that the validation of the transaction given by [transactionId] failed
         *
         * @param transactionId of the transaction
         */
        class SetValidationFailed(val transactionId: UUID, val session: PaymentError) : SessionAction() {
            /**
             * The error is not printed; only the transaction id is.
             */
            override fun toString(): String = "SetValidationFailed[$transactionId]"
        }

        /**
         * Signals the actor that a cardholder signature is required
         *
         * @param transactionId of the transaction the signature is required to continue
         */
        class TransactionRequireSignature(val transactionId: UUID, val message: String, val signature: Label, val validation: TransactionRequest) : SessionAction() {
            /**
             * Message, signature label and validation are kept out of the text; only the
             * transaction id is printed.
             */
            override fun toString(): String = "TransactionRequireSignature[$transactionId]"
        }

        /**
         * Signals the actor that a signature has been successfully collected
         *
         * @param transactionId of the transaction to resume
         * @param collectedSignature provided by the cardholder
         */
        class TransactionSignatureCollected(val transactionId: UUID, val collectedSignature: CardRecordGroups) :
            SessionAction() {
            /**
             * The collected signature stays out of the printed text.
             */
            override fun toString(): String = "TransactionSignatureCollected[$transactionId]"
        }

        /**
         * Signals the actor that a signature has failed to be collected
         *
         * @param transactionId of the transaction to resume
         */
        class TransactionSignatureFailed(val transactionId: UUID, val session: PaymentError) :
            SessionAction() {
            override fun toString(): String = "TransactionSignatureFailed[$transactionId]"
        }

        /**
         * Signals the actor to request the card to be removed
         *
         * @param removalId request identifier
         */
        class RemoveCard(val removalId: UUID) : SessionAction() {
            override fun toString(): String = "RemoveCard[$removalId]"
        }

        /**
         * Signals the actor to show the approved message
         *
         * @param transactionId of the approved transaction
         * @param message prompted to the cardholder
         */
        class ShowApprovedMessage(val transactionId: UUID, val message: String) : SessionAction() {
            override fun toString(): String = "ShowApprovedMessage[$transactionId]"
        }

        /**
         * Signals the actor that the approved message has been shown
         *
         * @param transactionId of the transaction to resume
         */
        class SetApprovedMessageShown(val transactionId: UUID) : SessionAction() {
            override fun toString(): String = "SetApprovedMessageShown[$transactionId]"
        }

        /**
         * Signals the actor to show the thank-you message
         *
         * @param transactionId of the transaction
         * @param message prompted to the cardholder
         */
        class ShowThankYouMessage(val transactionId: UUID, val message: String) : SessionAction() {
            override fun toString(): String = "ShowThankYouMessage[$transactionId]"
        }

        /**
         * Signals the actor to show the payment canceled message
         *
         * @param transactionId of the transaction that was cancelled
         * @param message prompted to the cardholder
         */
        class ShowPaymentCanceledMessage(val transactionId: UUID, val message: String) : SessionAction() {
            override fun toString(): String = "ShowPaymentCanceledMessage[$transactionId]"
        }

        /**
         * Signals the actor to complete the transaction
         *
         * @param transactionId of the transaction to complete
         */
        class CompleteTransaction(val transactionId: UUID) : SessionAction() {
            override fun toString(): String = "CompleteTransaction[$transactionId]"
        }

        /**
         * Signals the actor to cancel the transaction
         *
         * @param transactionId of the transaction to cancel
         */
        class CancelTransaction(val transactionId: UUID, val payment: PaymentError) : SessionAction() {
            /**
             * The cancel reason is not printed, only the id.
             */
            override fun toString(): String = "CancelTransaction[$transactionId]"
        }

        /**
         * Signals the actor to stop processing the transaction
         */
        object StopTransaction : SessionAction() {
            override fun toString(): String = "StopTransaction"
        }

        /**
         * Signals the actor that an update is in progress.
         */
        class SetUpdating(val status: String) : SessionAction() {
            /**
             * The status string is not printed.
             */
            override fun toString(): String = "SetUpdating"
        }

        /**
         * Signals the actor to run the [command] of the update.
         */
        class UpdateRunCommand(val command: TlvMessage.TlvBuilder) : SessionAction() {
            /**
             * The command is not printed; the same holds for UpdateSetRebooting.
             */
            override fun toString(): String = "UpdateRunCommand"
        }

        /**
         * Signals the actor to set the update in progress with the [steps] and the [target].
         */
        class UpdateSetInProgress(
            val steps: List<TlvMessage>,
            val target: ReaderCommand?,
        ) : SessionAction() {
            /**
             * Neither the steps nor the target appear, even when the target is null.
             */
            override fun toString(): String = "UpdateSetInProgress"
        }

        /**
         * Signals the actor that the update failed with [error].
         */
        class UpdateSetFailed(val error: UpdateError) : SessionAction() {
            /**
             * The UpdateError is left out; only the action name is printed.
             */
            override fun toString(): String = "UpdateSetFailed"
        }

        /**
         * Signals the actor to move to the next update batch.
         */
        object UpdateSetBatch : SessionAction() {
            override fun toString(): String = "UpdateSetBatch"
        }

        /**
         * Signals the actor to restart an update from the beginning.
         */
        object UpdateRestart : SessionAction() {
            override fun toString(): String = "UpdateRestart"
        }

        /**
         * Signals the actor that the update is rebooting the reader, with [command].
         */
        class UpdateSetRebooting(val command: TlvMessage.TlvBuilder) : SessionAction() {
            override fun toString(): String = "UpdateSetRebooting"
        }

        /**
         * Signals the actor to reconnect during the update.
         */
        object UpdateReconnect : SessionAction() {
            override fun toString(): String = "UpdateReconnect"
        }

        /**
         * Signals the actor that the reboot timeout has expired.
         */
        object UpdateRebootTimeout : SessionAction() {
            override fun toString(): String = "UpdateRebootTimeout"
        }
    }

    /**
     * Extends AssertionError, which is an Error rather than an Exception, so a catch of Exception
     * lets it pass through. The message embeds the action's toString, so it shows only what that
     * override prints.
     */
    class UnsupportedActionError(state: ReaderState, action: SessionAction) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * Also an AssertionError, so a catch of Exception does not stop it either. The command appears
     * through its own toString.
     */
    class UnexpectedCommandError(state: ReaderState, command: Packet) :
        AssertionError("Command $command is not expected in state $state")
}

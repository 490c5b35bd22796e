package app.cardpayment.statemachine

import app.cardpayment.CardRecordGroups
import app.cardpayment.InstallmentOption
import app.cardpayment.Label
import app.cardpayment.PaymentContext
import app.cardpayment.PaymentTransaction
import app.cardpayment.TransactionEvent
import app.cardpayment.TransactionRequest
import app.cardreader.configurator.ConfigError
import app.reader.update.ReaderCommand
import apdu.Packet
import card.reader.AccessibilityMode
import card.reader.AccessibilityProvider
import card.reader.ContrastOption
import card.reader.ReaderState
import card.reader.TlvMessage
import com.torlatro.sdk.feature.cardreader.payment.j_2
import com.torlatro.sdk.feature.cardreader.payment.m0_2
import com.torlatro.sdk.feature.cardreader.payment.u0_2
import gratuity.AmountTiming
import update.UpdateError
import java.util.UUID
import payment.state.ReaderStateMachine

// Card payment state machine: the action types it works with, and the errors raised for an
// action or command that the current state does not accept.
class CardPaymentStateMachine(
    private val name: String,
    private val commandsFlow: () -> List<AccessibilityMode>,
    private val effectMapper: (AccessibilityMode) -> List<ContrastOption>
) : ReaderStateMachine, AccessibilityProvider {

    /**
     * Sealed, so every exhaustive `when` over Action must be updated when a subtype is added. The
     * subtypes are plain classes rather than data classes, so two actions with equal fields are
     * still unequal and compare by identity.
     */
    sealed class Action {

        /**
         * A plain object prints as its class name plus a hash code by default. This override and
         * the ones on the other objects keep the log text stable.
         */
        object Disconnect : Action() {
            override fun toString() = "Disconnect"
        }

        object CommandNotSent : Action() {
            override fun toString() = "CommandNotSent"
        }

        /**
         * The text leaves out both the configuration error and the message, so logs built from
         * actions never carry them.
         */
        class ConfigurationFailed(
            val configuration: ConfigError,
            val message: String
        ) : Action() {
            override fun toString() = "ConfigurationFailed"
        }

        class SetReady(val reason: String) : Action() {
            override fun toString() = "SetReady"
        }

        class RequestInAppGratuity(
            val request: PaymentTransaction,
            val options: AmountTiming,
            val index: Int,
            val enabled: Boolean
        ) : Action() {
            /**
             * Only the transaction id is printed. Options, index and the enabled flag stay out of
             * the text.
             */
            override fun toString() = "RequestInAppGratuity[${request.id}]"
        }

        class ShowGratuityErrorMessage(
            val transactionId: UUID,
            val errorMessage: String,
            val error: j_2
        ) : Action() {
            override fun toString() = "ShowGratuityErrorMessage[$transactionId]"
        }

        class CancelGratuity(
            val transactionId: UUID,
            val cause: m0_2
        ) : Action() {
            override fun toString() = "CancelGratuity[$transactionId]"
        }

        class FailGratuity(
            val transactionId: UUID,
            val cause: m0_2
        ) : Action() {
            override fun toString() = "FailGratuity[$transactionId]"
        }

        class SetGratuityValue(val amount: PaymentTransaction) : Action() {
            override fun toString() = "SetGratuityValue[${amount.id}]"
        }

        class SetFinalAmount(val amount: PaymentTransaction) : Action() {
            override fun toString() = "SetFinalAmount[${amount.id}]"
        }

        class SelectInstallment(
            val transactionId: UUID,
            val installment: InstallmentOption
        ) : Action() {
            override fun toString() = "SelectInstallment[$transactionId]"
        }

        class WaitForInstallment(
            val transactionId: UUID,
            val installments: List<InstallmentOption>,
            val message: String
        ) : Action() {
            override fun toString() = "WaitForInstallment[$transactionId]"
        }

        class FailInstallment(
            val transactionId: UUID,
            val cause: m0_2
        ) : Action() {
            override fun toString() = "FailInstallment[$transactionId]"
        }

        /**
         * The text carries no id, so log lines for this action cannot be matched to one
         * transaction by their text alone.
         */
        class InitTransaction(
            val parameters: TlvMessage.TlvBuilder,
            val message: String
        ) : Action() {
            override fun toString() = "InitTransaction"
        }

        class InitTransactionFailed(
            val cause: m0_2
        ) : Action() {
            override fun toString() = "InitTransactionFailed"
        }

        class SelectExtApp(
            val transactionId: UUID,
            val app: u0_2.a_2
        ) : Action() {
            override fun toString() = "SelectExtApp"
        }

        /**
         * Only the transaction id is printed. The context and the raw byte arrays in data are
         * never part of the text.
         */
        class RequestAuth(
            val transactionId: UUID,
            val authorization: PaymentContext,
            val data: List<ByteArray>
        ) : Action() {
            override fun toString() = "RequestAuth[$transactionId]"
        }

        class RequestValidation(
            val transactionId: UUID,
            val validation: PaymentContext,
            val data: List<ByteArray>
        ) : Action() {
            override fun toString() = "RequestValidation[$transactionId]"
        }

        class UpdateTransaction(val transaction: PaymentTransaction) : Action() {
            override fun toString() = "UpdateTransaction"
        }

        class TransactionAuthorizerBatch(
            val transactionId: UUID,
            val batch: List<TlvMessage>,
            val authorization: PaymentContext
        ) : Action() {
            override fun toString() =
                "TransactionAuthorizerBatch[$transactionId]"
        }

        /**
         * transactionId is private, so code outside this class sees it only through toString.
         */
        class TransactionAuthorizerBatchDone(private val transactionId: UUID) : Action() {
            override fun toString() =
                "TransactionAuthorizerBatchDone[$transactionId]"
        }

        /**
         * transactionId is private here too, and the printed name differs from the class name.
         * Search logs by the printed text, not the class name.
         */
        class TransactionAuthorizerRunAction(
            private val transactionId: UUID,
            val command: TlvMessage.TlvBuilder
        ) : Action() {
            override fun toString() =
                "TransactionAuthorizerRunCommand[$transactionId]"
        }

        class TransactionAuthorizerFailed(
            val transactionId: UUID,
            val cause: m0_2
        ) : Action() {
            override fun toString() =
                "TransactionAuthorizerFailed[$transactionId]"
        }

        class SetTransactionValidated(
            val transactionId: UUID,
            val validation: TransactionRequest
        ) : Action() {
            override fun toString() =
                "SetTransactionValidated[$transactionId]"
        }

        class SetValidationFailed(
            val transactionId: UUID,
            val cause: m0_2
        ) : Action() {
            override fun toString() =
                "SetValidationFailed[$transactionId]"
        }

        class TransactionValidationRestart(
            val transaction: PaymentTransaction,
            val cause: m0_2
        ) : Action() {
            override fun toString() = "TransactionValidationRestart[${transaction.id}]"
        }

        /**
         * transactionId is private, so it is readable only through toString. The message,
         * signature and validation stay out of the text.
         */
        class TransactionRequireSignature(
            private val transactionId: UUID,
            val message: String,
            val signature: Label,
            val validation: TransactionRequest
        ) : Action() {
            override fun toString() =
                "TransactionRequireSignature[$transactionId]"
        }

        class TransactionSignatureCollected(
            val transactionId: UUID,
            val signature: CardRecordGroups
        ) : Action() {
            override fun toString() =
                "TransactionSignatureCollected[$transactionId]"
        }

        class TransactionSignatureFailed(
            val transactionId: UUID,
            val cause: m0_2
        ) : Action() {
            override fun toString() =
                "TransactionSignatureFailed[$transactionId]"
        }

        class GetCardStatus(val transactionId: UUID) : Action() {
            override fun toString() = "GetCardStatus[$transactionId]"
        }

        /**
         * The text has no id, so it is identical for every transaction.
         */
        class ShowRemoveCardMessage(
            val display: TransactionEvent.TransactionStatusChanged
        ) : Action() {
            override fun toString() = "ShowRemoveCardMessage"
        }

        /**
         * Keyed by cardId rather than a transaction id, so the bracketed value in this text is a
         * card id.
         */
        class RemoveCard(
            val cardId: UUID
        ) : Action() {
            override fun toString() = "RemoveCard[$cardId]"
        }

        class ShowApprovedMessage(
            val transactionId: UUID,
            val message: String
        ) : Action() {
            override fun toString() = "ShowApprovedMessage[$transactionId]"
        }

        class SetApprovedMessageShown(val transactionId: UUID) : Action() {
            override fun toString() =
                "SetApprovedMessageShown[$transactionId]"
        }

        class ShowThankYouMessage(
            val transactionId: UUID,
            val message: String
        ) : Action() {
            override fun toString() =
                "ShowThankYouMessage[$transactionId]"
        }

        class ShowPaymentCanceledMessage(
            val transactionId: UUID,
            val message: String
        ) : Action() {
            override fun toString() =
                "ShowPaymentCanceledMessage[$transactionId]"
        }

        class CompleteTransaction(val transactionId: UUID) : Action() {
            override fun toString() = "CompleteTransaction[$transactionId]"
        }

        class CancelTransaction(
            val transactionId: UUID,
            val cause: m0_2
        ) : Action() {
            override fun toString() = "CancelTransaction[$transactionId]"
        }

        /**
         * The chosen mode is not printed. Only the transaction id shows which payment started the
         * selection.
         */
        class StartSelectingAccessibilityMode(
            val transactionId: UUID,
            val mode: AccessibilityMode
        ) : Action() {
            override fun toString() =
                "StartSelectingAccessibilityMode[$transactionId]"
        }

        class ConfigureAccessibilityMode(
            val transactionId: UUID,
            val mode: AccessibilityMode,
            val configuration: ContrastOption
        ) : Action() {
            override fun toString() =
                "ConfigureAccessibilityMode[$transactionId]"
        }

        class CancelAccessibilityModeConfiguration(val transactionId: UUID) : Action() {
            override fun toString() =
                "CancelAccessibilityModeConfiguration[$transactionId]"
        }

        object StopTransaction : Action() {
            override fun toString() = "StopTransaction"
        }

        /**
         * The message is not printed, so every update start logs the same text.
         */
        class SetUpdating(val message: String) : Action() {
            override fun toString() = "SetUpdating"
        }

        class UpdateRunCommand(val command: TlvMessage.TlvBuilder) : Action() {
            override fun toString() = "UpdateRunCommand"
        }

        /**
         * The batch and progress are not printed, so the text cannot show how far an update has
         * got.
         */
        class UpdateSetInProgress(
            val batch: List<TlvMessage>,
            val progress: ReaderCommand
        ) : Action() {
            override fun toString() = "UpdateSetInProgress"
        }

        class UpdateSetFailed(val cause: UpdateError) : Action() {
            override fun toString() = "UpdateSetFailed"
        }

        object UpdateSetBatch : Action() {
            override fun toString() = "UpdateSetBatch"
        }

        object UpdateRestart : Action() {
            override fun toString() = "UpdateRestart"
        }

        class UpdateSetRebooting(val command: TlvMessage.TlvBuilder) : Action() {
            override fun toString() = "UpdateSetRebooting"
        }

        object UpdateReconnect : Action() {
            override fun toString() = "UpdateReconnect"
        }

        object UpdateRebootTimeout : Action() {
            override fun toString() = "UpdateRebootTimeout"
        }
    }

    /**
     * AssertionError is an Error, not an Exception, so `catch (e: Exception)` blocks do not catch
     * it. The message is built from the action's toString, so it names the action and at most its
     * id.
     */
    class UnsupportedActionError(state: ReaderState, action: Action) :
        AssertionError(
            "Action $action is not supported in state $state"
        )

    /**
     * Also an AssertionError, with the same catch rule. How much of the command appears in the
     * message depends on Packet's own toString.
     */
    class UnexpectedCommandError(state: ReaderState, command: Packet) :
        AssertionError(
            "Command $command is not expected in state $state"
        )
}

package payment.state

import amount.AmountTiming
import app.cardpayment.CardRecordGroups
import app.cardpayment.InstallmentOption
import app.cardpayment.Label
import app.cardpayment.PaymentContext
import app.cardpayment.PaymentTransaction
import app.cardpayment.TransactionRequest
import app.cardreader.configurator.ConfigError
import app.cardreader.configurator.TerminalConfig
import app.device.status.ConfigEntry
import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import bluetooth.BluetoothSocket
import card.reader.DisplayState
import card.reader.Message
import card.reader.ReaderState
import card.reader.TlvMessage
import com.torlatro.sdk.feature.cardreader.payment.j_2
import com.torlatro.sdk.feature.cardreader.payment.m0_2
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.update.DescriptorUpdateResult
import emv.HoldInfo
import java.util.UUID

/**
 * Action is a sealed hierarchy, so a when over it can be exhaustive. Adding a subclass then
 * requires a branch wherever such a when exists.
 */
internal class PaymentStateMachine(
    private val lifecycle: BluetoothSocket,
    private val readerId: String,
    private val readerColor: ReaderColor,
) : ReaderStateMachine, DisplayState {

    /**
     * This is an AssertionError, so it is a java.lang.Error. A catch block written for Exception
     * lets it through. The text comes from each action's toString, which gives the name and, for
     * per-transaction actions, the id in brackets, and never the payload.
     */
    class UnsupportedActionError(state: ReaderState, action: Action) :
        AssertionError("Action ${action} is not supported in state $state")

    // Actions dispatched to the payment state machine
    sealed class Action {

        /**
         * CheckSleep and SetNotConfiguredState are singletons, so one instance is shared and
         * compares equal only to itself. The override replaces the default object toString, which
         * would add a hash.
         */
        object CheckSleep : Action() {
            override fun toString(): String = "CheckSleep"
        }

        /**
         * The string leaves out name and configuration. To see them, read the fields directly.
         */
        class StartConfiguration(
            val name: String,
            val configuration: TerminalConfig
        ) : Action() {
            override fun toString(): String = "StartConfiguration"
        }

        /**
         * None of the actions are data classes, so equality is by reference: two actions built
         * from the same batches are not equal. ByteArray elements would compare by identity in any
         * case.
         */
        class ConfigurationBatchResult(
            val batches: List<ByteArray>,
            val batchId: String
        ) : Action() {
            override fun toString(): String = "ConfigurationBatchResult"
        }

        class FinishConfigurationCommand(
            val configurations: Map<String, Message>,
            val fetcher: SoftwareUpdateState,
            val options: PinBypassSupport
        ) : Action() {
            override fun toString(): String = "FinishConfigurationCommand"
        }

        class ConfigurationDone(
            val configuration: ConfigEntry
        ) : Action() {
            override fun toString(): String = "ConfigurationDone"
        }

        object SetNotConfiguredState : Action() {
            override fun toString(): String = "SetNotConfiguredState"
        }

        class UpdateDescriptorsBatch(
            val batchId: String,
            val descriptors: List<TlvMessage>,
        ) : Action() {
            override fun toString(): String = "UpdateDescriptorsBatch"
        }

        class UpdateDescriptorsDone(
            val descriptor: DescriptorUpdateResult
        ) : Action() {
            override fun toString(): String = "UpdateDescriptorsDone"
        }

        class UpdateDescriptorsFailed(
            val error: ConfigError,
            val message: String
        ) : Action() {
            override fun toString(): String = "UpdateDescriptorsFailed"
        }

        /**
         * SetSerialNumber and SetReaderName keep the default toString, which gives the class name
         * plus an identity hash. Every other action prints a fixed name, so these two stand out in
         * UnsupportedActionError messages and in any other use of the string form.
         */
        class SetSerialNumber(val code: String) : Action()
        class SetReaderName(val reason: String) : Action()
        /**
         * The id is read from the transaction each time toString runs, not captured when the
         * action is built. If the id changes, later strings show the new id.
         */
        class StartTransaction(val transaction: PaymentTransaction) : Action() {
            override fun toString(): String = "StartTransaction[" + transaction.id + "]"
        }

        /**
         * Per-transaction actions put the id in brackets, for example
         * "TransactionApproved[<uuid>]". This lets strings from different transactions be told
         * apart.
         */
        class TransactionApproved(val transactionId: UUID, val approval: TransactionRequest) : Action() {
            override fun toString(): String = "TransactionApproved[$transactionId]"
        }

        class DescriptorFetcherBatch(val descriptors: List<TlvMessage>) : Action() {
            override fun toString(): String = "DescriptorFetcherBatch"
        }

        class SetHasDescriptors(val data: List<ByteArray>) : Action() {
            override fun toString(): String = "SetHasDescriptors"
        }

        class DescriptorFetcherFailed(val failure: m0_2) : Action() {
            override fun toString(): String = "DescriptorFetcherFailed"
        }

        class RequestGratuity(
            val transaction: PaymentTransaction,
            val gratuityOffer: AmountTiming,
            val percent: Int,
            val tipEnabled: Boolean,
            val option: TlvMessage.TlvBuilder
        ) : Action() {
            override fun toString(): String = "RequestGratuity[" + transaction.id + "]"
        }

        class ShowGratuityErrorMessage(
            val transactionId: UUID,
            val message: String,
            val error: j_2
        ) : Action() {
            override fun toString(): String = "ShowGratuityErrorMessage[$transactionId]"
        }

        class CancelGratuity(val transactionId: UUID, val descriptor: m0_2) : Action() {
            override fun toString(): String = "CancelGratuity[$transactionId]"
        }

        class FailGratuity(val transactionId: UUID, val failure: m0_2) : Action() {
            override fun toString(): String = "FailGratuity[$transactionId]"
        }

        class SetGratuityValue(val transaction: PaymentTransaction) : Action() {
            override fun toString(): String = "SetGratuityValue[" + transaction.id + "]"
        }

        class SetFinalAmount(val transaction: PaymentTransaction) : Action() {
            override fun toString(): String = "SetFinalAmount[" + transaction.id + "]"
        }

        class SelectInstallment(val transactionId: UUID, val installment: InstallmentOption) : Action() {
            override fun toString(): String = "SelectInstallment[$transactionId]"
        }

        class WaitForInstallment(
            val transactionId: UUID,
            val installments: List<InstallmentOption>,
            val selectedId: String
        ) : Action() {
            override fun toString(): String = "WaitForInstallment[$transactionId]"
        }

        class FailInstallment(val transactionId: UUID, val failure: m0_2) : Action() {
            override fun toString(): String = "FailInstallment[$transactionId]"
        }

        class InitTransaction(val option: TlvMessage.TlvBuilder, val label: String) : Action() {
            override fun toString(): String = "InitTransaction"
        }

        class InitTransactionFailed(val error: m0_2) : Action() {
            override fun toString(): String = "InitTransactionFailed"
        }

        class RequestAuth(
            val transactionId: UUID,
            val authorizer: PaymentContext,
            val data: List<ByteArray>
        ) : Action() {
            override fun toString(): String = "RequestAuth[$transactionId]"
        }

        class RequestValidation(
            val transactionId: UUID,
            val authorizer: PaymentContext,
            val data: List<ByteArray>
        ) : Action() {
            override fun toString(): String = "RequestValidation[$transactionId]"
        }

        class UpdateTransaction(val transaction: PaymentTransaction) : Action() {
            override fun toString(): String = "UpdateTransaction"
        }

        class TransactionAuthorizerBatch(
            val transactionId: UUID,
            val descriptors: List<TlvMessage>,
            val authorizer: PaymentContext,
            val approval: TransactionRequest,
            val decline: HoldInfo
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerBatch[$transactionId]"
        }

        /**
         * transactionId is private, so code outside this class cannot read it from the action. It
         * appears only in the toString text. Handlers must take the id from the current state
         * instead.
         */
        class TransactionAuthorizerBatchDone(private val transactionId: UUID) : Action() {
            override fun toString(): String = "TransactionAuthorizerBatchDone[$transactionId]"
        }

        /**
         * As with TransactionAuthorizerBatchDone, the id is private. Only option is readable, and
         * the id shows up only in the string form.
         */
        class TransactionAuthorizerRunCommand(
            private val transactionId: UUID,
            val option: TlvMessage.TlvBuilder
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerRunCommand[$transactionId]"
        }

        class TransactionAuthorizerFailed(
            val transactionId: UUID,
            val failure: m0_2,
            val retryable: Boolean
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFailed[$transactionId]"
        }

        class TransactionAuthorizerFastContactLessRequest(val transactionId: UUID) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactLessRequest[$transactionId]"
        }

        /**
         * The id is private and shows only in toString. A handler can read approval but cannot
         * check the id against the active transaction.
         */
        class TransactionAuthorizerFastContactlessApproveOnHold(
            private val transactionId: UUID,
            val approval: TransactionRequest
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessApproveOnHold[$transactionId]"
        }

        /**
         * The id is private and shows only in toString. A handler can read decline but cannot
         * check the id against the active transaction.
         */
        class TransactionAuthorizerFastContactlessDeclinedOnHold(
            private val transactionId: UUID,
            val decline: HoldInfo
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessDeclinedOnHold[$transactionId]"
        }

        class TransactionAuthorizerFastContactlessRestart(
            val transaction: PaymentTransaction,
            val failure: m0_2
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessRestart[" + transaction.id + "]"
        }

        class TransactionAuthorizerFastContactlessAbort(
            val transactionId: UUID,
            val failure: m0_2
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessAbort[$transactionId]"
        }

        class TransactionAuthorizerFcCompletedDetachedFromReader(
            val transactionId: UUID,
            val approval: TransactionRequest
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFcCompletedDetachedFromReader[$transactionId]"
        }

        class TransactionAuthorizerFastContactlessFailed(
            val transactionId: UUID,
            val failure: m0_2
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessFailed[$transactionId]"
        }

        class SetTransactionValidated(val transactionId: UUID, val approval: TransactionRequest) : Action() {
            override fun toString(): String = "SetTransactionValidated[$transactionId]"
        }

        class SetValidationFailed(val transactionId: UUID, val failure: m0_2) : Action() {
            override fun toString(): String = "SetValidationFailed[$transactionId]"
        }

        class TransactionValidationRestart(
            val transaction: PaymentTransaction,
            val failure: m0_2
        ) : Action() {
            override fun toString(): String = "TransactionValidationRestart[" + transaction.id + "]"
        }

        /**
         * The id is private and shows only in toString. message, signatureRequest and approval are
         * the readable fields.
         */
        class TransactionRequireSignature(
            private val transactionId: UUID,
            val message: String,
            val signatureRequest: Label,
            val approval: TransactionRequest
        ) : Action() {
            override fun toString(): String = "TransactionRequireSignature[$transactionId]"
        }

        class TransactionSignatureCollected(val transactionId: UUID, val signature: CardRecordGroups) : Action() {
            override fun toString(): String = "TransactionSignatureCollected[$transactionId]"
        }
    }
}

package payment.state

import bluetooth.BluetoothSocket2
import app.cardpayment.InstallmentOption
import app.cardpayment.PaymentContext
import cardpayment.PaymentTransaction
import app.cardpayment.TransactionRequest
import card.reader.ReaderState
import card.reader.TlvMessage
import com.torlatro.sdk.feature.cardreader.payment.j_2
import com.torlatro.sdk.feature.cardreader.payment.m0_2
import app.cardreader.configurator.ConfigError
import app.cardreader.configurator.TerminalConfig
import com.torlatro.sdk.feature.cardreader.readers.core.update.DescriptorUpdateResult
import app.device.status.ConfigEntry
import emv.HoldInfo
import gratuity.AmountTiming
import app.thread.Dispatcher
import java.util.UUID

/**
 * State machine driving a card reader payment session.
 */
internal class PaymentStateMachine(
    private val device: BluetoothSocket2,
    private val transactionId: String,
    private val config: Dispatcher,
) : StateMachine {

    /**
     * Extends AssertionError, so it is an Error rather than an Exception; a catch of Exception
     * alone will not intercept it. The message is built from the toString of both the state and
     * the action.
     */
    internal class UnsupportedActionError(state: ReaderState, action: SessionAction) : AssertionError("Action $action is not supported in state $state")

    /**
     * Actions handled by [PaymentStateMachine]; an action not supported in the current
     * [ReaderState] is reported with [UnsupportedActionError].
     */
    sealed class SessionAction {
        /** Start configuration */
        class ConfigurationStart(val configName: String, val config: TerminalConfig) : SessionAction() {
            /**
             * Returns only the action name; configName and config never appear in the text, so
             * logs and UnsupportedActionError messages carry no configuration contents.
             */
            override fun toString() = "ConfigurationStart"
        }

        /** Configuration done */
        class ConfigurationDone(val configResult: ConfigEntry) : SessionAction() {
            override fun toString() = "ConfigurationDone"
        }

        /** Set terminal state to not configured */
        object SetNotConfiguredState : SessionAction() {
            override fun toString() = "SetNotConfiguredState"
        }

        /** Start updating descriptors batch */
        class UpdateDescriptorsBatch(val batchId: String, val descriptors: List<TlvMessage>) : SessionAction() {
            override fun toString() = "UpdateDescriptorsBatch"
        }

        /** Completed descriptors update */
        class UpdateDescriptorsDone(val result: DescriptorUpdateResult) : SessionAction() {
            override fun toString() = "UpdateDescriptorsDone"
        }

        /** Descriptor update failed */
        class UpdateDescriptorsFailed(val error: ConfigError, val reason: String) : SessionAction() {
            /**
             * Only error is rendered; reason is left out, so two failures with the same error but
             * different reasons print identically.
             */
            override fun toString() = "UpdateDescriptorsFailed [$error]"
        }

        /** Set ready state */
        class SetReady(val readyId: String) : SessionAction() {
            /**
             * readyId is not rendered; every SetReady prints the same.
             */
            override fun toString() = "SetReady"
        }

        /**
         * amountId is not rendered; every SetWaitingForAmount prints the same.
         */
        class SetWaitingForAmount(val amountId: String) : SessionAction() {
            override fun toString() = "SetWaitingForAmount"
        }

        class StartTransaction(val transaction: PaymentTransaction) : SessionAction() {
            /**
             * Includes transaction.id and no other transaction field, e.g.
             * "StartTransaction[<id>]".
             */
            override fun toString() = "StartTransaction[${transaction.id}]"
        }

        class TransactionApproved(val transactionId: UUID, val approval: TransactionRequest) : SessionAction() {
            override fun toString() = "TransactionApproved[$transactionId]"
        }

        class CancelTransaction(val transactionId: UUID, val payment: m0_2) : SessionAction() {
            override fun toString() = "CancelTransaction[$transactionId]"
        }

        class ShowApprovedMessage(val transactionId: UUID, val message: String) : SessionAction() {
            override fun toString() = "ShowApprovedMessage[$transactionId]"
        }
        class ShowPaymentCanceledMessage(val transactionId: UUID, val message: String) : SessionAction() {
            override fun toString() = "ShowPaymentCanceledMessage[$transactionId]"
        }

        class DescriptorFetcherBatch(val descriptors: List<TlvMessage>) : SessionAction() {
            override fun toString() = "DescriptorFetcherBatch"
        }

        /**
         * The byte arrays are not rendered; blob contents never reach the string.
         */
        class SetHasDescriptors(val descriptorBlobs: List<ByteArray>) : SessionAction() {
            override fun toString() = "SetHasDescriptors"
        }

        class DescriptorFetcherFailed(val failure: m0_2) : SessionAction() {
            override fun toString() = "DescriptorFetcherFailed"
        }

        /** Ask gratuity percent, custom */
        class RequestGratuity(
            val transaction: PaymentTransaction,
            val gratuityRequest: AmountTiming,
            val percent: Int,
            val allowCustom: Boolean,
            val options: TlvMessage.TlvBuilder,
        ) : SessionAction() {
            override fun toString() = "RequestGratuity[${transaction.id}]"
        }

        class ShowGratuityErrorMessage(
            val transactionId: UUID,
            val message: String,
            val gratuity: j_2,
        ) : SessionAction() {
            override fun toString() = "ShowGratuityErrorMessage[$transactionId]"
        }

        class CancelGratuity(val transactionId: UUID, val payment: m0_2) : SessionAction() {
            override fun toString() = "CancelGratuity[$transactionId]"
        }

        class FailGratuity(val transactionId: UUID, val payment: m0_2) : SessionAction() {
            override fun toString() = "FailGratuity[$transactionId]"
        }

        class SetGratuityValue(val transaction: PaymentTransaction) : SessionAction() {
            override fun toString() = "SetGratuityValue[${transaction.id}]"
        }


        class SetFinalAmount(val transaction: PaymentTransaction) : SessionAction() {
            override fun toString() = "SetFinalAmount[${transaction.id}]"
        }

        /** Select installment from installment list */
        class SelectInstallment(val transactionId: UUID, val installment: InstallmentOption) : SessionAction() {
            override fun toString() = "SelectInstallment[$transactionId]"
        }

        /**
         * Neither the installment list nor selectionToken is rendered.
         */
        class WaitForInstallment(val transactionId: UUID, val installments: List<InstallmentOption>, val selectionToken: String) : SessionAction() {
            override fun toString() = "WaitForInstallment[$transactionId]"
        }

        /** Installment selection failed */
        class FailInstallment(val id: UUID, val installment: m0_2) : SessionAction() {
            /**
             * The payload field here is id rather than transactionId; it is still the value shown
             * in brackets.
             */
            override fun toString() = "FailInstallment[$id]"
        }

        /**
         * Neither sessionId nor request appears, so this string does not tell sessions apart.
         */
        class InitTransaction(val request: TlvMessage.TlvBuilder, val sessionId: String) : SessionAction() {
            override fun toString() = "InitTransaction"
        }

        class InitTransactionFailed(val failure: m0_2) : SessionAction() {
            override fun toString() = "InitTransactionFailed"
        }

        class RequestAuth(
            val requestId: UUID,
            val authorization: PaymentContext,
            val chunks: List<ByteArray>,
        ) : SessionAction() {
            /**
             * Only requestId is shown; authorization and chunks stay out of the string.
             */
            override fun toString() = "RequestAuth[$requestId]"
        }

        class RequestValidation(
            val transactionId: UUID,
            val authorization: PaymentContext,
            val data: List<ByteArray>,
        ) : SessionAction() {
            /**
             * Only transactionId is shown; authorization and data stay out of the string.
             */
            override fun toString() = "RequestValidation[$transactionId]"
        }

        class UpdateTransaction(val transaction: PaymentTransaction) : SessionAction() {
            override fun toString() = "UpdateTransaction"
        }

        /** Start transaction authorizer batch command */
        class TransactionAuthorizerBatch(
            val transactionId: UUID,
            val descriptors: List<TlvMessage>,
            val authorization: PaymentContext,
            val approval: TransactionRequest?,
            val onHold: HoldInfo?,
        ) : SessionAction() {
            /**
             * Only transactionId is shown; descriptors, authorization and the nullable approval
             * and onHold are left out, so a null approval reads the same as a present one.
             */
            override fun toString() = "TransactionAuthorizerBatch[$transactionId]"
        }

        /** Transaction authorizer batch done  */
        class TransactionAuthorizerBatchDone(val transactionId: UUID) : SessionAction() {
            override fun toString() = "TransactionAuthorizerBatchDone[$transactionId]"
        }

        /** Transaction authorizer run command */
        class TransactionAuthorizerRunCommand(val transactionId: UUID, val command: TlvMessage.TlvBuilder) : SessionAction() {
            override fun toString() = "TransactionAuthorizerRunCommand[$transactionId]"
        }

        /** Transaction authorizer failed */
        class TransactionAuthorizerFailed(val transactionId: UUID, val failure: m0_2, val retryable: Boolean) : SessionAction() {
            /**
             * retryable is not rendered, so a retryable and a final failure for the same
             * transaction print the same.
             */
            override fun toString() = "TransactionAuthorizerFailed[$transactionId]"
        }

        class TransactionAuthorizerFastContactLessRequest(val transactionId: UUID) : SessionAction() {
            override fun toString() = "TransactionAuthorizerFastContactLessRequest[$transactionId]"
        }

        class TransactionAuthorizerFastContactlessApproveOnHold(val transactionId: UUID, val approval: TransactionRequest) : SessionAction() {
            override fun toString() = "TransactionAuthorizerFastContactlessApproveOnHold[$transactionId]"
        }

        class TransactionAuthorizerFastContactlessDeclinedOnHold(val transactionId: UUID, val hold: HoldInfo) : SessionAction() {
            override fun toString() = "TransactionAuthorizerFastContactlessDeclinedOnHold[$transactionId]"
        }

        class TransactionAuthorizerFastContactlessRestart(val transaction: PaymentTransaction, val payment: m0_2) : SessionAction() {
            override fun toString() = "TransactionAuthorizerFastContactlessRestart[${transaction.id}]"
        }

        class TransactionAuthorizerFastContactlessAbort(val transactionId: UUID, val payment: m0_2) : SessionAction() {
            override fun toString() = "TransactionAuthorizerFastContactlessAbort[$transactionId]"
        }

        /**
         * approval may be null; the string shows only transactionId either way.
         */
        class TransactionAuthorizerFcCompletedDetachedFromReader(val transactionId: UUID, val approval: TransactionRequest?) :
            SessionAction() {
            override fun toString() = "TransactionAuthorizerFcCompletedDetachedFromReader[$transactionId]"
        }

        class TransactionAuthorizerFastContactlessFailed(val transactionId: UUID, val failure: m0_2) : SessionAction() {
            override fun toString() = "TransactionAuthorizerFastContactlessFailed[$transactionId]"
        }

        /**
         * approval may be null; the string shows only transactionId either way.
         */
        class SetTransactionValidated(val transactionId: UUID, val approval: TransactionRequest?) : SessionAction() {
            override fun toString() = "SetTransactionValidated[$transactionId]"
        }

        /** Command timeout */
        object CommandTimeout : SessionAction() {
            override fun toString() = "CommandTimeout"
        }
    }
}

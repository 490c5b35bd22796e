/*
 * Defines the contract of a card-reader payment state machine. The states it can report form a
 * tree of PaymentEventState interfaces, and the actions it accepts form the sealed PaymentAction
 * class. State interfaces combine small capability interfaces: HasTransaction exposes the payment
 * transaction, HasReader exposes the reader descriptor, and Marker is an empty tag. Consumers
 * therefore test a state against these capabilities, or against a concrete subtype, to pull out
 * its data. The Factory companion builds the implementation from a TransactionsManagerApi.
 */
package app.payment3

import app.cardpayment.CardRecordGroups
import app.cardpayment.EntryMode
import app.cardpayment.GratuityMode
import app.cardpayment.InstallmentOption
import app.cardpayment.Label
import app.cardpayment.PaymentTransaction
import app.cardpayment.ReaderDescriptor
import card.reader.ReaderStateListener
import gratuity.AmountTiming
import card.reader.AccessibilityMode
import card.reader.ContrastOption
import com.torlatro.sdk.feature.cardreader.payment.GratuityLimit
import com.torlatro.sdk.feature.cardreader.payment.PaymentError
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerApi
import com.torlatro.sdk.feature.cardreader.payment.PaymentFailure
import cardpayment.SignatureInfo
import state.machine.StateMachine

/**
 * The generic arguments bind the inherited StateMachine to the nested state and action types
 * declared below.
 */
interface CardReaderPayment : StateMachine<CardReaderPayment.PaymentEventState, CardReaderPayment.PaymentAction> {

    /**
     * The root type has no members, so all data is reached by checking a state for a subtype or a
     * capability interface.
     */
    interface PaymentEventState {

        interface EmptyEvent : PaymentEventState
        interface PowerOnReaderEvent : PaymentEventState, Marker, HasTransaction, HasReader {
            val cancelled: Boolean
        }

        interface NoPaymentConfigEvent : PaymentEventState

        interface ReaderInfoEvent : PaymentEventState, Marker, HasTransaction, HasReader {
            val info: ReaderStateListener
            val label: Label
        }

        /**
         * Unlike most reader-stage states, this one carries the transaction but not HasReader.
         */
        interface PinEntranceEvent : PaymentEventState, Marker, HasTransaction

        interface ConfiguringEvent : PaymentEventState, HasTransaction, HasReader {
            val gratuityRequired: Boolean
        }

        interface UpdatingEvent : PaymentEventState, Marker, HasTransaction, HasReader
        interface MarkedEvent : PaymentEventState, Marker

        interface RebootEvent : PaymentEventState, Marker, HasTransaction, HasReader
        interface RetryEvent : PaymentEventState, Marker, HasTransaction
        interface ReaderSwitchedOffEvent : PaymentEventState, Marker, HasTransaction, HasReader
        interface ReaderUpdatingEvent : PaymentEventState, Marker, HasTransaction, HasReader {
            /**
             * A plain Int with no range enforced here.
             */
            val updateProgress: Int
        }
        interface ReaderRebootingEvent : PaymentEventState, Marker, HasTransaction, HasReader
        interface PresentCardEvent : PaymentEventState, Marker, HasTransaction, HasReader {
            /**
             * Declared as a function rather than a property, so an implementation may compute the
             * answer on each call.
             */
            fun hasCards(): Boolean
        }
        interface AuthorizingEvent : PaymentEventState, Marker, HasTransaction, HasReader

        interface ConnectingEvent : PaymentEventState, HasReader, HasTransaction, Marker

        interface CardPromptEvent : PaymentEventState, HasTransaction, HasReader {
            val mode: AccessibilityMode
            val contrastOptions: List<ContrastOption>
        }

        interface CardReadEvent : PaymentEventState, HasTransaction, HasReader
        interface GratuityAmountEvent : PaymentEventState, HasTransaction, HasReader, Marker {
            val index: Int
        }

        interface InstallmentEvent : PaymentEventState, HasTransaction, Marker {
            /**
             * This state declares reader itself instead of extending HasReader, so a check for
             * HasReader does not match it.
             */
            val reader: ReaderDescriptor
        }

        interface SelectingGratuityEvent : PaymentEventState, HasTransaction, HasReader, Marker {
            val accessibilityModes: List<AccessibilityMode>
            val timing: AmountTiming
            val count: Int
            /**
             * Together with timing and count, this describes how gratuity is offered at this step.
             */
            val required: Boolean
        }

        interface AppListEvent : PaymentEventState, HasTransaction, HasReader {
            val entryMode: EntryMode
        }

        /**
         * It has the same member as AppListEvent but is a distinct type, so code must tell the two
         * apart by type rather than by shape.
         */
        interface PlainStateEvent : PaymentEventState, HasTransaction, HasReader {
            val entryMode: EntryMode
        }

        interface ReaderReservedEvent : PaymentEventState, HasTransaction, HasReader
        interface SelectAccessibilityModeEvent : PaymentEventState, HasTransaction, HasReader {
            val accessibilityModes: List<AccessibilityMode>
        }

        interface AppListItemsEvent : PaymentEventState, HasTransaction, HasReader, Marker {
            val appNames: List<String>
        }

        interface NoAppsEvent : PaymentEventState, HasTransaction, HasReader, Marker {
            /**
             * The PIN length and bypass flag are exposed as values only; this interface enforces
             * no rule about them.
             */
            val pinLength: Int
            val isPinBypassed: Boolean
        }

        interface InstallmentPlansEvent : PaymentEventState, HasTransaction, Marker {
            val installmentPlans: List<InstallmentOption>
        }

        interface GratuityLimitEvent : PaymentEventState, HasTransaction, HasReader, Marker {
            val gratuityLimit: GratuityLimit
        }

        interface PinEnteredEvent : PaymentEventState, HasTransaction, HasReader {
            val message: String
            val resultPayload: Transaction.ResultPayload
        }


        interface ApprovedEvent : PaymentEventState, HasTransaction, HasReader
        /**
         * It carries no transaction or reader, so a handler cannot reach payment data from this
         * state.
         */
        interface DeclinedEvent : PaymentEventState
        /**
         * The error carries both a text message and a PaymentError, but no transaction or reader.
         */
        interface ErrorEvent : PaymentEventState {
            val message: String
            val error: PaymentError
        }

        // The events the payment states (the *State classes beside this file) carry, with what each holds.
        interface InitialEvent : PaymentEventState
        interface ConnectingToTransactionEvent : PaymentEventState
        interface SchedulingEvent : PaymentEventState
        interface BluetoothDisabledEvent : PaymentEventState
        interface CancelEvent : PaymentEventState
        interface FailedEvent : PaymentEventState {
            /**
             * The message may be null, while the failure object is always present.
             */
            val message: String?
            val failedTransaction: PaymentFailure
        }
        interface CompletedEvent : PaymentEventState, HasTransaction, HasReader {
            /**
             * The receipt id is nullable, so a completed payment may have no receipt.
             */
            val receiptId: String?
            val resultPayload: Transaction.ResultPayload
        }
        interface ConnectReaderEvent : PaymentEventState, HasTransaction
        interface CancelingGratuityEvent : PaymentEventState, HasTransaction
        interface GratuityEvent : PaymentEventState, HasTransaction, HasReader
        interface GratuityNotSupportedEvent : PaymentEventState, HasTransaction, HasReader
        interface RequireSignatureEvent : PaymentEventState, HasTransaction, HasReader {
            /**
             * The card info is nullable, while the cardholder label is always present.
             */
            val card: SignatureInfo?
            val cardholder: Label
        }
        interface StartingEvent : PaymentEventState, HasTransaction, HasReader
        interface UpdateFailedEvent : PaymentEventState, HasTransaction, HasReader
        interface UploadSignatureEvent : PaymentEventState, HasTransaction, HasReader {
            val amount: SignatureInfo?
            val options: Label
        }
        interface UploadingSignatureEvent : PaymentEventState, HasTransaction, HasReader
        interface WaitingCardRemovalEvent : PaymentEventState, HasTransaction, HasReader
        interface WaitingForGratuityEvent : PaymentEventState, HasTransaction, HasReader {
            val gratuityOptions: List<AccessibilityMode>
            val gratuityConfig: AmountTiming?
            val gratuityCount: Int
            /**
             * The nullable timing and the enabled flag are separate, so a consumer must check
             * both.
             */
            val isGratuityEnabled: Boolean
        }
        interface WaitingForReaderEvent : PaymentEventState, HasTransaction, HasReader
        interface WakingUpReaderEvent : PaymentEventState, HasTransaction, HasReader
        interface WrongGratuityValueEvent : PaymentEventState, HasTransaction, HasReader {
            val gratuityValue: GratuityLimit
        }
        interface WrongPinEnteredEvent : PaymentEventState, HasTransaction, HasReader {
            val isPinEntered: Boolean
        }
    }

    /**
     * Because the class is sealed, a when over PaymentAction can be exhaustive without an else
     * branch.
     */
    sealed class PaymentAction {

        /**
         * Start bundles the id, reference, gratuity mode and timeout that begin a payment.
         */
        class StartAction(
            val id: Long,
            val reference: TransactionReference,
            val gratuityMode: GratuityMode,
            val timeout: Long
        ) : PaymentAction() {
            /**
             * toString gives only the action kind, so logs omit ids and amounts.
             */
            override fun toString() = "Start"
        }

        /**
         * Actions without data are singleton objects and can be compared by identity.
         */
        object StopAction : PaymentAction() {
            override fun toString() = "Stop"
        }

        class UploadSignatureAction(
            val groups: CardRecordGroups
        ) : PaymentAction() {
            override fun toString() = "UploadSignature"
        }

        class SelectInstallmentAction(
            val option: InstallmentOption
        ) : PaymentAction() {
            override fun toString() = "SelectInstallment"
        }


        /**
         * The index is a plain Int with no bounds check in this class.
         */
        class SelectAppAction(
            val index: Int
        ) : PaymentAction() {
            override fun toString() = "SelectApp"
        }

        class SelectAccessibilityModeAction(
            val mode: AccessibilityMode
        ) : PaymentAction() {
            override fun toString() = "SelectAccessibilityMode"
        }

        /**
         * Unlike SelectAccessibilityModeAction, this action also carries a contrast option.
         */
        class ConfigureAccessibilityModeAction(
            val mode: AccessibilityMode,
            val contrast: ContrastOption
        ) : PaymentAction() {
            override fun toString() = "ConfigureAccessibilityMode"
        }

        class SelectGratuityAction(
            val amount: Long,
            val timing: AmountTiming,
            val required: Boolean
        ) : PaymentAction() {
            override fun toString() = "SelectGratuity"
        }

        object CancelAction : PaymentAction() {
            override fun toString() = "Cancel"
        }

        object ShowAvailableModesAction : PaymentAction() {
            override fun toString() = "ShowAvailableAccessibilityModes"
        }

        object HideAvailableModesAction : PaymentAction() {
            override fun toString() = "HideAvailableAccessibilityModes"
        }

        object HideAvailableModesRetryAction : PaymentAction() {
            /**
             * Its text matches HideAvailableModesAction's, so logs print the two actions the same
             * way.
             */
            override fun toString() = "HideAvailableAccessibilityModes"
        }

        object CancelAccessibilityModeAction : PaymentAction() {
            override fun toString() = "CancelAccessibilityMode"
        }

        object CancelGratuityAction : PaymentAction() {
            override fun toString() = "CancelGratuity"
        }

    }

    /**
     * An empty tag interface: a state's type is the only information it adds.
     */
    interface Marker

    interface HasReader {
        val reader: ReaderDescriptor
    }

    interface HasTransaction {
        val paymentTransaction: PaymentTransaction
    }

    /**
     * Callers get the interface type, which keeps PaymentViewModelImpl hidden behind create.
     */
    companion object Factory {
        fun create(transactionsManager: TransactionsManagerApi): CardReaderPayment = PaymentViewModelImpl(transactionsManager)
    }
}

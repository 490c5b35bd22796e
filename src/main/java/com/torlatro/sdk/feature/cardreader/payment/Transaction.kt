/*
 * Defines a card reader payment as a state machine that is driven from outside: callers push
 * Action values through submit and read the current stage from the state observable. Action lists
 * the inputs the machine accepts, and State lists the stages it can report, from InitialState
 * through reader selection, gratuity, installments, accessibility, card entry, PIN, signature and
 * approval. Each stage's fields carry forward the data gathered so far, and every state from
 * ReservingReaderState to CompletedState holds the transaction, a ReaderDescriptor and a
 * ReaderStateListener. The companion factory builds CardReaderTransaction, supplying the clock
 * itself.
 */
package com.torlatro.sdk.feature.cardreader.payment

import gratuity.AmountTiming
import android.os.Parcelable
import app.cardpayment.CardRecordGroups
import app.cardpayment.EntryMode
import app.cardpayment.InstallmentOption
import app.cardpayment.Label
import app.cardpayment.NamedEntity
import app.cardpayment.PaymentTransaction
import app.cardpayment.ReaderDescriptor
import app.cardpayment.ReaderSnapshot
import cardpayment.SignatureInfo
import app.cardpayment.TransactionRequest
import com.torlatro.sdk.feature.cardreader.payment.PaymentTransaction as PaymentRequest
import card.reader.AccessibilityMode
import app.thread.Dispatcher
import card.reader.ContrastOption
import card.reader.ReaderController
import card.reader.ReaderState
import card.reader.ReaderStateListener
import card.reader.Translations
import java.util.UUID
import app.observable.Observable
import app.sdk.info.BluetoothConfig
import tipping.PaymentConfig
import tipping.TippingService
import update.UpdateError

interface Transaction {
    val id: UUID

    /**
     * Non-null here, while ResultPayload.reference is nullable, so a result may lack the reference
     * that the transaction itself always has.
     */
    val reference: TransactionReference

    val state: Observable<State>

    /**
     * The only input path in this interface, and it returns nothing, so callers learn the effect
     * of an action only from later values of state.
     */
    fun submit(action: Action)

    /**
     * The object actions carry no payload and are singletons, so `is` and `==` match them in the
     * same way. The class actions do not override equals, so two instances with equal fields still
     * compare unequal by identity.
     */
    sealed class Action {
        // Takes PaymentRequest, the import alias for this package's own PaymentTransaction, not
        // the app.cardpayment PaymentTransaction that most states hold.
        class Start(val transaction: PaymentRequest) : Action() {
            /**
             * Gives only the action name, so the logged string of a Start action shows nothing of
             * the request it carries.
             */
            override fun toString() = "Start"
        }

        class PaymentInfo(val config: PaymentConfig) : Action() {
            override fun toString() = "PaymentInfo"
        }

        object NoPaymentConfig : Action() {
            override fun toString() = "NoPaymentConfig"
        }

        class AvailableReaders(val readers: List<ReaderSnapshot>) : Action() {
            /**
             * Shows only the count, not the readers: two snapshots print "AvailableReaders [2]",
             * and an empty list prints "AvailableReaders [0]".
             */
            override fun toString() = "AvailableReaders [${readers.size}]"
        }

        object NotAuthenticated : Action() {
            override fun toString() = "NotAuthenticated"
        }

        class SelectInstallment(val option: InstallmentOption) : Action() {
            /**
             * Prints the option's plan and count, so an option with count 3 prints
             * "SelectInstallment [<plan>, 3]".
             */
            override fun toString() = "SelectInstallment [${option.plan}, ${option.count}]"
        }

        class SelectReader(val readerId: String) : Action() {
            override fun toString() = "SelectReader [$readerId]"
        }

        // The three fields match SelectingGratuityState's amount (an AmountTiming), gratuity and
        // custom, but that state holds gratuity as a nullable Long, while here it is always
        // present.
        class SelectGratuity(
            val gratuity: Long,
            val timing: AmountTiming,
            val custom: Boolean
        ) : Action() {
            /**
             * Leaves out the amount and flags, so gratuity values never appear in the action's
             * string form.
             */
            override fun toString() = "SelectGratuity"
        }

        object CancelGratuity : Action() {
            override fun toString() = "CancelGratuity"
        }

        class UploadSignature(val groups: CardRecordGroups) : Action() {
            override fun toString() = "UploadSignature"
        }

        // Wraps a raw ReaderState from the reader side. toString embeds that state's own string,
        // so its detail depends on ReaderState's toString.
        class UpdateReaderState(val state: ReaderState) : Action() {
            override fun toString() = "UpdateReaderState [$state]"
        }

        object BluetoothDisabled : Action() {
            override fun toString() = "BluetoothDisabled"
        }

        object BluetoothEnabled : Action() {
            override fun toString() = "BluetoothEnabled"
        }

        object Cancel : Action() {
            override fun toString() = "Cancel"
        }

        // Carries only a position, not a NamedEntity. toString leaves it out.
        class SelectPaymentsApp(val index: Int) : Action() {
            override fun toString() = "SelectPaymentsApp"
        }

        class SelectAccessibilityMode(val mode: AccessibilityMode) : Action() {
            override fun toString() = "SelectAccessibilityMode"
        }

        // Carries one chosen ContrastOption, while AccessibilityConfigurationState offers a list
        // of them.
        class ConfigureAccessibilityMode(val contrast: ContrastOption) : Action() {
            override fun toString() = "ConfigureAccessibilityMode"
        }

        object CancelAccessibilityConfiguration : Action() {
            override fun toString() = "CancelAccessibilityConfiguration"
        }
    }

    /**
     * Every field of every state is a val, so moving to another stage means building a new
     * instance and copying forward the fields that the next stage keeps.
     */
    sealed class State {
        object InitialState : State() {
            override fun toString() = "Initial"
        }

        /**
         * This state, LoadingPaymentInfoState and FailedState hold the PaymentRequest alias type;
         * from LoadingReadersState onward the transaction is an app.cardpayment PaymentTransaction
         * instead.
         */
        class BluetoothDisabledState(val transaction: PaymentRequest) : State() {
            override fun toString() = "BluetoothDisabled"
        }

        class LoadingPaymentInfoState(val transaction: PaymentRequest) : State() {
            override fun toString() = "LoadingPaymentInfo"
        }

        /**
         * readerIds is carried by six states, from here through WaitingReaderTurnedOnState, and is
         * dropped from WakingUpReaderState onward.
         */
        class LoadingReadersState(
            val transaction: PaymentTransaction,
            val readerIds: Set<String>
        ) : State() {
            override fun toString() = "LoadingReaders"
        }

        class NoReaderAvailableState(
            val transaction: PaymentTransaction,
            val readerIds: Set<String>
        ) : State() {
            override fun toString() = "NoReaderAvailable"
        }

        /**
         * Holds both the ReaderSnapshot list offered for choice and the readerIds set.
         * SelectReader answers with a plain String id.
         */
        class SelectReaderState(
            val transaction: PaymentTransaction,
            val readers: List<ReaderSnapshot>,
            val readerIds: Set<String>
        ) : State() {
            override fun toString() = "SelectReader"
        }

        /**
         * The first state with a ReaderDescriptor and a non-null ReaderStateListener. Both then
         * stay in every state up to CompletedState.
         */
        class ReservingReaderState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val readerIds: Set<String>,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "ReservingReader"
        }

        /**
         * Both waiting states carry a Long timeout whose unit is not fixed by this interface.
         */
        class WaitingReaderConnectedState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val readerIds: Set<String>,
            val timeout: Long,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "WaitingReaderConnected"
        }

        class WaitingReaderTurnedOnState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val readerIds: Set<String>,
            val timeout: Long,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "WaitingReaderTurnedOn"
        }

        /**
         * Keeps the reader and listener but no readerIds, unlike the waiting states before it.
         */
        class WakingUpReaderState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "WakingUpReader"
        }

        /**
         * Prints the raw Double, so progress 0.25 shows as "ReaderUpdating [0.25]".
         */
        class ReaderUpdatingState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val progress: Double,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "ReaderUpdating [$progress]"
        }

        /**
         * Prints the UpdateError through its own toString inside the brackets.
         */
        class UpdateFailedState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val error: UpdateError,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "UpdateFailed [$error]"
        }

        class ReaderRebootingState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "ReaderRebooting"
        }

        class PreparingState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "Preparing"
        }

        /**
         * Here limit is an Int, while WrongGratuityValueState types its limit as GratuityLimit, so
         * code that moves between the two must convert. modes is the same AccessibilityMode list
         * type that PresentCardState carries.
         */
        class WaitingForGratuityState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val amount: AmountTiming,
            val limit: Int,
            val manual: Boolean,
            val listener: ReaderStateListener,
            val modes: List<AccessibilityMode>
        ) : State() {
            override fun toString() = "WaitingForGratuity"
        }

        /**
         * gratuity is nullable here, unlike the Long in SelectGratuity, so the state can exist
         * before any amount is chosen.
         */
        class SelectingGratuityState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val amount: AmountTiming,
            val gratuity: Long?,
            val custom: Boolean,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "SelectingGratuity"
        }

        class WrongGratuityValueState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val amount: AmountTiming,
            val limit: GratuityLimit,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "WrongGratuityValue"
        }

        class GratuityNotSupportedState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val amount: AmountTiming,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "GratuityNotSupported"
        }

        class CancelingGratuityState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "CancelingGratuity"
        }

        /**
         * Lists the installment options that a SelectInstallment action picks from.
         */
        class SelectInstallmentState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val installments: List<InstallmentOption>,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "SelectInstallment"
        }

        /**
         * The chosen installment is nullable, so this state can be built without one.
         */
        class SelectingInstallmentState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val installment: InstallmentOption?,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "SelectingInstallment"
        }

        class InitializingState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "Initializing"
        }

        /**
         * Holds the accessibility modes on offer, from which SelectAccessibilityMode picks one.
         */
        class PresentCardState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val modes: List<AccessibilityMode>,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "PresentCard"
        }

        /**
         * The accessibility states build on one another: a mode here, then
         * AccessibilityConfigurationState adds the contrast list, and AccessibilityModeState keeps
         * one nullable contrast.
         */
        class PreparingAccessibilityConfigurationState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val mode: AccessibilityMode,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "PreparingAccessibilityConfiguration"
        }

        class AccessibilityConfigurationState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val mode: AccessibilityMode,
            val contrasts: List<ContrastOption>,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "AccessibilityConfiguration"
        }

        class AccessibilityModeState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val mode: AccessibilityMode,
            val contrast: ContrastOption?,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "AccessibilityMode"
        }

        class CancelAccessibilityModeState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "CancelAccessibilityMode"
        }

        /**
         * From this state to CompletedState, every state except CancelingState also carries the
         * EntryMode.
         */
        class CardPresentedState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val entryMode: EntryMode,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "CardPresented"
        }

        /**
         * apps is a list of NamedEntity, and SelectingPaymentAppState holds a nullable NamedEntity
         * app.
         */
        class PaymentAppListState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val entryMode: EntryMode,
            val apps: List<NamedEntity>,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "PaymentAppList"
        }

        class SelectingPaymentAppState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val entryMode: EntryMode,
            val app: NamedEntity?,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "SelectingPaymentApp"
        }

        /**
         * attempt appears in the string, so attempt 2 prints "PinEntrance [2]". offline and
         * entryMode carry over to WrongPinState, which adds a retry flag instead of a count.
         */
        class PinEntranceState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val entryMode: EntryMode,
            val offline: Boolean,
            val attempt: Int,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "PinEntrance [$attempt]"
        }

        class WrongPinState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val entryMode: EntryMode,
            val offline: Boolean,
            val retry: Boolean,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "WrongPin"
        }

        class AuthorizingState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val entryMode: EntryMode,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "Authorizing"
        }

        /**
         * signature is nullable, while label is always required.
         */
        class RequireSignatureState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val entryMode: EntryMode,
            val signature: SignatureInfo?,
            val label: Label,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "RequireSignature"
        }

        /**
         * groups is the same CardRecordGroups type that the UploadSignature action delivers.
         */
        class UploadingSignatureState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val entryMode: EntryMode,
            val groups: CardRecordGroups,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "UploadingSignature"
        }

        /**
         * Has the same fields as CompletedState, both pairing a ResultPayload with the
         * TransactionRequest. RemoveCardState keeps the request but not the result.
         */
        class ApprovedState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val entryMode: EntryMode,
            val result: ResultPayload,
            val request: TransactionRequest,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "Approved"
        }

        class RemoveCardState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val entryMode: EntryMode,
            val request: TransactionRequest,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "RemoveCard"
        }

        /**
         * Carries no EntryMode, so it can be built from states before a card is presented.
         */
        class CancelingState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "Canceling"
        }

        class CompletedState(
            val transaction: PaymentTransaction,
            val reader: ReaderDescriptor,
            val entryMode: EntryMode,
            val result: ResultPayload,
            val request: TransactionRequest,
            val listener: ReaderStateListener
        ) : State() {
            override fun toString() = "Completed"
        }

        /**
         * Unlike every other state with a listener, this one allows null, and it holds the
         * PaymentRequest alias type. So a failure can be reported from the early states, which
         * have neither a reader listener nor an app.cardpayment transaction.
         */
        class FailedState(
            val transaction: PaymentRequest,
            val error: PaymentError,
            val listener: ReaderStateListener?
        ) : State() {
            override fun toString() = "Failed"
        }
    }

    /**
     * Parcelable, so results can be put into Android Parcels and Bundles. Both approved and
     * completed states carry this type.
     */
    interface ResultPayload : Parcelable {
        val reference: TransactionReference?

        val timestamp: Long
    }

    /**
     * Because the companion is named TransactionFactory, callers may write either
     * Transaction.create or Transaction.TransactionFactory.create.
     */
    companion object TransactionFactory {
        /**
         * CardReaderTransaction takes its arguments in a different order from this function:
         * gratuityFlow comes before stateHolder, and translations comes before the Bluetooth
         * config; the time comes from the app-wide BluetoothConfig clock. The handlers run on scope, which
         * TransactionsManagerApi passes in: its shared lazy dispatcher.
         */
        fun create(
            id: UUID,
            reference: TransactionReference,
            state: Observable<TippingService.State>,
            stateHolder: ReaderStateHolder,
            gratuityFlow: GratuityFlow,
            readerController: ReaderController?,
            planner: PaymentPlanner,
            commandFactory: ReaderCommandFactory,
            translations: Translations,
            scope: Dispatcher
        ): Transaction = CardReaderTransaction(
            id,
            reference,
            state,
            gratuityFlow,
            stateHolder,
            translations,
            BluetoothConfig.clock(),
            readerController,
            planner,
            commandFactory,
            scope
        )
    }
}

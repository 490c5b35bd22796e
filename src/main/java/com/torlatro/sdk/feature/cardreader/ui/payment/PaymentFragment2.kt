/*
 * Serves as the base for payment screens. Each new payment state from a view model shared across
 * the activity flows through stateObserver into dispatch, which calls one overridable no-op hook
 * and then, for states carrying a reader, onShowReaderState. User actions travel the other way
 * through handleAction. A background colour is written into a Bundle and read back from the
 * arguments under one shared key.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer

import app.cardpayment.PaymentTransaction
import app.payment3.CardReaderPayment
import app.payment3.CardReaderPayment.PaymentAction
import app.payment3.CardReaderPayment.PaymentEventState
import com.torlatro.sdk.feature.cardreader.ui.util.CurrencyFormatKt.formatAmount

abstract class PaymentFragment2 : Fragment() {
    /**
     * Scoped to the host activity, so every payment fragment in that activity uses the same view
     * model instance, and its state outlives the replacement of any one fragment.
     */
    private val viewModel: PaymentViewModel by activityViewModels()

    /**
     * -1 is the fallback when nothing is set; subclasses override it to publish their colour
     * through savePreviousBackground.
     */
    open val backgroundColor: Int
        get() = -1

    // Label of the form "( count x amount per part )", or null when the transaction has no split.
    fun PaymentTransaction.formatQuantityLabel(): String? = tip?.let {
        // The per-part amount is amount divided by the split count: amount 1000 with count 4
        // formats 250, giving ( 4 x <formatted 250> ).
        val payment = formatAmount(currency, amount / it.count)
        "( ${it.count} x $payment )"
    }

    /**
     * Stores this fragment's own backgroundColor, not the value from getPreviousBackground.
     */
    fun savePreviousBackground(state: Bundle) {
        state.putInt(ARGUMENT_PREVIOUS_BACKGROUND, backgroundColor)
    }

    /**
     * Reads this fragment's arguments, so it sees a value only when the bundle filled by
     * savePreviousBackground became those arguments; with no arguments or no key it returns -1.
     */
    fun getPreviousBackground(): Int = arguments?.getInt(ARGUMENT_PREVIOUS_BACKGROUND, -1) ?: -1

    /**
     * A cancel is not forwarded: it becomes a StartAction dispatched to the view model, while
     * every other action goes unchanged to sendAction.
     */
    fun handleAction(action: PaymentAction) {
        when (action) {
            is PaymentAction.CancelAction -> viewModel.dispatch(PaymentViewModel.ViewAction.StartAction)
            else -> viewModel.sendAction(action)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to viewLifecycleOwner, so hooks stop running once the view is destroyed, and a
        // recreated view registers again.
        viewModel.state.observe(viewLifecycleOwner, stateObserver)
    }

    /**
     * All hooks default to no-op. Dispatch decides which state reaches which hook, and the pairing
     * does not always follow the hook's name: ConnectReaderEvent goes to onReaderDisconnected and
     * GratuityEvent to onProgressState.
     */
    open fun onActivating(event: PaymentEventState.WakingUpReaderEvent) = Unit

    open fun onAppList(event: PaymentEventState.AppListEvent) = Unit

    open fun onCardInserted(event: PaymentEventState.PresentCardEvent) = Unit

    open fun onDeclined(event: PaymentEventState.DeclinedEvent) = Unit

    open fun onError(event: PaymentEventState.FailedEvent) = Unit

    open fun onPlainState(event: PaymentEventState.PlainStateEvent) = Unit

    open fun onCancelling(event: PaymentEventState.CancelEvent) = Unit

    open fun onCardPrompt(event: PaymentEventState.CardPromptEvent) = Unit

    open fun onIdle(event: PaymentEventState.InitialEvent) = Unit

    open fun onConnecting(event: PaymentEventState.ConnectingEvent) = Unit

    open fun onDefaultState() = Unit

    open fun onShowAccessibilityModes(event: PaymentEventState.SelectAccessibilityModeEvent) = Unit

    open fun onProgressState(event: PaymentEventState.GratuityEvent) = Unit

    /**
     * Runs after the state's own hook, in addition to it.
     */
    open fun onShowReaderState(event: CardReaderPayment.HasReader) = Unit

    open fun onCompleted(event: PaymentEventState.CompletedEvent) = Unit

    open fun onProcessing(event: PaymentEventState.ApprovedEvent) = Unit

    open fun onAppListItems(event: PaymentEventState.AppListItemsEvent) = Unit

    open fun onNoApps(event: PaymentEventState.NoAppsEvent) = Unit

    open fun onPinEntry(event: PaymentEventState.PinEntranceEvent) = Unit

    open fun onReadingCard(event: PaymentEventState.CardReadEvent) = Unit

    open fun onRemoveCard(event: PaymentEventState.WaitingCardRemovalEvent) = Unit

    open fun onSignature(event: PaymentEventState.RequireSignatureEvent) = Unit


    open fun onReaderDisconnected(event: PaymentEventState.ConnectReaderEvent) = Unit

    open fun onAuthorizing(event: PaymentEventState.AuthorizingEvent) = Unit



    open fun onUpdateRequired(event: PaymentEventState.UpdateFailedEvent) = Unit

    open fun onInstallments(event: PaymentEventState.InstallmentPlansEvent) = Unit

    open fun onRetry(event: PaymentEventState.RetryEvent) = Unit


    open fun onTipping(event: PaymentEventState.WaitingForGratuityEvent) = Unit


    /**
     * Created at construction, so it exists before onViewCreated registers it.
     */
    private val stateObserver = Observer<PaymentEventState> { it.dispatch(this) }

    private fun PaymentEventState.dispatch(fragment: PaymentFragment2) {
        // Routes by runtime type to a single hook, except UploadSignatureEvent and
        // ConnectingToTransactionEvent, which share onDefaultState.
        when (this) {
            is PaymentEventState.PresentCardEvent -> fragment.onCardInserted(this)
            is PaymentEventState.InitialEvent -> fragment.onIdle(this)
            is PaymentEventState.ConnectingEvent -> fragment.onConnecting(this)
            is PaymentEventState.CardReadEvent -> fragment.onReadingCard(this)
            is PaymentEventState.RequireSignatureEvent -> fragment.onSignature(this)
            is PaymentEventState.WaitingCardRemovalEvent -> fragment.onRemoveCard(this)
            is PaymentEventState.AuthorizingEvent -> fragment.onAuthorizing(this)
            is PaymentEventState.RetryEvent -> fragment.onRetry(this)
            is PaymentEventState.ApprovedEvent -> fragment.onProcessing(this)
            is PaymentEventState.FailedEvent -> fragment.onError(this)
            is PaymentEventState.WaitingForGratuityEvent -> fragment.onTipping(this)
            is PaymentEventState.PinEntranceEvent -> fragment.onPinEntry(this)
            is PaymentEventState.ConnectReaderEvent -> fragment.onReaderDisconnected(this)
            is PaymentEventState.CardPromptEvent -> fragment.onCardPrompt(this)
            is PaymentEventState.PlainStateEvent -> fragment.onPlainState(this)
            is PaymentEventState.AppListItemsEvent -> fragment.onAppListItems(this)
            is PaymentEventState.NoAppsEvent -> fragment.onNoApps(this)
            is PaymentEventState.AppListEvent -> fragment.onAppList(this)
            is PaymentEventState.UpdateFailedEvent -> fragment.onUpdateRequired(this)
            is PaymentEventState.InstallmentPlansEvent -> fragment.onInstallments(this)
            is PaymentEventState.WakingUpReaderEvent -> fragment.onActivating(this)
            is PaymentEventState.CancelEvent -> fragment.onCancelling(this)
            is PaymentEventState.CompletedEvent -> fragment.onCompleted(this)
            is PaymentEventState.DeclinedEvent -> fragment.onDeclined(this)
            is PaymentEventState.SelectAccessibilityModeEvent -> fragment.onShowAccessibilityModes(this)
            is PaymentEventState.GratuityEvent -> fragment.onProgressState(this)
            is PaymentEventState.UploadSignatureEvent, is PaymentEventState.ConnectingToTransactionEvent -> fragment.onDefaultState()
        }
        // Every state that names its reader also shows it.
        if (this is CardReaderPayment.HasReader) fragment.onShowReaderState(this)
    }

    companion object {
        /**
         * The one key shared by save and read; renaming it makes values stored under the old key
         * unreadable.
         */
        const val ARGUMENT_PREVIOUS_BACKGROUND = "com::zalsavel::PaymentFragment::ARGUMENT_PREVIOUS_BACKGROUND"
    }
}

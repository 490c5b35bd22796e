package com.torlatro.sdk.feature.cardreader.ui.payment

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer

import app.cardpayment.PaymentTransaction
import app.payment3.CardReaderPayment.PaymentAction
import app.payment3.CardReaderPayment.PaymentEventState
import com.torlatro.sdk.feature.cardreader.ui.util.CurrencyFormatKt.formatAmount

/**
 * Base for payment screens. Each state from the shared view model goes to the matching open hook,
 * and every hook does nothing unless a subclass overrides it.
 */
abstract class PaymentFragment2 : Fragment() {
    /**
     * Scoped to the activity, so every payment fragment in that activity shares one view model and
     * its current state.
     */
    private val viewModel: PaymentViewModel by activityViewModels()

    /**
     * Subclasses override this. The default -1 is the same value getPreviousBackground returns
     * when nothing was stored.
     */
    open val backgroundColor: Int
        get() = -1

    // Label of the form "( count x amount per part )", or null when the transaction has no split.
    fun PaymentTransaction.formatQuantityLabel(): String? = tip?.let {
        // For example, an amount of 900 with a count of 3 gives "( 3 x " plus 300 formatted in the
        // transaction currency plus " )".
        val payment = formatAmount(currency, amount / it.count)
        "( ${it.count} x $payment )"
    }

    /**
     * This writes only into the given bundle. getPreviousBackground reads arguments, so the color
     * carries over only if this bundle becomes a fragment's arguments.
     */
    fun savePreviousBackground(state: Bundle) {
        state.putInt(ARGUMENT_PREVIOUS_BACKGROUND, backgroundColor)
    }

    /**
     * Returns -1 when there are no arguments or the key is absent.
     */
    fun getPreviousBackground(): Int = arguments?.getInt(ARGUMENT_PREVIOUS_BACKGROUND, -1) ?: -1

    fun handleAction(action: PaymentAction) {
        // Cancel is not sent to sendAction. It issues StartAction instead, and every other action
        // is passed through unchanged.
        when (action) {
            is PaymentAction.CancelAction -> viewModel.dispatch(PaymentViewModel.Command.StartAction)
            else -> viewModel.sendAction(action)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to the view lifecycle, so the observer is removed when the view is destroyed. A
        // recreated view subscribes again and gets the latest state.
        viewModel.state.observe(viewLifecycleOwner, stateObserver)
    }

    open fun onActivating(event: PaymentEventState.ActivatingEvent) = Unit

    open fun onAppList(event: PaymentEventState.AppListEvent) = Unit

    open fun onCardInserted(event: PaymentEventState.CardInsertedEvent) = Unit

    open fun onDeclined(event: PaymentEventState.DeclinedEvent) = Unit

    open fun onError(event: PaymentEventState.ErrorEvent) = Unit

    open fun onPlainState(event: PaymentEventState.PlainStateEvent) = Unit

    open fun onCancelling(event: PaymentEventState.CancellingEvent) = Unit

    open fun onCardPrompt(event: PaymentEventState.CardPromptEvent) = Unit

    open fun onIdle(event: PaymentEventState.IdleEvent) = Unit

    open fun onConnecting(event: PaymentEventState.ConnectingEvent) = Unit

    open fun onDefaultState() = Unit

    open fun onCompleted(event: PaymentEventState.CompletedEvent) = Unit

    open fun onProcessing(event: PaymentEventState.ProcessingEvent) = Unit

    open fun onAppListItems(event: PaymentEventState.AppListItemsEvent) = Unit

    open fun onNoApps(event: PaymentEventState.NoAppsEvent) = Unit

    open fun onPinEntry(event: PaymentEventState.PinEntryEvent) = Unit

    open fun onReadingCard(event: PaymentEventState.ReadingCardEvent) = Unit

    open fun onRemoveCard(event: PaymentEventState.RemoveCardEvent) = Unit

    open fun onSignature(event: PaymentEventState.SignatureEvent) = Unit

    open fun onTimeout(event: PaymentEventState.TimeoutEvent) = Unit

    open fun onReaderDisconnected(event: PaymentEventState.ReaderDisconnectedEvent) = Unit

    open fun onAuthorizing(event: PaymentEventState.AuthorizingEvent) = Unit

    open fun onBatteryLow(event: PaymentEventState.BatteryLowEvent) = Unit

    open fun onCardRejected(event: PaymentEventState.CardRejectedEvent) = Unit

    open fun onUpdateRequired(event: PaymentEventState.UpdateRequiredEvent) = Unit

    open fun onInstallments(event: PaymentEventState.InstallmentsEvent) = Unit

    open fun onRetry(event: PaymentEventState.RetryEvent) = Unit

    open fun onSwipeCard(event: PaymentEventState.SwipeCardEvent) = Unit

    open fun onTipping(event: PaymentEventState.TippingEvent) = Unit

    open fun onFinished(event: PaymentEventState.FinishedEvent) = Unit

    /**
     * One observer per fragment. It routes every emitted state through dispatch.
     */
    private val stateObserver = Observer<PaymentEventState> { it.dispatch(this) }

    /**
     * A new state type needs a branch here and a matching open hook. Without them it reaches no
     * subclass.
     */
    private fun PaymentEventState.dispatch(fragment: PaymentFragment2) {
        when (this) {
            is PaymentEventState.CardInsertedEvent -> fragment.onCardInserted(this)
            is PaymentEventState.IdleEvent -> fragment.onIdle(this)
            is PaymentEventState.ConnectingEvent -> fragment.onConnecting(this)
            is PaymentEventState.ReadingCardEvent -> fragment.onReadingCard(this)
            is PaymentEventState.SwipeCardEvent -> fragment.onSwipeCard(this)
            is PaymentEventState.SignatureEvent -> fragment.onSignature(this)
            is PaymentEventState.CardRejectedEvent -> fragment.onCardRejected(this)
            is PaymentEventState.RemoveCardEvent -> fragment.onRemoveCard(this)
            is PaymentEventState.AuthorizingEvent -> fragment.onAuthorizing(this)
            is PaymentEventState.RetryEvent -> fragment.onRetry(this)
            is PaymentEventState.ProcessingEvent -> fragment.onProcessing(this)
            is PaymentEventState.ErrorEvent -> fragment.onError(this)
            is PaymentEventState.TippingEvent -> fragment.onTipping(this)
            is PaymentEventState.BatteryLowEvent -> fragment.onBatteryLow(this)
            is PaymentEventState.PinEntryEvent -> fragment.onPinEntry(this)
            is PaymentEventState.ReaderDisconnectedEvent -> fragment.onReaderDisconnected(this)
            is PaymentEventState.CardPromptEvent -> fragment.onCardPrompt(this)
            is PaymentEventState.PlainStateEvent -> fragment.onPlainState(this)
            is PaymentEventState.AppListItemsEvent -> fragment.onAppListItems(this)
            is PaymentEventState.NoAppsEvent -> fragment.onNoApps(this)
            is PaymentEventState.FinishedEvent -> fragment.onFinished(this)
            is PaymentEventState.AppListEvent -> fragment.onAppList(this)
            is PaymentEventState.TimeoutEvent -> fragment.onTimeout(this)
            is PaymentEventState.UpdateRequiredEvent -> fragment.onUpdateRequired(this)
            is PaymentEventState.InstallmentsEvent -> fragment.onInstallments(this)
            is PaymentEventState.ActivatingEvent -> fragment.onActivating(this)
            is PaymentEventState.CancellingEvent -> fragment.onCancelling(this)
            is PaymentEventState.CompletedEvent -> fragment.onCompleted(this)
            is PaymentEventState.DeclinedEvent -> fragment.onDeclined(this)
        }
    }

    companion object {
        /**
         * Public so callers can build arguments with the same key that savePreviousBackground
         * writes.
         */
        const val ARGUMENT_PREVIOUS_BACKGROUND = "com::zalsavel::PaymentFragment::ARGUMENT_PREVIOUS_BACKGROUND"
    }
}

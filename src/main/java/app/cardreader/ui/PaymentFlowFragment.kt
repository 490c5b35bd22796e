/*
 * Hosts the tipping screen inside a card-reader payment flow and passes its outcome back to the
 * payment. When the payment reports that it is waiting for a gratuity, onTipping puts a tipping
 * fragment into the tip_content container, starts observing the tipping state and dispatches a
 * Start action built from the transaction. The observer turns each listed tipping state into a
 * PaymentAction and passes it to the inherited handleAction. In the other direction, a dismissed
 * payment step sends a ContinueAction to the tipping view model.
 */
package app.cardreader.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import app.cardpayment.AccessibilityMode
import gratuity.AmountTiming
import app.payment3.CardReaderPayment.PaymentAction
import app.payment3.CardReaderPayment.PaymentEventState
import card.reader.AccessibilityMode as ReaderAccessibilityMode
import cardreader.feature.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentViewModel
import com.torlatro.sdk.feature.tipping.ui.TippingHostFragment
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel

class PaymentFlowFragment : PaymentFragment2() {

    /** create instance of PaymentFlowFragment */
    companion object Factory : () -> PaymentFlowFragment {
        override fun invoke() = PaymentFlowFragment()
    }

    /**
     * Both view models are scoped to the hosting activity, so any fragment in that activity that
     * asks for the same type gets the same instance.
     */
    private val viewModel by activityViewModels<PaymentViewModel>()
    private val tippingViewModel by activityViewModels<TippingViewModel>()

    /**
     * Tipping states not listed here fall through to else and produce no payment action.
     */
    private val stateObserver = Observer<TippingViewModel.TippingState> {
        when (it) {
            is TippingViewModel.TippingState.TipAmountEntered ->
                onTipEntered(it)
            is TippingViewModel.TippingState.Cancelled ->
                onBack()
            is TippingViewModel.TippingState.SelectAccessibilityMode ->
                onSelectMode(it.accessibilityMode)
            is TippingViewModel.TippingState.ShowAccessibilityModeOptions ->
                onContinue()
            is TippingViewModel.TippingState.HideAccessibilityModeOptions ->
                onCloseRequested()
            else -> Unit
        }
    }

    override fun onTipping(event: PaymentEventState.WaitingForGratuityEvent) {
        // A new tipping fragment is created on every call, and replace removes whatever fragment
        // tip_content held before.
        val fragment = TippingHostFragment()


        childFragmentManager.beginTransaction()
            .replace(R.id.tip_content, fragment)
            .commit()

        // Observation is tied to the view lifecycle, so it stops when this fragment's view is
        // destroyed. It is registered before Start is dispatched, so the states that follow Start
        // reach the observer.
        tippingViewModel.state.observe(viewLifecycleOwner, stateObserver)

        tippingViewModel.dispatch(
            TippingViewModel.TippingAction.Start(
                amount = event.paymentTransaction.amount,
                currency = event.paymentTransaction.currency,
                timing = event.gratuityConfig ?: AmountTiming.CustomTipSelection,
                total = event.paymentTransaction.amount,
                isCustomAmount = event.paymentTransaction.isManual,
                accessibilityModes = event.gratuityOptions,
                accessibilityMode = readerMode(event.paymentTransaction.details)
            )
        )
    }

    /**
     * Maps the payment-side accessibility mode to the reader's enum. HighContrast and Speech map
     * to their namesakes, and any other mode gives null.
     */
    private fun readerMode(mode: AccessibilityMode): ReaderAccessibilityMode? =
                    when (mode) {
                        is AccessibilityMode.HighContrast -> ReaderAccessibilityMode.HighContrast
                        is AccessibilityMode.Speech -> ReaderAccessibilityMode.Speech
                        else -> null
                    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.feature_reader_activity_payment_flow, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // when the current payment step is dismissed,
        // the tipping screen is dismissed as well
        viewModel.steps.observe(viewLifecycleOwner) { step ->
            if (step is PaymentViewModel.PaymentStep.DismissedStep) {
                tippingViewModel.dispatch(TippingViewModel.TippingAction.ContinueAction)
            }
        }
    }

    private fun onTipEntered(action: TippingViewModel.TippingState.TipAmountEntered) {
        // Forwards the gratuity and timing as received, along with the isOptionSelected flag.
        handleAction(
            PaymentAction.SelectGratuityAction(
                action.gratuity,
                action.timing,
                action.isOptionSelected
            )
        )
    }

    private fun onBack() = handleAction(PaymentAction.CancelAction)

    private fun onSelectMode(mode: ReaderAccessibilityMode) {
        handleAction(PaymentAction.SelectAccessibilityModeAction(mode))
    }

    private fun onContinue() =
        handleAction(PaymentAction.ShowAvailableModesAction)

    private fun onCloseRequested() {
        handleAction(PaymentAction.HideAvailableModesRetryAction)
    }
}

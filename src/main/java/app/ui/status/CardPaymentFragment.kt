/*
 * Runs one card payment screen. It reads the CardPayment action from the navigator and builds a
 * CardPaymentViewModel from that action's reference, amount and gratuity mode, kept in the
 * activity's ViewModelStore. It then observes the model's state and swaps a child screen inside
 * paymentContainer for each state. Completed and Failed also hand a result to the navigator, and
 * Completed finishes the flow. Because the model lives in the activity store, ProcessingFragment
 * gets the same instance, so its taps drive the state observed here.
 */
package app.ui.status

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.Observer
import app.ui.loading.LoadingFragment
import navigation.BaseFragment
import cardreader.feature.LayoutIds
import cardreader.feature.StringIds
import cardreader.feature.ThemeIds
import cardreader.feature.ViewIds
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentResult
import com.torlatro.sdk.feature.cardreader.payment.PaymentError
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentResultMapper
import com.torlatro.sdk.ui.TorlatroResult

class CardPaymentFragment : BaseFragment() {

    /**
     * Simple class name of the child screen last committed. It is null until the first transaction
     * runs, and showFragment uses it to skip same-class replacements.
     */
    private var currentFragmentName: String? = null

    /**
     * Resolved on first read, which happens when the view model factory runs. Any other action
     * type throws IllegalArgumentException at that point.
     */
    private val paymentLazy = lazy {
        (navigator().action as? CardAction.CardPayment)
                ?: throw IllegalArgumentException("The Action must be of type CardPayment")
    }
    private val payment by paymentLazy

    /**
     * The factory runs only when the activity store holds no CardPaymentViewModel yet. A recreated
     * fragment therefore reuses the existing model and its state.
     */
    private val viewModelLazy = createViewModelLazy(CardPaymentViewModel::class, { getViewModelStore(this) }) {
        val payment = payment
        // The transaction's apiReference becomes the view model's merchantId.
        CardPaymentViewModel.Factory(payment.transactionReference().apiReference, payment.amount(), payment.gratuityMode())
    }
    private val viewModel by viewModelLazy

    /**
     * Shows the screen that belongs to the given state; the idle state shows nothing.
     */
    private fun handleState(state: CardPaymentState?) {
        // Idle is the LiveData's initial value, so the first delivery after observing changes no
        // screen.
        when (state) {
            is CardPaymentState.Failed -> showFailed(state)
            is CardPaymentState.Loading -> showLoading()
            is CardPaymentState.Started -> showStarted()
            is CardPaymentState.Processed -> showProcessed(state)
            is CardPaymentState.Completed -> showCompleted(state)
            CardPaymentState.Idle, null -> Unit
        }
    }

    private fun showFragment(fragment: Fragment) {
        // A second screen of the same class is dropped. For example, two Loading states in a row
        // keep the first LoadingFragment.
        if (currentFragmentName == fragment::class.java.simpleName)
            return

        // Nothing goes on the child back stack, so back leaves the payment screen rather than
        // stepping through its states. The name is recorded only once the asynchronous commit
        // runs.
        childFragmentManager.beginTransaction()
                .disallowAddToBackStack()
                .setReorderingAllowed(true)
                .replace(ViewIds.paymentContainer, fragment)
                .runOnCommit { currentFragmentName = fragment::class.java.simpleName }
                .commit()
    }

    private fun showLoading() {
        showFragment(LoadingFragment())
    }

    private fun showStarted() {
        showFragment(ProcessingFragment())
    }

    private fun showProcessed(state: CardPaymentState.Processed) {
        val processedFragment = StatusFragment()

        showFragment(processedFragment)
        // updateStatus is called on the new instance right away, before the commit has attached
        // it.
        processedFragment.updateStatus(state.amount)
    }

    private fun showCompleted(state: CardPaymentState.Completed) {
        // The result carries the payload and null. No child screen is shown before finishing.
        navigator().setResult(CardPaymentResult.Completed(state.payload, null))
        navigator().finish(null)
    }

    private fun showFailed(state: CardPaymentState.Failed) {
        // Only a TorlatroResult is handed back; the error screen is shown either way.
        val result = (state.error as? PaymentError)?.let { CardPaymentResultMapper.toPaymentResult(it, null) }
        // result is null for failures that are not PaymentError, and the type check skips those as
        // well.
        if (result is TorlatroResult) {
            navigator().setResult(result)
        }

        showFragment(ErrorFragment())
        // The error screen's views exist once its transaction ran: the error is shown on the screen then in place.
        childFragmentManager.executePendingTransactions()
        (childFragmentManager.findFragmentById(ViewIds.paymentContainer) as? ErrorFragment)?.showError(state.error)
    }

    private val stateObserver = Observer<CardPaymentState> { handleState(it) }

    private fun setupToolbar(view: View) {
        val toolbar = view.findViewById<Toolbar>(ViewIds.toolbar)
        toolbar.apply {
            title = getString(StringIds.cardPaymentTitle)
            setNavigationOnClickListener { navigateBack(it) }
        }
    }

    private fun navigateBack(view: View) {
        activity?.onBackPressed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The theme is set on the activity before inflation so the layout resolves its attributes
        // from cardPaymentTheme.
        requireActivity().setTheme(ThemeIds.cardPaymentTheme)
        return inflater.inflate(LayoutIds.cardPaymentFragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupToolbar(view)
        // Bound to the view lifecycle, so updates stop when the view is destroyed. A recreated
        // view receives the current state again.
        viewModel.state.observe(viewLifecycleOwner, stateObserver)

        // Runs after observing. It changes only Idle to Started, so a recreated view keeps any
        // later state.
        viewModel.start()
    }
}

/*
 * Shows a refund flow driven by a RefundViewModel scoped to the host activity, so the child
 * RefundScenarioFragment reaches the same instance. On view creation it observes that view model's
 * state and asks it to leave Idle. ShowScenario and ShowProgress swap the child container between
 * the scenario list and a loading screen. Completed and Failed become a RefundResult handed to
 * refundController, which is then closed.
 */
package devmode.refund

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import app.ui.loading.LoadingFragment
import cardreader.feature.LayoutIds
import cardreader.feature.StringIds
import cardreader.feature.ViewIds
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import com.torlatro.sdk.feature.cardreader.ui.refunds.RefundResult
import nk.RefundsManager

class RefundFragment : RefundsManager() {

    /**
     * Class name of the child last shown; it is set only once that child's transaction commits.
     */
    private var selectedFragmentName: String? = null

    /**
     * Evaluated on the factory's first use; throws IllegalArgumentException if the controller's
     * action is missing or is not a CardRefund.
     */
    private val refundAction by lazy {
        requireNotNull(refundController.action as? CardAction.CardRefund) {
            "The Action must be of type CardRefund"
        }
    }

    private val viewModel: RefundViewModel by viewModels(
        ownerProducer = { requireActivity() },
        factoryProducer = { RefundViewModel.RefundViewModelFactory(refundAction) }
    )

    private val stateObserver = Observer<RefundState> { handleState(it) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(LayoutIds.refundFragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupToolbar(view)
        // Observing before startLoading lets the new ShowScenario value, or a state kept across
        // view recreation, reach handleState once the view lifecycle starts.
        viewModel.state.observe(viewLifecycleOwner, stateObserver)
        viewModel.startLoading()
    }

    private fun showFragment(fragment: Fragment) {
        // Skips the replace when the same child type is already showing, so a repeated
        // ShowProgress or ShowScenario state does not rebuild it.
        if (selectedFragmentName == fragment::class.java.simpleName) return

        childFragmentManager.beginTransaction()
            .disallowAddToBackStack()
            .setReorderingAllowed(true)
            .replace(ViewIds.refundFragmentContainer, fragment)
            .runOnCommit {
                selectedFragmentName = fragment::class.java.simpleName
            }
            .commit()
    }

    private fun onRefundCompleted(state: RefundState.Completed) {
        val result = RefundResult.Completed(state.payload)
        // The result is stored before the controller is closed.
        refundController.setResult(result)
        refundController.close()
    }

    private fun onRefundFailed(state: RefundState.Failed) {
        val result = RefundResult.Failed(state.reason)
        refundController.setResult(result)
        refundController.close()
    }

    private fun showProgress() {
        showFragment(LoadingFragment())
    }

    private fun showScenarios() {
        showFragment(RefundScenarioFragment())
    }

    private fun handleState(state: RefundState) {
        when (state) {
            RefundState.Idle -> Unit
            RefundState.ShowScenario -> showScenarios()
            RefundState.ShowProgress -> showProgress()
            is RefundState.Completed -> onRefundCompleted(state)
            is RefundState.Failed -> onRefundFailed(state)
        }
    }

    private fun setupToolbar(view: View) {
        val toolbar: Toolbar = view.findViewById(ViewIds.refundToolbar)
        toolbar.title = getString(StringIds.refundTitle)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
    }
}

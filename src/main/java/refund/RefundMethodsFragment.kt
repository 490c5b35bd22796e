/*
 * Lists every RefundOutcome value as an item. Picking one passes it to the RefundViewModel in the
 * activity's store. The default factory here relies on BaseRefundFragment having already created
 * that instance with its own factory.
 */
package refund

import androidx.fragment.app.createViewModelLazy
import app.ui.loading.ActionListFragment
import app.ui.loading.RefundOutcome

class RefundMethodsFragment : ActionListFragment() {
    private val viewModelLazy: Lazy<RefundViewModel> = createViewModelLazy(
        RefundViewModel::class,
        { requireActivity().viewModelStore },
        factoryProducer = { requireActivity().defaultViewModelProviderFactory }
    )
    private val viewModel by viewModelLazy

    companion object {
        private fun viewModelOf(fragment: RefundMethodsFragment): RefundViewModel = fragment.viewModel
    }

    override fun populate() {
        for (outcome in RefundOutcome.values()) {
            addItem(outcome) { viewModelOf(this).handleOutcome(outcome) }
        }
    }
}

/*
 * Lists every PaymentStatus as an item. A tap forwards that status to the CardPaymentViewModel in
 * the activity store, whose factory already created it.
 */
package app.ui.status

import androidx.fragment.app.createViewModelLazy
import app.ui.loading.ActionListFragment
import app.ui.loading.PaymentStatus

class ProcessingFragment : ActionListFragment() {

    private val viewModelLazy = createViewModelLazy(CardPaymentViewModel::class, { getViewModelStore(this) }) { getDefaultViewModelFactory(this) }
    private val viewModel by viewModelLazy

    override fun populate() {
        // With no context attached, no items are added.
        val c = context ?: return
        PaymentStatus.values().forEach {
            addItem(it) { viewModel.handleStatus(it, c) }
        }
    }
}

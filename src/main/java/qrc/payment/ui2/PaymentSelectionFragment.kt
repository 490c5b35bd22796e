/*
 * Selection list with one entry per ItemType; tapping an entry passes its type to selectType on
 * the activity-scoped QrPaymentViewModel.
 */
package qrc.payment.ui2

import androidx.fragment.app.activityViewModels
import app.ui.loading.ActionListFragment
import app.ui.loading.ItemType

internal class PaymentSelectionFragment : ActionListFragment() {

    private val viewModel by activityViewModels<QrPaymentViewModel>()

    override fun populate() {
        ItemType.values().forEach { type ->
            addItem(type) {
                viewModel.selectType(type)
            }
        }
    }
}

/*
 * Lists every RefundScenario as a clickable item. A click passes that scenario to the
 * activity-scoped RefundViewModel, which the parent fragment has already created with its factory.
 */
package devmode.refund

import androidx.fragment.app.activityViewModels
import app.ui.loading.ActionListFragment
import app.ui.loading.RefundScenario

class RefundScenarioFragment : ActionListFragment() {

    private val viewModel: RefundViewModel by activityViewModels()

    override fun populate() {
        val context = context ?: return
        RefundScenario.values().forEach { scenario ->
            addItem(scenario) {
                viewModel.handleScenario(scenario, context)
            }
        }
    }
}

/*
 * Hosts the activation screen: it inflates its layout, supplies the bottom-sheet content, and
 * forwards each ActivationState from the activity-scoped ActivationViewModel to the base class's
 * onActivationState. Because the ViewModel is scoped to the activity, the sheet content reaches
 * the same instance. On view creation it subscribes first, then restarts activation.
 */
package app.activation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationBottomSheetContent
import qrc.activation.ActivationController
import qrc.activation.ActivationState
import qrc.activation.TelvaVoFragmentBase
import resources.LayoutIds

open class ActivationFragment : TelvaVoFragmentBase() {

    /**
     * This factory builds the shared instance, and other users in the same activity get that
     * instance back from the store.
     */
    private val viewModel by activityViewModels<ActivationViewModel> {
        ActivationViewModel.ActivationViewModelFactory()
    }

    private fun dispatchState(state: ActivationState) {
        onActivationState(state)
    }

    private val stateObserver = Observer<ActivationState> { state ->
        dispatchState(state)
    }

    private val controller: ActivationController = createActivationController()

    companion object;

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ) = inflater.inflate(LayoutIds.activation, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.activationState.observe(viewLifecycleOwner, stateObserver)
        viewModel.restartActivation()
    }

    override fun createContent(): ActivationBottomSheetContent = ActivationSheetContent()
}

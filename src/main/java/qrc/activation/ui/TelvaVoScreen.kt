/*
 * Hosts the activation flow: it creates the activity-scoped ActivationViewModel with its factory,
 * passes activation state to handleState, and supplies a TelvaVoBottomSheet as its presenter.
 */
package qrc.activation.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import app.services.R
import com.torlatro.sdk.feature.qrc.ui.activation.TelvaVoBottomSheetBase
import qrc.activation.ActiveObservers
import qrc.activation.ActivationState

class TelvaVoScreen : ActiveObservers() {
    companion object {
        fun create(): TelvaVoScreen {
            return TelvaVoScreen()
        }
    }
    /**
     * Supplying the factory here makes this screen the one that creates the shared instance the
     * bottom sheet later reads.
     */
    private val viewModel by activityViewModels<ActivationViewModel>{ ActivationViewModel.ActivationViewModelFactory() }
    private val stateObserver = Observer<ActivationState> { state -> handleState(state) }
    override fun createPresenter(): TelvaVoBottomSheetBase = TelvaVoBottomSheet()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.qrc_activation_screen, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.activationState.observe(viewLifecycleOwner, stateObserver)
        // Runs on each view creation, so activation restarts whenever the view is rebuilt.
        viewModel.restartActivation()
    }
}

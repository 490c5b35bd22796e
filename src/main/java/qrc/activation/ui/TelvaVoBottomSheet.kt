/*
 * Displays the activation steps in a bottom sheet and forwards user actions to the activity-scoped
 * ActivationViewModel, including retry, cancel, progress, reader result and link clicks. It shows
 * error, countdown and ready states by observing the view model's activation state for as long as
 * its view exists.
 */
package qrc.activation.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.ui.activation.TelvaVoBottomSheetBase
import com.torlatro.sdk.feature.qrc.ui.activation.TelvaVoBottomSheetContentView
import qrc.activation.ActivationState
import qrc.activation.InfoLink

class TelvaVoBottomSheet : TelvaVoBottomSheetBase() {
    /**
     * No factory is passed here. This works only if TelvaVoScreen has already created the
     * shared instance in the activity.
     */
    private val viewModel: ActivationViewModel by activityViewModels()
    private val contentListener = object : TelvaVoBottomSheetContentView.Listener {
        override fun onLinkClicked(link: InfoLink) {
            startIntent(viewModel.openLink(link))
        }
    }

    /**
     * States other than Error, Countdown and Ready fall through to Unit and leave the sheet
     * unchanged.
     */
    private val stateObserver = Observer<ActivationState> { state ->
        when (state) {
            is ActivationState.Error -> showError(state.error)
            is ActivationState.Countdown -> showCountdown(state.seconds)
            is ActivationState.Ready -> showReady(state.ready)
            else -> Unit
        }
    }

    override fun createPresenter() = viewModel.createActivationState()

    override fun onRetry() {
        viewModel.startActivation()
    }

    override fun onCancel() {
        viewModel.onCancel()
    }

    override fun onProgress(progress: Int, retry: Boolean) {
        viewModel.onActivationProgress(progress, retry)
    }

    override fun onEnabled(enabled: Boolean) {
        viewModel.onReaderResult(enabled)
    }

    override val emptyAction = ActivationTexts

    /**
     * Built on first access, when requireContext can succeed, and bound to this sheet and its link
     * listener only once per fragment instance.
     */
    private val contentView by lazy {
        TelvaVoBottomSheetContentView.create(
            requireContext(), getString(ActivationTexts.productName), viewModel.getActivationName()
        ).apply { bind(this@TelvaVoBottomSheet, contentListener) }
    }

    override fun createContentView() = contentView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to viewLifecycleOwner, so the observer is removed when the view is destroyed and
        // added again if the view is recreated.
        viewModel.activationState.observe(viewLifecycleOwner, stateObserver)
    }
}

/*
 * Fills the activation bottom sheet and links its callbacks to the ActivationViewModel shared
 * across the activity. Start, cancel and reader results pass from the base class into the
 * ViewModel. The ViewModel's state comes back through onState, which shows an error, a countdown
 * or the ready view. Link clicks become intents that the ViewModel builds and this class launches.
 */
package app.activation

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationBottomSheetContent
import com.torlatro.sdk.feature.qrc.ui.activation.TelvaVoBottomSheetContentView
import illustration.IllustrationImage
import qrc.activation.ActivationLink
import qrc.activation.ActivationLinks
import qrc.activation.ActivationState
import qrc.activation.InfoLink
import resources.StringIds

class ActivationSheetContent : ActivationBottomSheetContent() {

    /**
     * No factory is given here, so this relies on ActivationFragment having already created the
     * instance in the activity's store; ActivationViewModel has no constructor that the default
     * factory could use.
     */
    private val viewModel by activityViewModels<ActivationViewModel>()

    private val stateObserver = Observer<ActivationState> { onState(it) }

    /**
     * Null and any other state subtype fall through to the empty branch and change nothing on
     * screen.
     */
    private fun onState(it: ActivationState?) {
        Log.i("###", "State is $it")
        when (it) {
            is ActivationState.Error -> showError(it.error)
            is ActivationState.Countdown -> showCountdown(it.seconds)
            is ActivationState.Ready -> showReady(it.ready)
            else -> {
            }
        }
    }

    private val sheetConfig = TelvaVoStyle.INSTANCE

    /**
     * Built on first use by createContentView, once a context exists; being lazy also means
     * resultListener, declared below, is already set when bind receives it.
     */
    private val contentView by lazy {
        TelvaVoBottomSheetContentView.create(
            requireContext(),
            getString(sheetConfig.hintRes),
            getString(sheetConfig.descriptionRes)
        ).apply {
            bind(this@ActivationSheetContent, resultListener)
        }
    }

    private val resultListener = object : TelvaVoBottomSheetContentView.Listener {
        override fun onLinkClicked(link: InfoLink) {
            launchIntent(viewModel.openLink(link))
        }
    }

    override fun onStartActivation() {
        viewModel.startActivation()
    }

    override fun onActivationProgress(progress: Int, indeterminate: Boolean) {
    }

    override fun onCancel() {
        viewModel.onCancel()
    }

    override fun createContentView(): View {
        return contentView
    }

    override fun onReaderResult(success: Boolean) {
        viewModel.onReaderResult(success)
    }

    override fun getStyle(): TelvaVoStyle {
        return sheetConfig
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.activationState.observe(viewLifecycleOwner, stateObserver)
    }

    override fun createLinks() = ActivationLinks(
        listOf(
            ActivationLink(
                StringIds.klarnaLabel,
                IllustrationImage.KLARNA_TORLATRO_2
            )
        )
    )
}

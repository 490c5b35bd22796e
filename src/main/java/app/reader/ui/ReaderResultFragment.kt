/*
 * Shows the outcome of pairing a card reader, success or a mapped error, and goes back
 * automatically after a timeout set by an integer resource. It observes the shared
 * ReaderSelectionViewModel. A success or error event updates the toolbar, image and title,
 * announces the result for accessibility and schedules a single delayed Handler message. Any other
 * event, or the view being destroyed, removes that pending message, so the automatic back press
 * fires only while a result is on screen.
 */
package app.reader.ui

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.transition.TransitionInflater
import accessibility.AccessibilityUtils
import app.reader.display.ReaderDisplayMapper
import livedata.asLiveData
import cardreader.feature.R
import cardreader.pairing.ReaderBonder
import reader.viewmodel.ReaderState.ReaderStateEvent
import java.util.concurrent.TimeUnit

class ReaderResultFragment : Fragment() {
    private lateinit var statusImage: ImageView
    private lateinit var titleText: TextView
    private lateinit var toolbar: Toolbar

    companion object {
        fun newInstance(): Fragment = ReaderResultFragment()
    }

    private val viewModel by activityViewModels<ReaderSelectionViewModel>()

    /**
     * Success and error events both arm the timeout; every other event cancels it, so moving away
     * from a result state stops the automatic back navigation.
     */
    private val stateObserver = Observer<ReaderStateEvent> {
        when (it) {
            is ReaderStateEvent.ReaderSuccessEvent -> {
                showSuccessState(it)
            }
            is ReaderStateEvent.ReaderErrorEvent -> {
                showErrorState(it)
            }
            else -> {
                cancelTimeout()
            }
        }
    }

    private fun showErrorState(event: ReaderStateEvent.ReaderErrorEvent) {
        // Only a rejected code and a confirm-code timeout get their own titles; every other bond
        // error falls back to the generic failure text.
        val string = when (event.error) {
            ReaderBonder.BondError.CodeRejected -> R.string.cardreader_detail_pairing_dialog_title_rejected
            ReaderBonder.BondError.ConfirmCodeTimeout -> R.string.cardreader_detail_pairing_dialog_title_timeout
            else -> R.string.cardreader_detail_pairing_dialog_title_failed
        }

        AccessibilityUtils.announce(AccessibilityUtils.getAccessibilityManager(requireContext()), getString(string))
        val readerInfo = ReaderDisplayMapper.map(event.model, event.device.color)
        toolbar.setTitle(readerInfo.titleRes)
        statusImage.setImageResource(R.drawable.ic_failed)
        titleText.setText(string)
        titleText.post { startPostponedEnterTransition() }
        // If a timeout is already pending, it is not re-armed, so repeated result events do not
        // push the back navigation later and the first deadline stands.
        if (!timeoutHandler.hasMessages(101010)) {
            val millis = resources.getInteger(R.integer.cardreader_pairing_result_timeout).toLong()
            timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(101010), millis)
        }
    }

    private fun showSuccessState(event: ReaderStateEvent.ReaderSuccessEvent) {
        val readerInfo = ReaderDisplayMapper.map(event.config.model, event.config.color)
        toolbar.setTitle(readerInfo.titleRes)
        statusImage.setImageResource(R.drawable.ic_success)
        val strId = R.string.cardreader_detail_pairing_dialog_title_success
        titleText.setText(strId)
        // The title is set before the transition is released, so the slide-in shows the final
        // text.
        titleText.post { startPostponedEnterTransition() }
        AccessibilityUtils.announce(AccessibilityUtils.getAccessibilityManager(requireContext()), getString(strId))
        if (!timeoutHandler.hasMessages(101010)) {
            val millis = resources.getInteger(R.integer.cardreader_pairing_result_timeout).toLong()
            timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(101010), millis)
        }
    }

    /**
     * Constructed during fragment creation, so the handler uses that thread's looper, and its
     * messages run handleTimeout there.
     */
    private val timeoutHandler = Handler(Handler.Callback(function = ::handleTimeout))

    // Message 101010 closes the screen once the result has been shown long enough
    private fun handleTimeout(msg: Message): Boolean {
        if (msg.what == 101010) {
            activity?.onBackPressed()
        }
        // Returning true marks every message as handled, whatever its code.
        return true
    }

    private fun cancelTimeout() {
        timeoutHandler.removeMessages(101010)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.screen_slide)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_reader_result, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        // Removing the pending message prevents a back press from firing after this view is gone.
        cancelTimeout()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Waits up to one second for a result event; the show methods release the transition once
        // the title has been posted.
        postponeEnterTransition(1L, TimeUnit.SECONDS)

        titleText = view.findViewById(R.id.titleText)
        statusImage = view.findViewById(R.id.statusImage)
        toolbar = view.findViewById(R.id.readerDetailToolbar)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        viewModel.state.asLiveData().observe(viewLifecycleOwner, stateObserver)
    }
}

/*
 * Shows the reader's update or wake-up progress during a payment by observing the state of the
 * activity-scoped PaymentViewModel. onViewCreated binds the views, reads whether the current
 * payment action offers alternatives, resets firstUpdate and subscribes with the view lifecycle,
 * so updates stop when the view is destroyed. dispatchState routes updating, rebooting and
 * waking-up events to one show method each and ignores every other state. The first updating event
 * after view creation or after a rebooting event gets a full refresh plus accessibility focus,
 * while later ones redraw the screen only on 5% steps. The close and alternate-payments buttons
 * both send CancelAction.
 */
package cardreader.ui

import accessibility.AccessibilityUtils
import actions.ActivityActions
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import cardreader.feature.LayoutIds
import cardreader.feature.ProgressColors
import cardreader.feature.StringIds
import cardreader.feature.ViewIds
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentViewModel
import java.util.concurrent.TimeUnit
import app.payment3.CardReaderPayment.PaymentAction
import app.payment3.CardReaderPayment.PaymentEventState
import app.reader.display.ReaderDisplayMapper

/**
 * Shows the card reader's progress and status, using the activity's PaymentViewModel
 */
class ReaderProgressFragment2 : PaymentFragment2() {

    /**
     * This is the same instance the host activity and its other fragments get through
     * activityViewModels, so all of them see one state stream.
     */
    private val viewModel: PaymentViewModel by activityViewModels()

    private lateinit var readerImage: ImageView
    private lateinit var titleText: TextView

    private lateinit var statusText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView

    private lateinit var alternatePaymentsButton: View
    private lateinit var alternatePaymentsLabel: View
    /**
     * Read once in onViewCreated, and false unless the current activity action is a Payment with
     * alternatives. Each show method uses it to show or hide the button and its label together.
     */
    private var alternatePaymentsEnabled = false
    /**
     * True until the first updating event after view creation or after a rebooting event, and
     * decides between showFirstProgressState and showProgressState.
     */
    private var firstUpdate = true
    
    /**
     * The last percentage that triggered a full refresh and announcement, so repeated events at
     * the same 5% step stay silent.
     */
    private var lastProgress = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Held at most one second, and onViewCreated releases it right after subscribing.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(LayoutIds.readerProgress, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        readerImage = view.findViewById(ViewIds.readerImage)
        progressBar = view.findViewById(ViewIds.progressBar)
        progressText = view.findViewById(ViewIds.progressText)
        titleText = view.findViewById(ViewIds.titleText)
        statusText = view.findViewById(ViewIds.statusText)

        alternatePaymentsLabel = view.findViewById(ViewIds.alternatePaymentsLabel)
        alternatePaymentsButton = view.findViewById(ViewIds.alternatePaymentsButton)
        alternatePaymentsButton.setOnClickListener(this::onAlternatePaymentsClicked)
        view.findViewById<View>(ViewIds.closeButton).setOnClickListener(this::onCloseClicked)
        val action = ActivityActions.currentAction(requireActivity())
        alternatePaymentsEnabled = (action as? CardReaderAction.Payment)?.hasAlternatives ?: false

        // Reset on every new view, so a recreated view starts again with the focus-moving first
        // update.
        firstUpdate = true
        // LiveData delivers its latest value once the view is started, so a state that is already
        // set is rendered straight away.
        viewModel.state.observe(viewLifecycleOwner, stateObserver)

        startPostponedEnterTransition()
    }

    /**
     * The reader is rebooting, so the screen shows an indeterminate bar, hides the percentage and
     * shows the ready status. firstUpdate is reset so that the next updating event redraws in full
     * and refocuses the title.
     */
    private fun showReadyState(state: PaymentEventState.ReaderRebootingEvent) {
        readerImage.setImageResource(ReaderDisplayMapper.map(
            state.reader.model, state.reader.color).imageRes
        )
        progressBar.isIndeterminate = true
        progressBar.progress = 0
        firstUpdate = true
        tintProgressBar(progressBar, ProgressColors.readyProgress)
        progressText.setVisibility(View.INVISIBLE)

        statusText.setText(StringIds.statusReady)
        statusText.setTextColor(ContextCompat.getColor(requireContext(), ProgressColors.readyStatusText))

        if (alternatePaymentsEnabled) {
            alternatePaymentsButton.setVisibility(View.VISIBLE)
            alternatePaymentsLabel.setVisibility(View.VISIBLE)
        } else {
            alternatePaymentsButton.setVisibility(View.GONE)
            alternatePaymentsLabel.setVisibility(View.GONE)
        }
    }

    /**
     * The bar and percentage text follow every event, but the rest of the screen and the spoken
     * announcement change only on a new nonzero multiple of 5. For example, 23 moves the bar only,
     * 25 refreshes and announces, and a second 25 does nothing more.
     */
    private fun showProgressState(state : PaymentEventState.ReaderUpdatingEvent) {
        progressBar.progress = state.updateProgress
        progressText.setText(getString(StringIds.progressPercent, state.updateProgress))
        
        // only update UI every 5%
        if (state.updateProgress % 5 == 0 && state.updateProgress != lastProgress && state.updateProgress != 0) {
            lastProgress = state.updateProgress
            
            readerImage.setImageResource(ReaderDisplayMapper.map(
                state.reader.model, state.reader.color).imageRes
            )

            progressBar.isIndeterminate = false
            tintProgressBar(progressBar, ProgressColors.activeProgress)
            progressText.setVisibility(View.VISIBLE)

            statusText.setText(StringIds.statusInProgress)
            statusText.setTextColor(ContextCompat.getColor(requireContext(), ProgressColors.activeStatusText))
            if (alternatePaymentsEnabled) {
                alternatePaymentsButton.setVisibility(View.VISIBLE)
                alternatePaymentsLabel.setVisibility(View.VISIBLE)
            } else {
                alternatePaymentsButton.setVisibility(View.GONE)
                alternatePaymentsLabel.setVisibility(View.GONE)
            }
            val manager = AccessibilityUtils.getAccessibilityManager(requireContext())
            AccessibilityUtils.announce(manager, getString(StringIds.progressPercent, state.updateProgress))
        }
    }
    
    /**
     * The reader is waking up, so this matches the ready state but uses the active colors and the
     * preparing status. Unlike showReadyState, it leaves firstUpdate unchanged.
     */
    private fun showPreparingState(state: PaymentEventState.WakingUpReaderEvent) {
        readerImage.setImageResource(ReaderDisplayMapper.map(
            state.reader.model, state.reader.color).imageRes
        )
        progressBar.isIndeterminate = true
        progressBar.progress = 0
        tintProgressBar(progressBar, ProgressColors.activeProgress)
        progressText.setVisibility(View.INVISIBLE)

        statusText.setText(StringIds.statusPreparing)
        statusText.setTextColor(ContextCompat.getColor(requireContext(), ProgressColors.activeStatusText))
        if (alternatePaymentsEnabled) {
            alternatePaymentsButton.setVisibility(View.VISIBLE)
            alternatePaymentsLabel.setVisibility(View.VISIBLE)
        } else {
            alternatePaymentsButton.setVisibility(View.GONE)
            alternatePaymentsLabel.setVisibility(View.GONE)
        }
    }
    
    /**
     * Full refresh for the first updating event whatever its percentage, followed by moving
     * accessibility focus to the title so a screen reader starts there. It does not set
     * lastProgress.
     */
    private fun showFirstProgressState(state : PaymentEventState.ReaderUpdatingEvent) {
        progressBar.progress = state.updateProgress
        progressText.setText(getString(StringIds.progressPercent, state.updateProgress))
        
        readerImage.setImageResource(ReaderDisplayMapper.map(
            state.reader.model, state.reader.color).imageRes
        )

        progressBar.isIndeterminate = false
        tintProgressBar(progressBar, ProgressColors.activeProgress)
        progressText.setVisibility(View.VISIBLE)

        statusText.setText(StringIds.statusInProgress)
        statusText.setTextColor(ContextCompat.getColor(requireContext(), ProgressColors.activeStatusText))
        if (alternatePaymentsEnabled) {
            alternatePaymentsButton.setVisibility(View.VISIBLE)
            alternatePaymentsLabel.setVisibility(View.VISIBLE)
        } else {
            alternatePaymentsButton.setVisibility(View.GONE)
            alternatePaymentsLabel.setVisibility(View.GONE)
        }

        // move accessibility focus to the title
        titleText.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
        titleText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
    }

    /**
     * Sends the same CancelAction as the close button.
     */
    private fun onAlternatePaymentsClicked(view: View) {
        handleAction(PaymentAction.CancelAction)
    }

    private fun onCloseClicked(view: View) {
        handleAction(PaymentAction.CancelAction)
    }

    /**
     * Tints both the progress and indeterminate drawables, and skips the work when the view tag
     * already holds this color resource. The tag stores the resource id, not the resolved color.
     */
    private fun tintProgressBar(bar: ProgressBar, @ColorRes color: Int) {
        if (bar.getTag(ViewIds.progressTintTag) == color) return
        val realColor = ContextCompat.getColor(bar.getContext(), color)

        val progressDrawable =
            androidx.core.graphics.drawable.DrawableCompat.wrap(bar.getProgressDrawable())
        val indeterminateDrawable =
            androidx.core.graphics.drawable.DrawableCompat.wrap(bar.getIndeterminateDrawable())

        androidx.core.graphics.drawable.DrawableCompat.setTint(progressDrawable, realColor)
        androidx.core.graphics.drawable.DrawableCompat.setTint(indeterminateDrawable, realColor)
        bar.setTag(ViewIds.progressTintTag, color)
    }

    /**
     * The parameter is nullable to match the observer's input. Null and any state not listed fall
     * through the when without changing the screen.
     */
    private fun dispatchState(state: PaymentEventState?) {
        when (state) {
            is PaymentEventState.ReaderUpdatingEvent -> {
                if (firstUpdate) {
                    firstUpdate = false
                    showFirstProgressState(state)
                } else {
                    showProgressState(state)
                }
            }
            is PaymentEventState.ReaderRebootingEvent -> showReadyState(state)
            is PaymentEventState.WakingUpReaderEvent -> showPreparingState(state)
        }
    }

    /**
     * Held in a field so this one observer instance is what gets registered against the view
     * lifecycle.
     */
    private val stateObserver = Observer<PaymentEventState> { state ->
        dispatchState(state)
    }

    /**
     * The companion is itself a () -> ReaderProgressFragment2 factory, and each call creates a new
     * fragment.
     */
    companion object: () -> ReaderProgressFragment2 by { ReaderProgressFragment2() }
}

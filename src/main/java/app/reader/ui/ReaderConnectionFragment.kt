/*
 * Shows a card reader's connection progress in one of three screen states (connecting, finalizing,
 * stop-advertise), driven by state events from a view model shared at activity scope. Each event
 * switches the visible group with a layout transition and an accessibility announcement. It also
 * sets the reader's image, title and shared element names. While a shared element enter transition
 * is running, the switch is held in pendingAction and run by the transition listener when that
 * transition ends or is cancelled. The enter transition is postponed in onViewCreated and started
 * from a post on the reader image once showReader has run.
 */
package app.reader.ui

import accessibility.AccessibilityUtils
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.Observer
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import cardreader.feature.LayoutIds
import cardreader.feature.StringIds
import cardreader.feature.TransitionIds
import cardreader.feature.ViewIds
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import app.reader.display.ReaderDisplayMapper
import java.util.concurrent.TimeUnit
import livedata.StateLiveDataAdapter
import reader.viewmodel.ReaderState

class ReaderConnectionFragment :
    Fragment(),
    SharedElementFragment {

    companion object {
        fun createInstance(): Fragment = ReaderConnectionFragment()
    }

    /**
     * Scoped to the activity's ViewModelStore, so fragments of the same activity that request this
     * class from that store get the same instance and state.
     */
    private val viewModel: ReaderSelectionViewModel by createViewModelLazy(
        ReaderSelectionViewModel::class,
        storeProducer = { requireActivity().viewModelStore },
        factoryProducer = { requireActivity().defaultViewModelProviderFactory },
    )

    private lateinit var contentRoot: ConstraintLayout
    private lateinit var readerImage: ImageView
    private lateinit var connectingGroup: Group
    private lateinit var finalizingGroup: Group
    private lateinit var stopAdvertiseGroup: Group
    private lateinit var doneButton: Button
    private lateinit var animatedBackground: View
    private lateinit var dimBackground: View
    private lateinit var toolbar: Toolbar

    private lateinit var connectingTransition: Transition
    private lateinit var finalizingTransition: Transition
    private lateinit var finalizingReverseTransition: Transition
    private lateinit var stopAdvertiseTransition: Transition

    // State change deferred until the running shared element transition has finished.
    private var pendingAction: (() -> Unit)? = null
    /**
     * Set in onTransitionOut and cleared by the shared transition listener. While it is true, the
     * state handlers defer their visibility switch instead of running it.
     */
    private var transitionPending: Boolean = false
    /**
     * Grows by two names for each reader code shown and is never cleared, so getSharedElementNames
     * returns the names of every reader shown since creation.
     */
    private val transitionNames = mutableSetOf<String>()

    private val sharedTransitionListener = object : TransitionListenerAdapter() {
        override fun onTransitionCancel(transition: Transition) {
            super.onTransitionCancel(transition)
            resetTransitionState()
        }

        override fun onTransitionEnd(transition: Transition) {
            super.onTransitionEnd(transition)
            resetTransitionState()
        }

        // Hides the backgrounds used only by the shared element animation, then runs the deferred
        // switch. pendingAction is invoked before transitionPending is reset, so it still runs
        // while the flag is true, but the show methods do not check the flag.
        private fun resetTransitionState() {
            dimBackground.visibility = View.INVISIBLE
            animatedBackground.visibility = View.INVISIBLE
            pendingAction?.invoke()
            pendingAction = null
            transitionPending = false
        }
    }

    /**
     * A null event, or any subtype not listed, matches no branch and is ignored.
     */
    private val stateObserver =
        Observer<ReaderState.ReaderStateEvent?> {
            when (it) {
                is ReaderState.ReaderStateEvent.ConnectingEvent -> {
                    handleConnectingState(it)
                }

                is ReaderState.ReaderStateEvent.FinalizingEvent -> {
                    handleFinalizingState(it)
                }

                is ReaderState.ReaderStateEvent.StopAdvertiseEvent -> {
                    handleStopAdvertiseState(it)
                }
            }
        }

    @JvmName("selectionViewModel") private fun getViewModel(): ReaderSelectionViewModel = viewModel

    /**
     * Only one deferred switch is kept: a later event during the same transition replaces
     * pendingAction. showReader always runs at once, so the image, title and transition names are
     * in place before the enter transition starts.
     */
    private fun handleStopAdvertiseState(stopAdvertiseEvent: ReaderState.ReaderStateEvent.StopAdvertiseEvent) {
        if (transitionPending) {
            pendingAction = {
                showStopAdvertise()
            }
        } else {
            showStopAdvertise()
        }
        showReader(stopAdvertiseEvent.info.code, stopAdvertiseEvent.model, stopAdvertiseEvent.info.color)
    }

    private fun handleConnectingState(connectingEvent: ReaderState.ReaderStateEvent.ConnectingEvent) {
        if (transitionPending) {
            pendingAction = {
                showConnecting()
            }
        } else {
            showConnecting()
        }
        showReader(connectingEvent.info.code, connectingEvent.model, connectingEvent.info.color)
    }

    /**
     * A deferred switch uses the reverse finalizing transition, and an immediate switch uses the
     * forward one. For example, a FinalizingEvent arriving mid-animation stores
     * showFinalizing(true), which later animates with finalizingReverseTransition.
     */
    private fun handleFinalizingState(finalizingEvent: ReaderState.ReaderStateEvent.FinalizingEvent) {
        if (transitionPending) {
            pendingAction = {
                showFinalizing(true)
            }
        } else {
            showFinalizing(false)
        }
        showReader(finalizingEvent.info.code, finalizingEvent.model, finalizingEvent.info.color)
    }

    private fun showStopAdvertise() {
        // Ends any group transition still running, so the new one captures a settled layout rather
        // than a half-animated one.
        TransitionManager.endTransitions(contentRoot)
        // Captures the current scene; the visibility changes below are then animated with
        // stopAdvertiseTransition.
        TransitionManager.beginDelayedTransition(contentRoot, stopAdvertiseTransition)
        connectingGroup.visibility = View.INVISIBLE
        finalizingGroup.visibility = View.INVISIBLE
        stopAdvertiseGroup.visibility = View.VISIBLE
        // Only the stop-advertise state enables the done button; the other two states disable it.
        doneButton.isEnabled = true
        AccessibilityUtils.announce(AccessibilityUtils.getAccessibilityManager(requireContext()), getString(StringIds.stopAdvertiseAnnouncement))
        updateConstraints()
    }

    private fun showConnecting() {
        TransitionManager.endTransitions(contentRoot)
        TransitionManager.beginDelayedTransition(contentRoot, connectingTransition)
        connectingGroup.visibility = View.VISIBLE
        finalizingGroup.visibility = View.INVISIBLE
        stopAdvertiseGroup.visibility = View.INVISIBLE
        doneButton.isEnabled = false
        AccessibilityUtils.announce(AccessibilityUtils.getAccessibilityManager(requireContext()), getString(StringIds.connectingAnnouncement))
        updateConstraints()
    }

    /**
     * The flag only selects which inflated transition animates the same visibility change.
     */
    private fun showFinalizing(reverseTransition: Boolean) {
        val transition = if (reverseTransition) finalizingReverseTransition else finalizingTransition
        TransitionManager.endTransitions(contentRoot)
        TransitionManager.beginDelayedTransition(contentRoot, transition)
        connectingGroup.visibility = View.INVISIBLE
        finalizingGroup.visibility = View.VISIBLE
        stopAdvertiseGroup.visibility = View.INVISIBLE
        doneButton.isEnabled = false
        AccessibilityUtils.announce(AccessibilityUtils.getAccessibilityManager(requireContext()), getString(StringIds.finalizingAnnouncement))
        updateConstraints()
    }

    private fun showReader(
        code: String,
        model: ReaderModel,
        color: ReaderColor,
    ) {
        val display = ReaderDisplayMapper.map(model, color)
        // The names are keyed by reader code, so code "A1" gives "readerImage-A1" and
        // "readerItemContainer-A1". Shared element mapping pairs views by these names across
        // fragments.
        val readerImageName = "readerImage-$code"
        val readerItemContainerName = "readerItemContainer-$code"
        ViewCompat.setTransitionName(readerImage, readerImageName)
        ViewCompat.setTransitionName(animatedBackground, readerItemContainerName)
        transitionNames.add(readerImageName)
        transitionNames.add(readerItemContainerName)
        toolbar.setTitle(display.titleRes)
        readerImage.setImageResource(display.imageRes)
        // Posting queues the start behind the pending image update instead of starting the
        // postponed enter transition synchronously.
        readerImage.post {
            startPostponedEnterTransition()
        }
    }

    /**
     * Each Group re-applies its own visibility to the views it references, so the changes made
     * just before take effect in the coming layout.
     */
    private fun updateConstraints() {
        connectingGroup.updatePreLayout(contentRoot)
        finalizingGroup.updatePreLayout(contentRoot)
        stopAdvertiseGroup.updatePreLayout(contentRoot)
    }

    override fun getSharedElementNames(): Set<String> = transitionNames

    /**
     * Uses the transition specific to ReaderFragment when that class is passed, and the default
     * one otherwise. Both get the listener that flushes pendingAction. Setting transitionPending
     * here makes events that arrive afterwards wait for that transition.
     */
    override fun onTransitionOut(c1: Class<out Fragment?>) {
        super.onTransitionOut(c1)
        val inflater = TransitionInflater.from(requireContext())
        if (c1 == ReaderFragment::class.java) {
            sharedElementEnterTransition = inflater.inflateTransition(TransitionIds.sharedElementFromReader).addListener(sharedTransitionListener)
        } else {
            sharedElementEnterTransition = inflater.inflateTransition(TransitionIds.sharedElementDefault).addListener(sharedTransitionListener)
        }
        transitionPending = true
    }

    /**
     * Keeps both animation backgrounds hidden whenever this fragment is the one transitioning in.
     */
    override fun onTransitionIn(c1: Class<out Fragment?>) {
        super.onTransitionIn(c1)
        dimBackground.visibility = View.INVISIBLE
        animatedBackground.visibility = View.INVISIBLE
    }

    /**
     * All state and exit transitions are inflated once here and reused for every state switch in
     * this fragment's life.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = TransitionInflater.from(requireContext())
        connectingTransition = inflater.inflateTransition(TransitionIds.connecting)
        finalizingTransition = inflater.inflateTransition(TransitionIds.finalizing)
        finalizingReverseTransition = inflater.inflateTransition(TransitionIds.finalizingReverse)
        stopAdvertiseTransition = inflater.inflateTransition(TransitionIds.stopAdvertise)
        exitTransition = inflater.inflateTransition(TransitionIds.exit)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(LayoutIds.readerConnection, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Holds the enter transition until showReader's post starts it; the one-second timeout
        // starts it anyway if no state event arrives in time.
        postponeEnterTransition(1L, TimeUnit.SECONDS)
        contentRoot = view.findViewById(ViewIds.contentRoot)
        readerImage = view.findViewById(ViewIds.readerImage)
        connectingGroup = view.findViewById(ViewIds.connectingGroup)
        finalizingGroup = view.findViewById(ViewIds.finalizingGroup)
        stopAdvertiseGroup = view.findViewById(ViewIds.stopAdvertiseGroup)
        doneButton = view.findViewById(ViewIds.doneButton)
        animatedBackground = view.findViewById(ViewIds.animatedBackground)
        dimBackground = view.findViewById(ViewIds.dimBackground)
        toolbar = view.findViewById(ViewIds.toolbar)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
        // All three groups stay hidden until the first state event selects one.
        connectingGroup.visibility = View.INVISIBLE
        finalizingGroup.visibility = View.INVISIBLE
        stopAdvertiseGroup.visibility = View.INVISIBLE
        doneButton.setOnClickListener {
            getViewModel().dispatch(ReaderState.ReaderAction.Done)
        }
        // Observing with viewLifecycleOwner ties the observer to this view, so it is removed when
        // the view is destroyed, and a new view receives the current state again.
        StateLiveDataAdapter
            .asLiveData(getViewModel().state)
            .observe(viewLifecycleOwner, stateObserver)
    }
}

/*
 * Shows the confirm screen for a selected card reader by observing the activity-scoped view
 * model's state and filling the toolbar title, reader image, colour overlay and code text. It also
 * starts the check and overlay animators and announces the code for accessibility. Enter and
 * shared-element transitions share one listener: while a transition is pending (hasTransition),
 * the reveal of the description is stored in onConfirmAction and runs only when that transition
 * ends or is cancelled. Every transition name given to the reader image is collected in
 * confirmedCodes, which is reported as the shared element names. The enter transition is postponed
 * in onViewCreated and started once the views have been filled.
 */
package app.reader.ui

import android.animation.Animator
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import accessibility.AccessibilityUtils
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.vectordrawable.graphics.drawable.AnimatorInflaterCompat
import cardreader.R
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import app.reader.display.ReaderDisplayMapper
import java.util.concurrent.TimeUnit
import livedata.asLiveData
import reader.viewmodel.ReaderState
import reader.viewmodel.ReaderState.ReaderAction
import reader.viewmodel.ReaderState.ReaderStateEvent

internal class ReaderConfirmFragment : Fragment(), SharedElementFragment {

    private lateinit var contentRoot: ViewGroup
    private lateinit var readerImage: ImageView
    private lateinit var readerOverlayImage: ImageView
    private lateinit var codeText: TextView
    private lateinit var descriptionText: TextView
    private lateinit var confirmCodeText: TextView
    private lateinit var toolbar: Toolbar
    private lateinit var readerConfirmImage: ImageView
    /**
     * Both animators are loaded in onViewCreated, retargeted and restarted on each state update,
     * and detached and cancelled in onDestroyView.
     */
    private var confirmAnimator: Animator? = null
    private var overlayAnimator: Animator? = null

    /**
     * Set in onCreate and onTransitionOut, and cleared only by the transition listener; it decides
     * whether the description reveal runs now or waits.
     */
    private var hasTransition: Boolean = false
    /**
     * Deferred reveal of the description; it runs at most once per pending transition, because
     * reset clears it after invoking it.
     */
    private var onConfirmAction: (() -> Unit)? = null

    private val viewModel: ReaderSelectionViewModel by activityViewModels()

    /**
     * Each transition name set on readerImage is added here, and repeats are absorbed by the set.
     */
    private val confirmedCodes = mutableSetOf<String>()

    private val stateObserver = Observer<ReaderState.ReaderStateEvent> {
        onStateChanged(it)
    }

    /**
     * Returns the live set itself, so names added later are visible to whoever holds this
     * reference.
     */
    override fun getSharedElementNames(): Set<String> = confirmedCodes

    @DrawableRes
    private fun color(color: ReaderColor) = when (color) {
        ReaderColor.Black -> R.drawable.charcoal
        ReaderColor.Ocean -> R.drawable.cobalt
        else -> R.drawable.streetsblue
    }

    /**
     * Used by both the enter transition and the shared-element enter transition; end and cancel
     * both flush the deferred action so it never stays pending.
     */
    private val transitionListener = object : TransitionListenerAdapter() {
        override fun onTransitionEnd(transition: Transition) {
            super.onTransitionEnd(transition)
            reset()
        }

        override fun onTransitionCancel(transition: Transition) {
            super.onTransitionCancel(transition)
            reset()
        }

        // Invokes the action before clearing it, so a second callback for the same transition,
        // such as a cancel followed by an end, finds nothing left to run.
        private fun reset() {
            onConfirmAction?.invoke()
            onConfirmAction = null
            hasTransition = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = TransitionInflater.from(requireContext())
        enterTransition = inflater.inflateTransition(R.transition.preparing)
            .addListener(transitionListener)

        // The exit transition has no listener, so finishing it does not touch hasTransition or
        // onConfirmAction.
        exitTransition = inflater.inflateTransition(R.transition.reading)
        hasTransition = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.reader_confirm, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Listeners are removed before cancelling, so cancelling fires no listener callbacks after
        // the views are gone.
        confirmAnimator?.removeAllListeners()
        confirmAnimator?.cancel()
        overlayAnimator?.removeAllListeners()
        overlayAnimator?.cancel()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The enter transition waits until updateReaderViews calls startPostponedEnterTransition,
        // or for one second at most if no state arrives.
        postponeEnterTransition(1, TimeUnit.SECONDS)
        contentRoot = view.findViewById(R.id.root)
        readerImage = view.findViewById(R.id.image_reader)
        // The overlay and the check image start fully transparent.
        readerOverlayImage = view.findViewById<ImageView>(R.id.image_overlay).apply {
            alpha = 0f
        }
        codeText = view.findViewById(R.id.text_code)
        descriptionText = view.findViewById(R.id.text_description)
        confirmCodeText = view.findViewById(R.id.text_code_sr)
        readerConfirmImage = view.findViewById<ImageView>(R.id.image_confirm).apply {
            alpha = 0f
        }
        confirmAnimator = AnimatorInflaterCompat.loadAnimator(
            requireContext(),
            R.animator.animated_vector_anim_confirm_avd
        )

        overlayAnimator = AnimatorInflaterCompat.loadAnimator(
            requireContext(),
            R.animator.animated_vector_anim_color_avd
        )

        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        // Tied to viewLifecycleOwner, so no updates reach the lateinit views after onDestroyView.
        viewModel.state.asLiveData().observe(viewLifecycleOwner, stateObserver)
    }

    private fun onStateChanged(readerState: ReaderState.ReaderStateEvent) {
        // Any other event type is ignored.
        when (readerState) {
            is ReaderStateEvent.ReaderConnectedEvent -> showConfirmingState(readerState)
            is ReaderStateEvent.ReaderCodeEvent -> showConfirmedState(readerState)
        }
    }

    /**
     * Leaving toward target installs a shared-element enter transition carrying the shared
     * listener and marks a transition as pending again.
     */
    override fun onTransitionOut(target: Class<out Fragment>) {
        super.onTransitionOut(target)
        sharedElementEnterTransition = TransitionInflater.from(requireContext())
            .inflateTransition(R.transition.reading_to_confirm)
            .addListener(transitionListener)
        hasTransition = true
    }

    /**
     * Hides the check, overlay and code text when this fragment is the transition target.
     */
    override fun onTransitionIn(target: Class<out Fragment>) {
        super.onTransitionIn(target)
        readerConfirmImage.visibility = View.INVISIBLE
        readerOverlayImage.visibility = View.INVISIBLE
        codeText.visibility = View.INVISIBLE
    }

    private fun showConfirmingState(readerState: ReaderStateEvent.ReaderConnectedEvent) {
        // If a transition is still running, the reveal waits for the listener; otherwise the
        // description is shown immediately.
        if (hasTransition) {
            onConfirmAction = ::performConfirmCode
        } else {
            performConfirmCode()
        }

        // Only the connected event dispatches Confirm; the code event further down does not.
        viewModel.dispatch(ReaderAction.Confirm)
        updateReaderViews(readerState.model, readerState.code, readerState.info.color)
        setReaderImageTransition(
            readerState.info.transitionName,
            readerState.model,
            readerState.info.color
        )
    }

    private fun showConfirmedState(readerState: ReaderStateEvent.ReaderCodeEvent) {

        // Uses the same deferral as showConfirmingState but dispatches no action.
        if (hasTransition) {
            onConfirmAction = ::performConfirmCodeOnReader
        } else {
            performConfirmCodeOnReader()
        }
        updateReaderViews(readerState.model, readerState.code, readerState.info.color)
        setReaderImageTransition(
            readerState.info.transitionName,
            readerState.model,
            readerState.info.color
        )
    }

    private fun performConfirmCode() {
        descriptionText.visibility = View.VISIBLE

    }

    private fun performConfirmCodeOnReader() {
        descriptionText.visibility = View.VISIBLE
    }

    private fun setReaderImageTransition(
        suffix: String,
        model: ReaderModel,
        color: ReaderColor
    ) {
        // For example, the suffix "a1" gives the name "readerImage-a1".
        val transition = "readerImage-${suffix}"
        ViewCompat.setTransitionName(readerImage, transition)
        confirmedCodes.add(transition)
    }

    private fun updateReaderViews(
        model: ReaderModel,
        code: String,
        color: ReaderColor
    ) {
        // Each state update restarts the check animation on the check image.
        readerConfirmImage.setImageResource(R.drawable.ic_check)
        confirmAnimator?.apply { setTarget(readerConfirmImage) }?.start()
        val readerDisplay = ReaderDisplayMapper.map(model, color)
        toolbar.setTitle(readerDisplay.titleRes)
        // Converts 18dp to pixels for the current density, so a density of 2.0 gives 36px, which
        // is then applied in pixel units.
        val textSize =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 18f,
                resources.displayMetrics
            )
        codeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        codeText.text = code
        // Posted so the postponed enter transition starts only after the views above have been
        // updated.
        contentRoot.post {
            startPostponedEnterTransition()
        }
        readerImage.setImageResource(readerDisplay.imageRes)

        // Picks the overlay drawable from the reader colour via color().
        @DrawableRes val overlayColor = this.color(color)

        readerOverlayImage.setImageResource(overlayColor)
        readerOverlayImage.contentDescription = getString(readerDisplay.titleRes)
        overlayAnimator?.apply { setTarget(readerOverlayImage) }?.start()

        //spoken-digits
        val announcement =
            String.format(getString(R.string.code_accessibility), code.replace(".".toRegex(), "$0 "))
        // The regex matches every character and "$0 " appends a space after each one, so "1234"
        // becomes "1 2 3 4 " and is read digit by digit inside the code_accessibility format.
        confirmCodeText.contentDescription = announcement
        // The same text is stored as the content description above and also announced right away.
        AccessibilityUtils.announce(AccessibilityUtils.getAccessibilityManager(requireContext()), announcement)
    }

    companion object {
        fun newInstance(): Fragment {
            return ReaderConfirmFragment()
        }
    }
}

/*
 * Guides the user through powering on a card reader and putting it into pair mode. State events
 * from the shared view model switch the scene container between a power-on scene and a pair-mode
 * scene, and each step has its own drawable animation over the reader image. onCreate inflates the
 * transitions, and onViewCreated binds views, scenes and drawables before attaching the observer,
 * because the handlers use all of them. Each event tags the reader image with a model-based
 * transition name, records it for getSharedElementNames and resumes the postponed enter
 * transition. Only ReaderModel.DatecsV1 is handled, and every other model throws AssertionError.
 */
package app.reader.ui

import android.animation.Animator
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.AnimatorInflaterCompat

import accessibility.AccessibilityUtils

import cardreader.feature.R

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

import java.util.concurrent.TimeUnit

import livedata.StateLiveDataAdapter

import app.reader.display.ReaderDisplayMapper
import reader.viewmodel.ReaderState

class ReaderPairingFragment : Fragment(), SharedElementFragment {
    private lateinit var readerImage: ImageView
    private lateinit var toolbar: Toolbar
    private lateinit var powerOnAnimTop: ImageView
    private lateinit var powerOnAnimSide: ImageView
    private lateinit var readerImageOverlay: ImageView
    private lateinit var readerImageBluetoothIcon: ImageView

    private lateinit var sceneContainer: ViewGroup
    private lateinit var scenePowerOn: Scene
    private lateinit var scenePairMode: Scene
    private lateinit var powerOnTransition: Transition
    private lateinit var pairModeTransition: Transition

    private var powerOnAnimator: Animator? = null
    /**
     * Nullable because AnimatedVectorDrawableCompat.create can return null, and every use goes
     * through ?. so a missing drawable just skips its animation.
     */
    private var readerOverlayDrawable: AnimatedVectorDrawableCompat? = null
    private var powerOnDrawable: AnimatedVectorDrawableCompat? = null
    /**
     * The LinkedHashSet keeps insertion order and drops repeats, so two events for the same model
     * add one entry while names from different models accumulate.
     */
    private val shownImageNames: MutableSet<String> = LinkedHashSet()

    private val viewModel: ReaderSelectionViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Holds the enter transition for up to one second so the reader image can get its
        // transition name and picture first; the readerImage.post callbacks in the handlers
        // release it sooner.
        postponeEnterTransition(1, TimeUnit.SECONDS)

        readerImage = view.findViewById(R.id.reader_image)
        readerImageOverlay = view.findViewById(R.id.reader_image_overlay)
        readerImageBluetoothIcon = view.findViewById(R.id.reader_image_bluetooth_icon)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener(this::onNavigateBack)

        powerOnAnimTop = view.findViewById(R.id.power_on_anim_top)
        powerOnAnimSide = view.findViewById(R.id.power_on_anim_side)

        sceneContainer = view.findViewById(R.id.scene_container)
        val contentPowerOn = layoutInflater.inflate(R.layout.scene_power_on, sceneContainer, false)
        contentPowerOn.findViewById<Button>(R.id.scene_action_button).setOnClickListener(this::onPairModeStarted)

        val contentPairMode = layoutInflater.inflate(R.layout.scene_pair_mode, sceneContainer, false)
        contentPairMode.findViewById<Button>(R.id.scene_action_button).setOnClickListener(this::onPowerOnStarted)

        // getSceneForLayout caches one Scene per layout id on the container, so the identity
        // checks against getCurrentScene in the handlers compare the same objects.
        scenePowerOn = Scene.getSceneForLayout(sceneContainer, R.layout.scene_power_on, requireContext())
        scenePairMode = Scene.getSceneForLayout(sceneContainer, R.layout.scene_pair_mode, requireContext())

        powerOnAnimator = AnimatorInflaterCompat.loadAnimator(requireContext(), R.animator.power_on)
        readerOverlayDrawable = AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.avd_reader_overlay)
        powerOnDrawable = AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.avd_power_on)

        // Every animated layer starts hidden, and the state handlers fade in only the layers for
        // the current step.
        powerOnAnimTop.alpha = 0f
        powerOnAnimSide.alpha = 0f

        readerImageOverlay.alpha = 0f
        readerImageBluetoothIcon.alpha = 0f

        // Attached last because the handlers touch every lateinit field set above.
        StateLiveDataAdapter.asLiveData(viewModel.state).observe(viewLifecycleOwner, stateObserver)
    }

    private val stateObserver = Observer<ReaderState.ReaderStateEvent> { event ->
        when (event) {
            is ReaderState.ReaderStateEvent.PowerOnEvent -> showPowerOnState(event)
            is ReaderState.ReaderStateEvent.PairModeEvent -> showPairModeState(event)
        }
    }

    private fun showPairModeState(
        event: ReaderState.ReaderStateEvent.PairModeEvent
    ) {
        // The name joins the prefix and the model's string form, so the shared element matches per
        // model.
        val imageTransitionName = "readerImage-" + event.model
        shownImageNames.add(imageTransitionName)

        ViewCompat.setTransitionName(readerImage, imageTransitionName)

        // Read before the next line, because from there on the local resources shadows
        // Fragment.resources and refers to the mapper result.
        val duration = resources.getInteger(R.integer.reader_animation_duration).toLong()
        val resources = ReaderDisplayMapper.map(event.model, ReaderColor.Unknown)
        val model = event.model
        when (model) {
            ReaderModel.DatecsV1 -> {
                // Starts the pair-mode overlay and stops the power-on layer, hiding its views, so
                // only one step's visuals are shown.
                startOverlayAnimation(duration)
                stopPowerOnAnimation()

                powerOnAnimTop.alpha = 0f
                powerOnAnimSide.alpha = 0f

                toolbar.setTitle(resources.titleRes)
                readerImage.setImageResource(resources.imageRes)
                readerImage.contentDescription = getString(resources.titleRes)

                // Posting defers resuming the enter transition until after the new image has been
                // laid out.
                readerImage.post { startPostponedTransition() }

                // The enter action runs after the scene's layout is inflated into the container,
                // and both scenes share that container as sceneRoot. So lookups through
                // scenePowerOn.sceneRoot find views of the pair-mode layout just entered.
                scenePairMode.setEnterAction {
                    // Setup instruction text
                    val instructionsText = scenePowerOn.sceneRoot.findViewById<TextView>(R.id.scene_instructions)
                    when (event.model) {
                        ReaderModel.DatecsV1 -> {
                            setInstructionText(instructionsText)
                            AccessibilityUtils.focusAndAnnounce(scenePowerOn.sceneRoot.findViewById<View>(R.id.scene_title))

                            // A freshly inflated scene layout has no listener on its button, so
                            // the confirm handler must be attached on every entry.
                            val paringButton = scenePairMode.sceneRoot.findViewById<Button>(R.id.scene_action_button)
                            paringButton.setOnClickListener(this::onPairModeConfirmed)
                        }
                        else -> throw AssertionError("Not supported model ${event.model}")
                    }

                }

                // Coming from power-on animates with pairModeTransition, and re-entering pair mode
                // swaps with no transition. Any other case, such as the first event, uses the
                // TransitionManager default.
                val currentScene = Scene.getCurrentScene(sceneContainer)
                when (currentScene) {
                    scenePowerOn -> TransitionManager.go(scenePairMode, pairModeTransition)
                    scenePairMode -> TransitionManager.go(scenePairMode, null)
                    else -> TransitionManager.go(scenePairMode)
                }
            }
            else -> throw AssertionError("Not supported model ${event.model}")
        }
    }

    private fun startPostponedTransition() {
        startPostponedEnterTransition()
    }

    private fun onPairModeConfirmed(view: View) {
        viewModel.dispatch(ReaderState.ReaderAction.Confirm)
    }

    private fun showPowerOnState(
        event: ReaderState.ReaderStateEvent.PowerOnEvent
    ) {
        val imageTransitionName = "readerImage-" + event.model
        shownImageNames.add(imageTransitionName)

        ViewCompat.setTransitionName(readerImage, imageTransitionName)

        val duration = resources.getInteger(R.integer.reader_animation_duration).toLong()
        val resources = ReaderDisplayMapper.map(event.model, ReaderColor.Unknown)
        when (event.model) {
            ReaderModel.DatecsV1 -> {
                // Mirror of the pair-mode handler: start the power-on drawable, then stop and hide
                // the overlay layers.
                startPowerOnAnimation(duration)

                stopOverlayAnimations()
                readerImageOverlay.alpha = 0f
                readerImageBluetoothIcon.alpha = 0f

                toolbar.setTitle(resources.titleRes)
                readerImage.setImageResource(resources.imageRes)
                readerImage.contentDescription = getString(resources.titleRes)

                readerImage.post { startPowerOnPostponedTransition() }

                // In the power-on step the instructions stay invisible and hidden from
                // accessibility, and the button sends Confirm.
                scenePowerOn.setEnterAction {
                    // Setup instruction text
                    val instructionsText = scenePowerOn.sceneRoot.findViewById<TextView>(R.id.scene_instructions)
                    instructionsText.visibility = View.INVISIBLE
                    AccessibilityUtils.hideFromAccessibility(instructionsText)

                    scenePowerOn.sceneRoot.findViewById<Button>(R.id.scene_action_button)
                        .setOnClickListener(this::onPowerOnConfirmed)
                }

                // Same three-way choice as in pair mode, with powerOnTransition used only when
                // coming from the pair-mode scene.
                val currentScene = Scene.getCurrentScene(sceneContainer)
                when (currentScene) {
                    scenePairMode -> TransitionManager.go(scenePowerOn, powerOnTransition)
                    scenePowerOn -> TransitionManager.go(scenePowerOn, null)
                    else -> TransitionManager.go(scenePowerOn)
                }
            }
            else -> throw AssertionError("Not supported model ${event.model}")
        }
    }

    private fun startPowerOnPostponedTransition() {
        startPostponedEnterTransition()
    }

    private fun onPowerOnConfirmed(view: View) {
        viewModel.dispatch(ReaderState.ReaderAction.Confirm)
    }

    private fun onNavigateBack(view: View) {
        activity?.onBackPressed()
    }

    private fun onPairModeStarted(view: View) {
        viewModel.dispatch(ReaderState.ReaderAction.Confirm)
    }

    private fun onPowerOnStarted(view: View) {
        viewModel.dispatch(ReaderState.ReaderAction.Confirm)
    }

    /**
     * Formats the instruction string with a placeholder character and parses the result as HTML.
     * It then draws a Bluetooth icon over that character with an ImageSpan.
     */
    private fun setInstructionText(view: TextView) {
        val template = R.string.pair_mode_instructions
        val symbol = "\uf041"
        val description = getString(template, symbol)

        val text = SpannableString(HtmlCompat.fromHtml(description, HtmlCompat.FROM_HTML_MODE_COMPACT))
        val imageStart = text.indexOf(symbol)
        val imageEnd = imageStart + symbol.length

        val bluetoothDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_bluetooth_symbol)
        // If the drawable cannot be loaded, the text is shown with the placeholder character left
        // as is.
        if (bluetoothDrawable != null) {
            val lineHeight = view.lineHeight

            // Scales the icon to the text line height while keeping its aspect ratio, using
            // integer math: an intrinsic 24x32 icon at lineHeight 48 gets width 48*24/32 = 36.
            bluetoothDrawable.setBounds(
                0,
                0,
                lineHeight * bluetoothDrawable.intrinsicWidth / bluetoothDrawable.intrinsicHeight,
                lineHeight
            )

            text.setSpan(
                ImageSpan(bluetoothDrawable, ImageSpan.ALIGN_BASELINE),
                imageStart,
                imageEnd,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }

        view.text = text
    }

    private fun startOverlayAnimation(duration: Long) {
        readerImageOverlay.setImageDrawable(readerOverlayDrawable)
        readerImageBluetoothIcon.setImageResource(R.drawable.ic_reader_bluetooth)
        // takeIf keeps a drawable that is already running from being restarted when the same event
        // repeats.
        readerOverlayDrawable?.takeIf { !it.isRunning }?.start()
        // Both layers wait one duration, then fade in over another; with duration 300 they are
        // fully visible at 600 ms.
        readerImageBluetoothIcon.animate().alpha(1f).setStartDelay(duration).setDuration(duration)
        readerImageOverlay.animate().alpha(1f).setStartDelay(duration).setDuration(duration)
    }

    private fun startPowerOnAnimation(duration: Long) {
        powerOnAnimTop.setImageDrawable(powerOnDrawable)
        powerOnDrawable?.takeIf { !it.isRunning }?.start()
        powerOnAnimTop.animate().alpha(1f).setStartDelay(duration).setDuration(duration)
    }

    /**
     * Cancels the pending fades, the power-on animator and the overlay drawable, and clears its
     * callbacks so none fire after stopping.
     */
    private fun stopOverlayAnimations() {
        readerImageOverlay.animate().cancel()
        readerImageBluetoothIcon.animate().cancel()
        powerOnAnimator?.cancel()
        powerOnAnimator?.removeAllListeners()
        readerOverlayDrawable?.clearAnimationCallbacks()
        readerOverlayDrawable?.stop()
    }

    private fun stopPowerOnAnimation() {
        powerOnAnimTop.animate().cancel()
        powerOnDrawable?.clearAnimationCallbacks()
        powerOnDrawable?.stop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val transitionManager = TransitionInflater.from(requireContext())

        // Inflated in onCreate, so the lateinit transitions exist before any state event reaches
        // the handlers.
        sharedElementEnterTransition = transitionManager.inflateTransition(R.transition.shared_reader_image)
        powerOnTransition = transitionManager.inflateTransition(R.transition.power_on)
        pairModeTransition = transitionManager.inflateTransition(R.transition.pair_mode)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_reader_pairing, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Both sets of animations are stopped with the view, so drawables and view animators do
        // not keep running on a removed view.
        stopOverlayAnimations()
        stopPowerOnAnimation()
    }

    /**
     * Returns the live set, so names added by later events are visible to callers holding the
     * reference.
     */
    override fun getSharedElementNames(): Set<String?>? = shownImageNames

    companion object {
        fun createInstance(): Fragment {
            return ReaderPairingFragment()
        }
    }
}

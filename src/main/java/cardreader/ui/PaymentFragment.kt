/*
 * Shows a card reader's image, serial number and a connecting or waking-up message while a payment
 * waits on the reader, then loops a pulse animation once the screen is in place. onCreate
 * postpones the enter transition for up to one second. The first of onConnecting, onActivating or
 * showConnecting to run fills the views, sets the reader background once and starts that postponed
 * transition; later events animate the root in place with a delayed transition instead. Each
 * handler stores startPulseAnimation in pendingAction, which the enter transition's end listener
 * runs, and stopPulseAnimation clears both the drawable and pendingAction.
 */
package cardreader.ui

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.cardpayment.CardholderPrompt
import app.cardpayment.PaymentTransaction
import app.cardpayment.ReaderDescriptor
import app.payment3.CardReaderPayment.PaymentAction
import app.payment3.CardReaderPayment.PaymentEventState
import app.reader.display.ReaderDisplayMapper
import cardreader.feature.ColorRes
import cardreader.feature.LayoutIds
import cardreader.feature.TransitionIds
import cardreader.feature.ViewIds
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2
import java.util.concurrent.TimeUnit

internal class PaymentFragment : PaymentFragment2() {
    private lateinit var paymentRootView: ViewGroup
    private lateinit var readerImage: ImageView
    private lateinit var title: TextView
    private lateinit var subtitle: TextView
    private lateinit var connectingDescription: TextView
    private lateinit var wakingUpDescription: TextView
    private lateinit var readerPreviousBackground: ImageView
    private lateinit var presentCardAnimationHelper: View
    private lateinit var pulseAnimationImage: ImageView

    /**
     * Non-null while the pulse loop runs; startPulseAnimation returns early when it is set, so at
     * most one loop exists.
     */
    private var pulseDrawable: AnimatedVectorDrawableCompat? = null
    /**
     * True from onCreate until the first state handler starts the postponed enter transition; it
     * decides between a first show and an in-place transition.
     */
    private var enterTransitionPending = false
    /**
     * Stored by the state handlers and run when the enter transition ends; it is not cleared after
     * running, so a repeat run meets startPulseAnimation's guard.
     */
    private var pendingAction: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If no state arrives within one second, the framework starts the enter transition on its
        // own.
        postponeEnterTransition(1, TimeUnit.SECONDS)
        (enterTransition as Transition?)?.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                // When no state handler has run yet, this is null and nothing starts.
                pendingAction?.invoke()
            }
        })
        enterTransitionPending = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(LayoutIds.fragment_payment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the animation callbacks so a queued restart finds no drawable once the view is
        // gone.
        stopPulseAnimation()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        paymentRootView = view.findViewById(ViewIds.payment_root)
        readerImage = view.findViewById(ViewIds.payment_reader_image)
        pulseAnimationImage = view.findViewById(ViewIds.payment_pulse_animation)
        title = view.findViewById(ViewIds.payment_title)
        subtitle = view.findViewById(ViewIds.payment_subtitle)
        connectingDescription = view.findViewById(ViewIds.payment_connecting_description)
        wakingUpDescription = view.findViewById(ViewIds.payment_waking_up_description)
        readerPreviousBackground = view.findViewById(ViewIds.payment_reader_previous_background)
        presentCardAnimationHelper = view.findViewById(ViewIds.payment_present_card_animation_helper)
        // The close button cancels the payment through handleAction.
        view.findViewById<View>(ViewIds.close_button).setOnClickListener(::onCloseClick)
    }

    override fun onConnecting(event: PaymentEventState.ConnectingEvent) {
        bindReaderState(event.reader)
        // Set before the transition begins so the end listener finds it.
        pendingAction = ::startPulseAnimation

        // Only on the first state is the reader background chosen; the views are filled before the
        // postponed transition starts so it animates the final layout.
        if (enterTransitionPending) {
            updateReaderImage(event.paymentTransaction)
            startPostponedEnterTransition()
            enterTransitionPending = false
        } else {
            // Jumps any running transition to its end so the new one captures a settled start
            // state; the visibility changes below are then animated.
            TransitionManager.endTransitions(paymentRootView)
            TransitionManager.beginDelayedTransition(
                paymentRootView,
                TransitionInflater.from(requireContext()).inflateTransition(TransitionIds.payment_transition)
            )
        }

        // INVISIBLE rather than GONE keeps the hidden message's layout space, so the two messages
        // swap without moving other views.
        connectingDescription.visibility = View.VISIBLE
        wakingUpDescription.visibility = View.INVISIBLE
    }

    /**
     * Same flow as onConnecting, but shows the waking-up message instead of the connecting one.
     */
    override fun onActivating(event: PaymentEventState.WakingUpReaderEvent) {
        bindReaderState(event.reader)

        if (enterTransitionPending) {
            updateReaderImage(event.paymentTransaction)
            startPostponedEnterTransition()
            enterTransitionPending = false
        } else {
            TransitionManager.endTransitions(paymentRootView)
            TransitionManager.beginDelayedTransition(
                paymentRootView,
                TransitionInflater.from(requireContext()).inflateTransition(TransitionIds.payment_transition)
            )
        }

        connectingDescription.visibility = View.INVISIBLE
        wakingUpDescription.visibility = View.VISIBLE
        pendingAction = ::startPulseAnimation
        startPostponedEnterTransition()
    }

    private fun bindReaderState(reader: ReaderDescriptor) {
        // The reader's model and color pick the image resource through ReaderDisplayMapper.
        readerImage.setImageResource(ReaderDisplayMapper.map(reader.model, reader.color).imageRes)
        title.visibility = View.VISIBLE
        subtitle.text = reader.serialNumber
        // Spaces between the characters so the serial number is read out one character at a time
        subtitle.contentDescription = reader.serialNumber.replace("", " ")
    }

    private fun updateReaderImage(transaction: PaymentTransaction) {
        // Picks a drawable from getPreviousBackground: 4 gives the SCA-challenge or verification
        // background depending on verificationMethod, 3 gives the tipping background, and any
        // other value gives null. For example 3 shows the tipping background, while 1 leaves no
        // drawable and hides the view.
        val icon = when (getPreviousBackground()) {
            4 -> {
                if (transaction.verificationMethod == CardholderPrompt.ScaChallenge)
                    ColorRes.reader_background_sca_challenge
                else
                    ColorRes.reader_background_verification
            }

            3 -> ColorRes.reader_background_tipping
            else -> null
        }?.let { VectorDrawableCompat.create(resources, it, null) }

        readerPreviousBackground.setImageDrawable(icon)
        readerPreviousBackground.visibility = if (icon == null) View.INVISIBLE else View.VISIBLE

        // For every method other than ScaChallenge the helper view's id is cleared; this runs only
        // on the first state, before the postponed transition starts.
        if (transaction.verificationMethod != CardholderPrompt.ScaChallenge)
            presentCardAnimationHelper.id = View.NO_ID
    }

    private fun onCloseClick(view: View) {
        handleAction(PaymentAction.CancelAction)
    }

    /**
     * Fixed at 1; TippingFragment returns 3 for the same property.
     */
    override val backgroundColor: Int get() {
        return 1
    }

    /**
     * Handles WaitingForReaderEvent with the same connecting message as onConnecting.
     */
    private fun showConnecting(event: PaymentEventState.WaitingForReaderEvent) {
        bindReaderState(event.reader)

        if (enterTransitionPending) {
            updateReaderImage(event.paymentTransaction)
            startPostponedEnterTransition()
            enterTransitionPending = false
        } else {
            TransitionManager.endTransitions(paymentRootView)
            TransitionManager.beginDelayedTransition(
                paymentRootView,
                TransitionInflater.from(requireContext()).inflateTransition(TransitionIds.payment_transition)
            )
        }

        connectingDescription.visibility = View.VISIBLE
        wakingUpDescription.visibility = View.INVISIBLE
        pendingAction = ::startPulseAnimation
        startPostponedEnterTransition()
    }

    /**
     * Routes the three reader-waiting states to their handlers; any other state stops the pulse
     * and clears pendingAction.
     */
    private fun dispatchState(state: PaymentEventState) {
        when (state) {
            is PaymentEventState.ConnectingEvent -> {
                onConnecting(state)
            }

            is PaymentEventState.WaitingForReaderEvent -> {
                showConnecting(state)
            }

            is PaymentEventState.WakingUpReaderEvent -> {
                onActivating(state)
            }

            else -> {
                stopPulseAnimation()
            }
        }
    }

    private fun startPulseAnimation() {
        // A second call while the loop runs does nothing, so repeated pendingAction runs do not
        // stack drawables.
        if (pulseDrawable != null) return

        // If create returns null, the safe calls below skip the callback and start, and the image
        // is set to null.
        pulseDrawable = AnimatedVectorDrawableCompat.create(requireContext(), ColorRes.pulse_animation)
        pulseAnimationImage.setImageDrawable(pulseDrawable)
        // Loops by restarting on the next animation frame after each end; once stopPulseAnimation
        // nulls pulseDrawable, a posted restart does nothing.
        pulseDrawable?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                pulseAnimationImage.postOnAnimation {
                    pulseDrawable?.start()
                }
            }
        })
        pulseDrawable?.start()
    }

    private fun stopPulseAnimation() {
        // Callbacks are cleared before stop so ending the animation here cannot queue another
        // restart.
        pulseDrawable?.clearAnimationCallbacks()
        pulseDrawable?.stop()
        pulseDrawable = null
        pulseAnimationImage.setImageDrawable(null)
        // Dropping pendingAction keeps a later enter-transition end from restarting the pulse.
        pendingAction = null
    }

    /**
     * Wraps dispatchState as a LiveData Observer of payment event states.
     */
    private val stateObserver: Observer<PaymentEventState> = Observer(::dispatchState)

    /**
     * Lets the class name itself serve as a () -> PaymentFragment factory.
     */
    companion object : () -> PaymentFragment {
        override fun invoke(): PaymentFragment {
            return PaymentFragment()
        }
    }
}

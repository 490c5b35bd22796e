/*
 * Shows the tipping step of a card reader payment: reader image, formatted amount, tipping title
 * and description, a looping progress animation, and an error panel with an overlay. onCreate
 * postpones the enter transition for up to one second; onTipping or onError either starts it the
 * first time or animates the root in place with a delayed transition. onTipping stores a lambda in
 * pendingAction that builds and starts the progress loop, and the enter transition's end listener
 * runs it once and clears it. resetViews, called from onDefaultState and onDestroyView, drops the
 * pending lambda and stops the animation.
 */
package cardreader.ui

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import gratuity.AmountTiming
import app.payment3.CardReaderPayment.PaymentAction
import app.payment3.CardReaderPayment.PaymentEventState
import app.reader.display.ReaderDisplayMapper
import cardreader.feature.ColorRes
import cardreader.feature.LayoutIds
import cardreader.feature.StringIds
import cardreader.feature.TransitionIds
import cardreader.feature.ViewIds
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2
import com.torlatro.sdk.feature.cardreader.ui.util.CurrencyFormatKt.formatAmountParts
import java.util.concurrent.TimeUnit

internal class TippingFragment : PaymentFragment2() {
    private lateinit var rootView: ViewGroup
    private lateinit var rootContent: View
    private lateinit var rootTippingError: View
    private lateinit var rootOverlay: View

    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var tippingTitle: TextView
    private lateinit var tippingDescription: TextView
    private lateinit var errorTitle: TextView
    private lateinit var errorMessage: TextView

    private lateinit var readerImage: ImageView
    private lateinit var tippingIcon: ImageView
    private lateinit var tippingProgress: ImageView
    private lateinit var readerPreviousBackground: ImageView

    /**
     * Set only when the deferred lambda from onTipping runs.
     */
    private var progressDrawable: AnimatedVectorDrawableCompat? = null
    private var pendingAction: (() -> Unit)? = null
    private var enterTransitionPending: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (enterTransition as Transition?)?.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                // Cleared after running, so each stored lambda runs at most once.
                pendingAction?.invoke()
                pendingAction = null
            }
        })
        postponeEnterTransition(1, TimeUnit.SECONDS)
        enterTransitionPending = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutIds.fragment_tipping, container, false)
    }

    override fun onDestroyView() {
        // Runs before super so the progress image is still reachable while it is cleared.
        resetViews()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rootView = view.findViewById(ViewIds.tipping_root)
        rootContent = view.findViewById(ViewIds.tipping_root_content)
        rootTippingError = view.findViewById(ViewIds.tipping_root_error)
        rootOverlay = view.findViewById(ViewIds.tipping_root_overlay)

        readerImage = view.findViewById(ViewIds.tipping_reader_image)
        viewAmount = view.findViewById(ViewIds.tipping_amount)
        tippingProgress = view.findViewById(ViewIds.tipping_progress)
        tippingTitle = view.findViewById(ViewIds.tipping_title)
        tippingDescription = view.findViewById(ViewIds.tipping_description)
        errorTitle = view.findViewById(ViewIds.tipping_error_title)
        errorMessage = view.findViewById(ViewIds.tipping_error_message)
        tippingIcon = view.findViewById(ViewIds.tipping_icon)
        readerPreviousBackground = view.findViewById(ViewIds.tipping_reader_previous_background)
        // Depends on getPreviousBackground: 1 picks the connecting background and every other
        // value the default one, so a drawable is always set here; onTipping makes it visible.
        val icon = when (getPreviousBackground()) {
            1 -> ColorRes.reader_background_connecting
            else -> ColorRes.reader_background_default
        }
        readerPreviousBackground.setImageDrawable(VectorDrawableCompat.create(resources, icon, null))

        // The close button cancels the payment through handleAction.
        view.findViewById<View>(ViewIds.close_button).setOnClickListener(::onCloseClick)
    }

    override fun onDefaultState() {
        super.onDefaultState()
        // Returning to the default state also stops the progress loop and drops any pending start.
        resetViews()
    }

    override fun onTipping(event: PaymentEventState.WaitingForGratuityEvent) {
        readerImage.setImageResource(
            ReaderDisplayMapper.map(
                event.reader.model,
                event.reader.color
            ).imageRes
        )
        readerPreviousBackground.visibility = View.VISIBLE
        // Currency and amount are split into display parts by formatAmountParts for the amount
        // component.
        viewAmount.setOttoAmount(formatAmountParts(event.paymentTransaction.currency, event.paymentTransaction.amount))

        // Only TotalAmountGratuity gets the total-amount texts; every other gratuity config gets
        // the plain tipping texts.
        if (event.gratuityConfig is AmountTiming.TotalAmountGratuity) {
            tippingTitle.setText(StringIds.tipping_title_total_amount)
            tippingDescription.setText(StringIds.tipping_description_total_amount)
        } else {
            tippingTitle.setText(StringIds.tipping_title)
            tippingDescription.setText(StringIds.tipping_description)
        }

        // Deferred until the enter transition ends, so the progress loop starts only after the
        // screen is in place.
        pendingAction = {
            progressDrawable = AnimatedVectorDrawableCompat.create(requireContext(), ColorRes.tipping_progress_animation)
            tippingProgress.setImageDrawable(progressDrawable)
            progressDrawable?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                override fun onAnimationEnd(drawable: Drawable?) {
                    // Restarts on the next animation frame after each end, which makes the
                    // drawable loop until resetViews clears the callbacks.
                    tippingProgress.postOnAnimation {
                        progressDrawable?.start()
                    }
                }
            })
            progressDrawable?.start()
        }

        // The first event starts the postponed enter transition; later ones animate the changes
        // made after this block.
        if (enterTransitionPending) {
            startPostponedEnterTransition()
            enterTransitionPending = false
        } else {
            TransitionManager.beginDelayedTransition(
                rootView,
                TransitionInflater.from(requireContext()).inflateTransition(TransitionIds.tipping_transition)
            )
        }

        // Hides the error panel and overlay so a tipping event after an error returns to the
        // tipping content.
        rootTippingError.visibility = View.INVISIBLE
        rootOverlay.visibility = View.INVISIBLE
    }

    /**
     * Callbacks are cleared before stop so ending the animation cannot queue a restart.
     */
    private fun resetViews() {
        pendingAction = null
        progressDrawable?.clearAnimationCallbacks()
        progressDrawable?.stop()
        tippingProgress.setImageDrawable(null)
    }

    override fun onError(event: PaymentEventState.FailedEvent) {
        // Title and message text come from the failed transaction.
        errorTitle.text = event.failedTransaction.title()
        errorMessage.text = event.failedTransaction.message()

        if (enterTransitionPending) {
            startPostponedEnterTransition()
            enterTransitionPending = false
        } else {
            // Uses its own transition resource, distinct from the one used for tipping updates.
            TransitionManager.beginDelayedTransition(
                rootView,
                TransitionInflater.from(requireContext()).inflateTransition(TransitionIds.tipping_error_transition)
            )
        }

        // The overlay is shown together with the error panel.
        rootTippingError.visibility = View.VISIBLE
        rootOverlay.visibility = View.VISIBLE
    }

    private fun onCloseClick(view: View) {
        handleAction(PaymentAction.CancelAction)
    }

    /**
     * Fixed at 3; PaymentFragment returns 1 for the same property.
     */
    override val backgroundColor: Int get() {
        return 3
    }

    /**
     * Lets the class name itself serve as a () -> TippingFragment factory.
     */
    companion object : () -> TippingFragment {
        override fun invoke(): TippingFragment {
            return TippingFragment()
        }
    }
}

/*
 * Shows a looping progress animation and an image of the card reader while a payment runs, driven
 * by state callbacks from the PaymentFragment2 base class. onCreate holds back the enter
 * transition for up to one second, and onShowReaderState releases it once the reader image is set.
 * onProgressState starts a vector animation that restarts itself when it ends, and onDefaultState
 * and onDestroyView stop and remove it through clearProgress. The views are bound in
 * onViewCreated, so any state callback that arrives before then would hit an uninitialised
 * lateinit property.
 */
package cardreader.ui

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.payment3.CardReaderPayment
import app.payment3.CardReaderPayment.PaymentAction
import app.payment3.CardReaderPayment.PaymentEventState
import app.reader.display.ReaderDisplayMapper
import cardreader.feature.ColorRes
import cardreader.feature.LayoutIds
import cardreader.feature.ViewIds
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2
import java.util.concurrent.TimeUnit

class ReaderProgressFragment : PaymentFragment2() {

    private lateinit var progress: ImageView
    /**
     * Nullable because create can return null; kept in a field so clearProgress and the loop
     * callback act on whichever drawable is current.
     */
    private var progressDrawable: AnimatedVectorDrawableCompat? = null
    private lateinit var readerImage: ImageView
    private lateinit var backButton: View
    private lateinit var cancelTippingButton: View

    /**
     * Callbacks are removed before stopping, so the end event cannot post another restart; the
     * image is then cleared so nothing stays drawn.
     */
    private fun clearProgress() {
        progressDrawable?.run {
            clearAnimationCallbacks()
            stop()
        }
        progress.setImageDrawable(null)
    }

    override fun onProgressState(state: PaymentEventState.GratuityEvent) {
        super.onProgressState(state)

        progressDrawable = AnimatedVectorDrawableCompat.create(requireContext(), ColorRes.progressAnimation).also {
            progress.visibility = View.VISIBLE
            progress.setImageDrawable(it)
            // Loop the animation by restarting it once it ends
            it?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                override fun onAnimationEnd(drawable: Drawable?) {
                    // The restart is posted to the next animation frame rather than run inside the
                    // end callback, and it reads the field, so it starts the drawable stored at
                    // that moment.
                    progress.postOnAnimation { restart() }
                }

                private fun restart() {
                    progressDrawable?.start()
                }
            })
            it?.start()
        }
    }

    override fun onDefaultState() {
        super.onDefaultState()
        clearProgress()
    }

    override fun onShowReaderState(state: CardReaderPayment.HasReader) {
        super.onShowReaderState(state)
        // Reader model and colour together pick the image resource to show.
        val mappedDisplay = ReaderDisplayMapper.map(state.reader.model, state.reader.color)
        readerImage.setImageResource(mappedDisplay.imageRes)
        // Ends the postponement set in onCreate, so the entry animation waits until the image is
        // in place.
        startPostponedEnterTransition()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If no reader state arrives within one second, the transition runs anyway without the
        // image.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(LayoutIds.readerProgressFragment, container, false)

    override fun onDestroyView() {
        // Stops the loop before the view goes away, so its callback no longer posts work onto the
        // destroyed progress view.
        clearProgress()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        readerImage = view.findViewById(ViewIds.readerImage)
        backButton = view.findViewById(ViewIds.backButton)
        cancelTippingButton = view.findViewById(ViewIds.cancelTippingButton)

        progress = view.findViewById(ViewIds.progress)

        backButton.setOnClickListener { handleAction(PaymentAction.CancelAction) }
        // The back button cancels the whole payment, while this one sends only the gratuity cancel
        // action.
        cancelTippingButton.setOnClickListener { handleAction(PaymentAction.CancelGratuityAction) }
    }

    /**
     * The companion is itself a () -> ReaderProgressFragment, so the bare class name can be passed
     * wherever such a factory is expected.
     */
    companion object : () -> ReaderProgressFragment {
        override fun invoke(): ReaderProgressFragment = ReaderProgressFragment()
    }
}

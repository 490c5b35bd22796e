/*
 * Shows the processing screen for an approved event and switches it to a done state when
 * completion arrives in time. onProcessing picks an icon through the theme. Under a dark theme it
 * is a static drawable; otherwise it is an animated vector whose end callback calls
 * showSuccessContent, but only if onCompleted has already set animationDone. stopAnimation clears
 * that callback and stops the drawable, and runs from onDefaultState and onDestroyView. The enter
 * transition is postponed in onCreate and started at the end of onProcessing.
 */
package cardreader.ui

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.payment3.CardReaderPayment.PaymentEventState
import app.ui.ext.setVisible
import cardreader.feature.ColorRes
import cardreader.feature.LayoutIds
import cardreader.feature.StringIds
import cardreader.feature.ThemeAttrs
import cardreader.feature.TransitionIds
import cardreader.feature.ViewIds
import com.torlatro.sdk.feature.cardreader.payment.ReaderStatus
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2
import com.torlatro.sdk.feature.cardreader.ui.util.ImageTintAnimator
import theming.ThemeAttrResolver
import theming.ThemeUtils
import kotlin.jvm.functions.Function0
import java.util.concurrent.TimeUnit

class ProcessingFragment : PaymentFragment2() {
    private lateinit var title: TextView
    private lateinit var subTitle: TextView
    private lateinit var icon: ImageView
    private lateinit var rootView: ViewGroup
    /**
     * Null until the light-theme path in onProcessing creates a drawable.
     */
    private var animatedIcon: AnimatedVectorDrawableCompat? = null
    /**
     * Set by onCompleted and never cleared in this class. The animation end callback reads it.
     */
    private var animationDone: Boolean = false

    /**
     * Adapts a plain lambda to Animatable2Compat's callback type, forwarding only the end event.
     */
    class IconAnimationCallback(private val callback: () -> Unit) :
        Animatable2Compat.AnimationCallback() {
        override fun onAnimationEnd(drawable: Drawable?) {
            super.onAnimationEnd(drawable)
            callback.invoke()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            LayoutIds.fragmentProcessing,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view.findViewById(ViewIds.processingRoot)
        icon = view.findViewById(ViewIds.processingIcon)
        title = view.findViewById(ViewIds.processingTitle)
        subTitle = view.findViewById(ViewIds.processingSubtitle)
    }

    override fun onProcessing(processingState: PaymentEventState.ApprovedEvent) {
        val context = context ?: return
        val status = processingState.paymentTransaction.status
        // Only a Failed status supplies a timeout, and every other status yields 0. isSuccess is
        // true only for a positive timeout. Failed with 5000 gives true and the timed icon; Failed
        // with 0, or any other status, gives false.
        val timeout = if (status is ReaderStatus.Failed) status.timeoutMillis else 0L
        val isSuccess = timeout > 0
        val darkIconRes = if (isSuccess) {
            activity?.theme?.let {
                ThemeAttrResolver.resolveResourceId(
                    it,
                    ThemeAttrs.processingTimedIcon
                )
            }
        } else {
            activity?.theme?.let { ThemeAttrResolver.resolveResourceId(it, ThemeAttrs.processingIcon) }
        }
        // darkIconRes is null when the activity is missing, and then the icon stays as laid out.
        if (darkIconRes != null) {
            // A dark theme gets a static drawable and no callback, so showSuccessContent is never
            // reached from onProcessing on that path.
            if (ThemeUtils.isDarkTheme(context.theme)) {
                val icon = ResourcesCompat.getDrawable(resources, darkIconRes, activity?.theme)
                this.icon.setImageDrawable(icon)
            } else {
                // The done content is shown only when the animation ends after the animation-done event
                val callback = {
                    if (animationDone) {
                        showSuccessContent()
                    }
                }
                // If create returns null, the icon is not replaced and animatedIcon stays null, so
                // stopAnimation does nothing.
                animatedIcon = AnimatedVectorDrawableCompat.create(context, darkIconRes)?.apply {
                    registerAnimationCallback(this) { callback() }
                    this@ProcessingFragment.icon.setImageDrawable(this)
                    // The animation starts 400 ms after being posted to the icon view.
                    this@ProcessingFragment.icon.postDelayed({ this.start() }, 400)
                }
            }
        }
        title.text = getString(StringIds.processingTitle)
        // The subtitle is shown only when isSuccess is true, but its text is set either way.
        subTitle.setVisible(isSuccess)

        subTitle.text = getString(StringIds.processingSubtitle)

        startPostponedEnterTransition()
    }

    private fun registerAnimationCallback(drawable: AnimatedVectorDrawableCompat, callback: () -> Unit) {
        drawable.registerAnimationCallback(IconAnimationCallback(callback))
    }

    override fun onCompleted(result: PaymentEventState.CompletedEvent) {
        animationDone = true
    }

    override fun onDefaultState() {
        super.onDefaultState()
        stopAnimation()
    }

    private fun stopAnimation() {
        // Callbacks are cleared before stop, so ending the animation here cannot reach
        // showSuccessContent.
        animatedIcon?.clearAnimationCallbacks()
        animatedIcon?.stop()
    }

    private fun showSuccessContent() {
        val context = context ?: return
        val defaultTransition =
            TransitionInflater.from(context).inflateTransition(TransitionIds.processingSuccess)
        // The delayed transition begins before the text and visibility changes below, so those
        // changes animate with the processingSuccess transition.
        TransitionManager.beginDelayedTransition(rootView, defaultTransition)
        val tint = ImageTintAnimator(icon, ColorRes.successTint)
        tint.start()
        title.text = getString(StringIds.processingDoneTitle)
        subTitle.visibility = View.VISIBLE
        subTitle.text = getString(StringIds.processingTitle)
    }

    override fun onDestroyView() {
        // Runs before super, while the icon view still exists.
        stopAnimation()
        super.onDestroyView()
    }

    /**
     * The no-argument factory that the screen mapper pairs with ProcessingFragment for
     * ApprovedEvent.
     */
    companion object : Function0<ProcessingFragment> {
        override fun invoke(): ProcessingFragment {
            return ProcessingFragment()
        }
    }


}

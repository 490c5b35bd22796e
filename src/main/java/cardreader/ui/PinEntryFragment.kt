/*
 * Renders PIN-entry progress for a payment: each NoAppsEvent handled through onNoApps updates the
 * amount, the optional quantity label, the bypass hint and up to six PIN dots. onViewCreated has
 * to run before any event, because it binds the lateinit views and loads the two animated fill
 * drawables that onNoApps reads. onCreate postpones the enter transition and raises firstLoad. The
 * first event after creation then only releases that transition, and later events animate the
 * newest dot. The amount views are refreshed only when the amount differs from lastAmount.
 */
package cardreader.ui

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.transition.ChangeBounds
import androidx.transition.ChangeImageTransform
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import cardreader.feature.ColorRes
import cardreader.feature.IntegerRes
import cardreader.feature.LayoutIds
import cardreader.feature.StringIds
import cardreader.feature.ViewIds
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2
import com.torlatro.sdk.feature.cardreader.ui.util.CurrencyFormatKt.formatAmountParts
import java.util.concurrent.TimeUnit
import app.payment3.CardReaderPayment.PaymentAction
import app.payment3.CardReaderPayment.PaymentEventState

/**
 * Shows the amount and the entered PIN digits during PIN entry
 */
class PinEntryFragment : PaymentFragment2() {

    private lateinit var pinBullets: ViewGroup
    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var pinByPass: TextView
    private lateinit var installmentsOptionView: TextView
    private lateinit var pinDots: Array<ImageView>
    /**
     * Animated fill for the newest dot at positions 1 to 4, while dotFillDrawableAlt serves
     * positions 5 and 6. Both stay null until onViewCreated, and create may return null, in which
     * case the dot keeps its static fill with no animation.
     */
    private var dotFillDrawable: AnimatedVectorDrawableCompat? = null
    private var dotFillDrawableAlt: AnimatedVectorDrawableCompat? = null
    /**
     * Raised in onCreate so that the first onNoApps call releases the postponed enter transition
     * instead of animating a dot.
     */
    private var firstLoad: Boolean = false
    /**
     * Amount last written to the amount views. Starting at -1 means the first event refreshes them
     * unless its own amount is -1, and later events with an equal amount skip the formatting and
     * description work.
     */
    private var lastAmount: Long = -1
    private lateinit var paymentPinView: View

    /**
     * Builds the bypass hint with the icon-text string in place of the placeholder, for the spoken
     * description. It is inserted into a string template there, so only its plain text is kept.
     */
    private fun createBypassLabel(): SpannableString = SpannableString(HtmlCompat.fromHtml(getString(StringIds.pinBypassLabel, getString(StringIds.pinBypassIconText)), HtmlCompat.FROM_HTML_MODE_COMPACT))

    private fun onCloseClick(view: View) {
        handleAction(PaymentAction.CancelAction)
    }

    /**
     * Formats the hint around a marker character, then swaps that single character for the bypass
     * icon drawn as an ImageSpan. The marker has to survive HTML parsing for indexOf to find it.
     */
    private fun setBypassLabel(view: TextView) {
        val text = getString(StringIds.pinBypassLabel, "\uf041")

        val label = SpannableString(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT))
        val iconStart = label.indexOf("\uf041")
        val iconEnd = iconStart + 1
        val icon = ContextCompat.getDrawable(requireContext(), ColorRes.pinBypassIcon)

        if (icon != null) {
            icon.let {
                // Scales the icon to the text line height while keeping its aspect ratio: a line
                // height of 48 with a 32x24 icon gives bounds of 64x48.
                val iconSize = view.lineHeight
                icon.setBounds(0, 0, iconSize * icon.intrinsicWidth / icon.intrinsicHeight, iconSize)
                label.setSpan(ImageSpan(icon, ImageSpan.ALIGN_BASELINE), iconStart, iconEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }

        view.text = label
    }

    /**
     * pinLength counts the digits entered so far and drives both the static dots and the fill
     * animation.
     */
    override fun onNoApps(state: PaymentEventState.NoAppsEvent) {
        if (lastAmount != state.paymentTransaction.amount) {
            viewAmount.setOttoAmount(formatAmountParts(state.paymentTransaction.currency, state.paymentTransaction.amount))
            
            // The spoken amount is the minor-unit amount divided by 100, so 1999 with EUR reads as
            // "19.99 EUR".
            val currency = "${state.paymentTransaction.amount / 100.0} ${state.paymentTransaction.currency}"
            val pinEntryAmountDescription = "$currency , ${getString(StringIds.pinEntryHint)} , ${if (state.isPinBypassed) createBypassLabel() else ""}"
            
            viewAmount.setCurrencyViewDescription(pinEntryAmountDescription)
            paymentPinView.contentDescription = pinEntryAmountDescription
            lastAmount = state.paymentTransaction.amount
        }
        val optionView = state.paymentTransaction.formatQuantityLabel()
        if (optionView != null) {
            installmentsOptionView.text = optionView
            installmentsOptionView.visibility = View.VISIBLE
        } else installmentsOptionView.visibility = View.GONE
        // INVISIBLE rather than GONE keeps the hint's space, so the layout does not shift when
        // bypass toggles.
        pinByPass.visibility = if (state.isPinBypassed) View.VISIBLE else View.INVISIBLE

        // Every dot is reset to a static filled or empty vector. Dots 1 to 4 are always shown, and
        // dots 5 and 6 only once pinLength reaches them: pinLength 5 shows five filled dots and
        // hides the sixth.
        pinDots.mapIndexed { index, dot ->
            Triple(
                dot,
                if (index < state.pinLength) ColorRes.pinDotFilled else ColorRes.pinDotEmpty,
                index < 4 || index < state.pinLength
            )
        }.forEach { (dot, drawableRes, visible) ->
            dot.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    drawableRes,
                    null
                )
            )
            dot.visibility = if (visible) View.VISIBLE else View.GONE
        }

        // The first event only releases the transition postponed in onCreate, so without this
        // branch the screen would wait out the one-second timeout.
        if (firstLoad) {
            startPostponedEnterTransition()
            firstLoad = false
        } else {
            // Puts the animated drawable on the newest digit's dot and starts it, while pinLength
            // 0 or above six leaves all dots static. For example, pinLength 5 puts
            // dotFillDrawableAlt on pinDots[4].
            if (state.pinLength > 0 && state.pinLength <= pinDots.size) {
                val fillDrawable =
                    if (state.pinLength < 5) dotFillDrawable else dotFillDrawableAlt
                pinDots[state.pinLength - 1].setImageDrawable(fillDrawable)
                fillDrawable?.start()
            }

            // From the fifth digit on, extra dots appear and change the row's bounds, so the
            // change is animated over the configured duration, with all six dots as targets.
            if (state.pinLength > 4) {
                TransitionManager.beginDelayedTransition(
                    pinBullets,
                    TransitionSet().addTransition(
                        ChangeImageTransform()
                    ).addTransition(
                        ChangeBounds()
                    ).setDuration(
                        resources.getInteger(
                            IntegerRes.pinTransitionDuration
                        ).toLong()
                    ).apply {
                        pinDots.forEach { addTarget(it) }
                    })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The transition is held at most one second, until the first event has drawn the amount
        // and dots.
        postponeEnterTransition(1, TimeUnit.SECONDS)
        firstLoad = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(LayoutIds.pinEntry, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewAmount = view.findViewById(ViewIds.amountView)
        installmentsOptionView = view.findViewById(ViewIds.installmentsOption)
        pinByPass = view.findViewById(ViewIds.pinBypass)
        paymentPinView = view.findViewById(ViewIds.paymentPin)
        setBypassLabel(pinByPass)

        pinBullets = view.findViewById<ViewGroup>(ViewIds.pinBullets)
        // Order matters, because onNoApps treats index i as digit i+1.
        pinDots = arrayOf<ImageView>(
            view.findViewById<ImageView>(ViewIds.pinDot1),
            view.findViewById<ImageView>(ViewIds.pinDot2),
            view.findViewById<ImageView>(ViewIds.pinDot3),
            view.findViewById<ImageView>(ViewIds.pinDot4),
            view.findViewById<ImageView>(ViewIds.pinDot5),
            view.findViewById<ImageView>(ViewIds.pinDot6)
        )

        dotFillDrawable = AnimatedVectorDrawableCompat.create(
            requireContext(),
            ColorRes.pinDotFillAnimation
        )

        dotFillDrawableAlt = AnimatedVectorDrawableCompat.create(
            requireContext(),
            ColorRes.pinDotFillAnimationAlt
        )

        view.findViewById<ImageView>(ViewIds.closeButton).setOnClickListener(this::onCloseClick)
    }
    
        /**
         * The companion is itself a () -> PinEntryFragment, so the class name can be passed
         * wherever a fragment factory is expected, and each call creates a new instance.
         */
        companion object: () -> PinEntryFragment by { PinEntryFragment() }
}

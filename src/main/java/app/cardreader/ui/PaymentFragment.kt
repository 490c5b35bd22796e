/*
 * Shows the card-presentation screen of a payment, with the amount, several transaction detail
 * views, a looping tinted card animation and cancel and accessibility buttons. onCreate postpones
 * the enter transition, and onViewCreated binds the views and starts the animation. Each
 * present-card event reaching onCardInserted either refreshes the views and releases the
 * transition or, when the transaction's accessibility details change, replaces the fragment with a
 * fresh one from the companion factory. Button taps and the accessibility bottom sheet's callbacks
 * are turned into PaymentAction values sent through handleAction.
 */
package app.cardreader.ui

import card.reader.AccessibilityMode as AccessibilityOption
import android.graphics.PorterDuff
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import app.cardpayment.AccessibilityMode
import app.cardpayment.CardholderPrompt
import app.cardpayment.ReaderDescriptor
import app.cardpayment.PaymentTransaction
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.cardreader.payment.ReaderStatus
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2
import com.torlatro.sdk.feature.cardreader.ui.util.ImageAnimator
import com.torlatro.sdk.feature.cardreader.ui.util.TouchDelegateGroup
import com.torlatro.sdk.feature.cardreader.ui.util.TouchDelegateFactoryKt.createExpandedTouchDelegate
import com.torlatro.sdk.feature.tipping.ui.AccessibilityBottomSheet
import amountformat.AmountFormatter
import app.payment3.CardReaderPayment
import cardreader.feature.ColorRes
import cardreader.feature.DimenIds
import cardreader.feature.LayoutIds
import cardreader.feature.StringIds
import cardreader.feature.ThemeAttrs
import cardreader.feature.ViewIds
import theming.ContrastHelper
import theming.ThemeResolver
import java.util.Currency
import java.util.Locale
import java.util.concurrent.TimeUnit

internal class PaymentFragment : PaymentFragment2(),
    AccessibilityBottomSheet.AccessibilityListener {
    private lateinit var root: ViewGroup
    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var gratuitySubtotal: TextView
    private lateinit var gratuityTip: TextView
    private lateinit var installmentsOptionView: TextView
    private lateinit var statusText: TextView
    private lateinit var lowBatteryIcon: ImageView
    private lateinit var animationView: ImageView
    private lateinit var cancelButton: View
    private lateinit var accessibilityButton: View
    private lateinit var termsFooter: TextView
    private lateinit var methodsIconHeader: ConstraintLayout
    private lateinit var methodsIconFooter: ConstraintLayout
    private lateinit var footerBarrier: Barrier

    private var animation: Animatable? = null
    /**
     * Details of the last transaction seen by onCardInserted; null until the first event, then
     * compared with each new event to choose between refreshing and replacing this fragment.
     */
    private var cardType: AccessibilityMode? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Held until onCardInserted calls startPostponedEnterTransition; if the fragment replaces
        // itself before that call, the one-second timeout releases the transition instead.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutIds.paymentFragment, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        animation?.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        root = view.findViewById(ViewIds.root)
        viewAmount = view.findViewById(ViewIds.viewAmount)
        gratuitySubtotal = view.findViewById(ViewIds.gratuitySubtotal)
        gratuityTip = view.findViewById(ViewIds.gratuityTip)
        installmentsOptionView = view.findViewById(ViewIds.installmentsOption)
        lowBatteryIcon = view.findViewById(ViewIds.lowBatteryIcon)
        statusText = view.findViewById(ViewIds.statusText)
        animationView = view.findViewById(ViewIds.animationView)
        cancelButton = view.findViewById(ViewIds.cancelButton)
        accessibilityButton = view.findViewById(ViewIds.accessibilityButton)
        termsFooter = view.findViewById(ViewIds.termsFooter)
        methodsIconHeader = view.findViewById(ViewIds.methodsIconHeader)
        methodsIconFooter = view.findViewById(ViewIds.methodsIconFooter)
        footerBarrier = view.findViewById(ViewIds.footerBarrier)

        animation = ImageAnimator(animationView, ColorRes.cardAnimation)

        // Tints the animation with the theme's animationColor, or 0 when it is unresolved;
        // SRC_ATOP recolours only the drawable's visible pixels. Skipped when no context is
        // attached.
        context?.theme?.let { theme ->
            val color = ThemeResolver.resolveAttr(theme, ThemeAttrs.animationColor, 0)

            animationView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }

        animation?.start()

        val highContrast = ContrastHelper.isHighContrastTheme(requireContext().theme)
        val textColorAttr = ThemeResolver.resolveAttrOrNull(requireContext().theme, ThemeAttrs.amountTextColor)
        if (textColorAttr != null) {
            ContrastHelper.applyContrast(viewAmount, highContrast, textColorAttr)
        }

        cancelButton.setOnClickListener { onCancelClicked(it) }
        view.findViewById<View>(ViewIds.cancelArea).setOnClickListener { onCancelClicked(it) }
        accessibilityButton.setOnClickListener { onAccessibilityClicked(it) }

        // Deferred with post so the expanded touch delegates are built after this callback
        // returns, once the buttons have been laid out.
        root.post {
            expandTouchArea()
        }

        // Exactly one content group is visible, chosen by the same theme contrast check that was
        // applied to the amount above.
        view.findViewById<View>(ViewIds.highContrastContent).visibility = if (highContrast) View.VISIBLE else View.GONE
        view.findViewById<View>(ViewIds.defaultContrastContent).visibility = if (highContrast) View.GONE else View.VISIBLE

        // -1 is the "no override" sentinel: the guideline keeps its layout percent unless
        // guidelinePercent returns another value, for example 0.4 to place it at 40% of the
        // parent.
        val defaultPercent = -1f
        val percent = guidelinePercent(this, defaultPercent)
        if (percent != defaultPercent) view.findViewById<Guideline>(ViewIds.guideline).setGuidelinePercent(percent)
    }

    /**
     * Refreshes the transaction views from one event. It does nothing for the PresentChip and
     * ScaChallenge prompts, which createScreenRegistry sends to PaymentSummaryFragment. Otherwise
     * it updates the helper-driven views and the footer constraints, then the amount, using a new
     * formatter built for the transaction's currency and the default locale.
     */
    @Suppress("MagicNumber")
    private fun update(transaction: PaymentTransaction, reader: ReaderDescriptor) {
        if (transaction.verificationMethod == CardholderPrompt.ScaChallenge || transaction.verificationMethod == CardholderPrompt.PresentChip)
            return

        lowBatteryIcon.updateBatteryIcon(reader)
        gratuitySubtotal.updateGratuity(gratuityTip, transaction)
        installmentsOptionView.updateInstallments(transaction, this::formatInstallments)
        statusText.updateStatus(reader, transaction)
        updateFooterConstraints(root, cancelButton, accessibilityButton, footerBarrier, transaction)

        viewAmount.setOttoAmount(
            AmountFormatter.Builder()
                .currency(transaction.currency)
                .locale(Locale.getDefault())
                .build()
                .formatParts(transaction.amount)
        )
    }

    private fun formatInstallments(transaction: PaymentTransaction): String? = transaction.formatQuantityLabel()

    private fun updateFooterConstraints(
        root: View,
        cancelButton: View,
        accessibilityButton: View,
        footerBarrier: Barrier,
        transaction: PaymentTransaction,
    ) {
        // Only a Failed status with a positive timeoutMillis re-anchors the footer buttons to sit
        // footerButtonMargin above footerBarrier; any other status leaves the layout untouched,
        // and nothing here restores the earlier anchors.
        if (transaction.status is ReaderStatus.Failed &&
            (transaction.status as ReaderStatus.Failed).timeoutMillis > 0
        ) {
            ConstraintSet().apply {
                (root as ConstraintLayout).let { layout ->
                    clone(layout)

                    // Top anchors are cleared first; otherwise each button would stay constrained
                    // on both sides and be centred rather than pinned above the barrier.
                    clear(cancelButton.id, ConstraintSet.TOP)
                    clear(accessibilityButton.id, ConstraintSet.TOP)

                    connect(cancelButton.id, ConstraintSet.BOTTOM,
                        footerBarrier.id, ConstraintSet.TOP,
                        resources.getDimensionPixelSize(DimenIds.footerButtonMargin))

                    connect(accessibilityButton.id, ConstraintSet.BOTTOM,
                        footerBarrier.id, ConstraintSet.TOP,
                        resources.getDimensionPixelSize(DimenIds.footerButtonMargin))

                    applyTo(layout)
                }
            }
        }
    }

    /**
     * Picks where the payment-method icons go. Example: USD with highContrast false shows the
     * terms footer and the header icons and hides the footer icons; EUR with highContrast true
     * hides both icon rows. termsFooter is changed only in the USD branch.
     */
    private fun updateMethodIcons(currency: Currency, highContrast: Boolean) {
        if (currency.currencyCode == "USD") {
            termsFooter.visibility = View.VISIBLE
            termsFooter.text = getString(StringIds.termsFooterText,
                getString(StringIds.termsFooterArgument))
            methodsIconHeader.visibility = if (highContrast) View.GONE else View.VISIBLE
            methodsIconFooter.visibility = View.GONE
        } else {
            methodsIconHeader.visibility = View.GONE
            methodsIconFooter.visibility = if (highContrast) View.GONE else View.VISIBLE
        }
    }

    private fun onCancelClicked(ignored: View) {
        handleAction(CardReaderPayment.PaymentAction.CancelAction)
    }

    private fun onAccessibilityClicked(ignored: View) {
        handleAction(CardReaderPayment.PaymentAction.ShowAvailableModesAction)
    }

    private fun expandTouchArea() {
        // Route touches on the root to the buttons' touch delegates
        root.touchDelegate = TouchDelegateGroup(
            root,
            createExpandedTouchDelegate(cancelButton),
            createExpandedTouchDelegate(accessibilityButton)
        )
    }

    /**
     * Example: on the first event cardType is null, so the views are refreshed and the postponed
     * transition is released. A later event whose details differ makes this fragment replace
     * itself in its container with a new instance, which starts with cardType null. cardType and
     * the method icons are updated in both branches; commit is asynchronous, so the views still
     * exist for updateMethodIcons.
     */
    override fun onCardInserted(c: CardReaderPayment.PaymentEventState.PresentCardEvent) {
        val accessibility = c.paymentTransaction.details
        val higContrast = ContrastHelper.isHighContrast(accessibility)
        if (cardType != null && cardType != accessibility) {
            parentFragmentManager.beginTransaction()
                .replace(id, Companion()).commit()
        } else {
            update(c.paymentTransaction, c.reader)
            // Shown only when hasCards is true and the details are not high contrast.
            accessibilityButton.visibility =
                if (c.hasCards() && !higContrast) View.VISIBLE else View.GONE
            startPostponedEnterTransition()
        }
        cardType = accessibility

        updateMethodIcons(c.paymentTransaction.currency, higContrast)
    }

    /**
     * Registers this fragment as the sheet's listener, so onDismiss and onOptionSelected below
     * turn the sheet's outcome into HideAvailableModesAction or SelectAccessibilityModeAction.
     */
    override fun onShowAccessibilityModes(c: CardReaderPayment.PaymentEventState.SelectAccessibilityModeEvent) {
        AccessibilityBottomSheet.create(c.accessibilityModes).apply {
            setListener(this@PaymentFragment)
        }.show(parentFragmentManager, AccessibilityBottomSheet.TAG)
    }

    override fun onDismiss() {
        handleAction(CardReaderPayment.PaymentAction.HideAvailableModesAction)
    }

    override fun onOptionSelected(b: AccessibilityOption) {
        handleAction(CardReaderPayment.PaymentAction.SelectAccessibilityModeAction(b))
    }

    /**
     * Factory paired with this class in createScreenRegistry, and invoked as Companion() in
     * onCardInserted to build the replacement instance.
     */
    companion object : () -> PaymentFragment2 {
        override fun invoke(): PaymentFragment2 = PaymentFragment()
    }
}

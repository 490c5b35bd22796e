/*
 * Shows the main card-presentation screen: the amount, gratuity, installments, reader status,
 * battery, an animated reader illustration, and cancel and accessibility buttons. Views and
 * theme-dependent styling are set up in onViewCreated. Payment events then bind transaction and
 * reader data through bindState, which acts only on chip and SCA prompts. A change of
 * accessibility mode between card-inserted events swaps this fragment for a fresh instance rather
 * than restyling it. Accessibility choices go through a bottom sheet whose listener callbacks
 * become payment actions via handleAction.
 */
package app.cardreader.ui

import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2
import card.reader.AccessibilityMode as AccessibilityOption
import amountformat.AmountFormatter
import android.annotation.SuppressLint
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
import androidx.core.view.isVisible
import app.cardpayment.AccessibilityMode
import app.cardpayment.CardholderPrompt
import app.cardpayment.PaymentTransaction
import app.cardpayment.ReaderDescriptor
import cardreader.R
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.cardreader.payment.ReaderStatus
import com.torlatro.sdk.feature.cardreader.ui.util.ImageAnimator
import com.torlatro.sdk.feature.cardreader.ui.util.TouchDelegateGroup
import com.torlatro.sdk.feature.cardreader.ui.util.TouchDelegateFactoryKt.createExpandedTouchDelegate
import com.torlatro.sdk.feature.tipping.ui.AccessibilityBottomSheet
import app.payment3.CardReaderPayment.PaymentAction
import app.payment3.CardReaderPayment.PaymentEventState
import theming.applyColors
import theming.isAccessibilityMode
import theming.isHighContrast
import theming.resolveAttr
import java.util.Currency
import java.util.Locale
import java.util.concurrent.TimeUnit

class PaymentSummaryFragment : PaymentFragment2(), AccessibilityBottomSheet.AccessibilityListener {

    private lateinit var rootView: ViewGroup
    private lateinit var amountView: OttoTotalAmountComponent
    private lateinit var gratuitySubtotalView: TextView
    private lateinit var gratuityTipView: TextView
    private lateinit var installmentsView: TextView
    private lateinit var statusTextView: TextView
    private lateinit var lowBatteryIcon: ImageView
    private lateinit var animationView: ImageView
    private lateinit var cancelButton: View
    private lateinit var accessibilityButton: View
    private lateinit var termsFooter: TextView
    private lateinit var methodsIconHeader: ConstraintLayout
    private lateinit var methodsIconFooter: ConstraintLayout
    private lateinit var footerBarrier: Barrier
    /**
     * Set only when the theme resolves the illustration attribute. It is started when the view is
     * created and stopped in onDestroyView.
     */
    private var animatable: Animatable? = null
    /**
     * Holds the accessibility details of the previous card-inserted event. It is null until the
     * first such event and is used to detect a mode change.
     */
    private var lastState: AccessibilityMode? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_payment_summary, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the illustration so it does not keep animating after the views are gone.
        animatable?.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Find the screen views
        rootView = view.findViewById(R.id.root_view)
        amountView = view.findViewById(R.id.amount_view)
        gratuitySubtotalView = view.findViewById(R.id.gratuity_subtotal_info)
        gratuityTipView = view.findViewById(R.id.gratuity_tip_info)
        installmentsView = view.findViewById(R.id.installments_info)
        lowBatteryIcon = view.findViewById(R.id.battery_icon_image_view)
        statusTextView = view.findViewById(R.id.payment_status_text_view)
        animationView = view.findViewById(R.id.animation_view)
        cancelButton = view.findViewById(R.id.cancel_button)
        accessibilityButton = view.findViewById(R.id.accessibility_button)
        termsFooter = view.findViewById(R.id.payment_pos_terms_footer_label)
        methodsIconHeader = view.findViewById(R.id.payment_methods_header)
        methodsIconFooter = view.findViewById(R.id.payment_methods_footer)
        footerBarrier = view.findViewById(R.id.footer_barrier)

        // Bind colors and styles
        requireContext().theme.resolveAttr(R.attr.zsdk_reader_illustration)?.let {
            animatable = ImageAnimator(animationView, it)
        }
        animatable?.start()
        // High contrast decides both the amount colors and which of the two cancel button variants
        // is shown; exactly one variant is visible.
        val highContrast = isHighContrast(requireContext().theme)
        requireContext().theme.resolveAttr(R.attr.zsdk_reader_amount_color)?.let {
            applyColors(amountView, highContrast, it)
        }

        cancelButton.setOnClickListener(::onBackButtonClick)
        view.findViewById<View>(R.id.close_button).setOnClickListener(::onCloseButtonClick)
        view.findViewById<View>(R.id.contrast_cancel_button).run {
            isVisible = highContrast
        }
        view.findViewById<View>(R.id.normal_cancel_button).run {
            isVisible = !highContrast
        }
        accessibilityButton.setOnClickListener(::onAccessibilityClick)

        // Expand the touch area of the buttons
        rootView.post {
            installTouchDelegate()
        }

        // Set guideline percent
        val guidelinePercent = guidelinePercent(this, -1f)
        if (guidelinePercent != -1f) {
            view.findViewById<Guideline>(R.id.relative_layout_guideline).setGuidelinePercent(guidelinePercent)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun installTouchDelegate() {
        // One TouchDelegateGroup on the root routes touches for both the cancel and accessibility
        // buttons. Setting it replaces any delegate already on the root.
        TouchDelegateGroup(
            rootView,
            *arrayOf<View>(
                cancelButton,
                accessibilityButton
            ).map(::createExpandedTouchDelegate).toTypedArray())
            .let(rootView::setTouchDelegate)
    }

    private fun onBackButtonClick(view: View) {
        activity?.onBackPressed()
    }

    private fun onCloseButtonClick(view: View) {
        activity?.onBackPressed()
    }

    private fun onAccessibilityClick(view: View) {
        handleAction(PaymentAction.ShowAvailableModesAction)
    }

    override fun onCardInserted(state: PaymentEventState.PresentCardEvent) {
        val mode = state.paymentTransaction.details
        val visible = mode.isAccessibilityMode()
        // The first event (lastState null), or one with the same mode, binds in place. A different
        // mode, such as switching from standard to an accessibility mode, replaces this fragment
        // in its container with a new instance so the screen is rebuilt for that mode.
        if (lastState == null || lastState == mode) {
            bindState(state.paymentTransaction, state.reader)
            // The accessibility button shows only when hasCards() is true and no accessibility
            // mode is already active.
            accessibilityButton.isVisible = state.hasCards() && !visible
            startPostponedEnterTransition()
        } else {
            // Replace the fragment
            parentFragmentManager.beginTransaction().replace(id, PaymentSummaryFragment()).commit()
        }
        // The mode is recorded and the terms are updated even after a replace, so this instance
        // keeps the latest mode until it is removed.
        lastState = mode
        updateTermsVisibility(state.paymentTransaction.currency, visible)
    }

    override fun onPlainState(state: PaymentEventState.PlainStateEvent) {
        // Plain states rebind the data but leave the accessibility button, the terms and lastState
        // untouched.
        bindState(state.paymentTransaction, state.reader)
        startPostponedEnterTransition()
    }

    override fun onShowAccessibilityModes(state: PaymentEventState.SelectAccessibilityModeEvent) {
        // The bottom sheet reports back to this fragment through onOptionSelected and onDismiss,
        // which turn into payment actions.
        AccessibilityBottomSheet.create(state.accessibilityModes).apply {
            setListener(this@PaymentSummaryFragment)
            show(
                this@PaymentSummaryFragment.parentFragmentManager, AccessibilityBottomSheet.TAG
            )
        }
    }

    override fun onOptionSelected(mode: AccessibilityOption) {
        handleAction(PaymentAction.SelectAccessibilityModeAction(mode))
    }

    override fun onDismiss() {
        handleAction(PaymentAction.HideAvailableModesAction)
    }

    private fun bindState(transaction: PaymentTransaction, reader: ReaderDescriptor) {
        // Only chip and SCA prompts are bound on this screen
        when (transaction.verificationMethod) {
            CardholderPrompt.PresentChip, CardholderPrompt.ScaChallenge -> {
            }
            else -> {
                return
            }
        }
        lowBatteryIcon.updateBatteryIcon(reader)
        gratuitySubtotalView.updateGratuity(gratuityTipView, transaction)
        installmentsView.updateInstallments(transaction) { it.formatQuantityLabel() }
        statusTextView.updateStatus(reader, transaction)
        // Moves the buttons only for a failed reader status with a timeout; other statuses leave
        // the layout as it is.
        rootView.adjustFooterConstraints(
            cancelButton,
            accessibilityButton,
            footerBarrier,
            transaction
        )

        // The amount is formatted with the transaction currency and the device's default locale at
        // bind time.
        amountView.setOttoAmount(
            AmountFormatter.Builder().currency(transaction.currency).locale(Locale.getDefault())
                .build().formatParts(transaction.amount)
        )
    }

    private fun updateTermsVisibility(currency: Currency, visible: Boolean) {
        // Only USD shows the terms footer, with the fee description inserted into its label, and
        // puts the method icons in the header. Other currencies use the footer icons and leave the
        // terms footer as the layout set it. Either icon row hides when an accessibility mode is
        // active; for example, EUR with visible false shows only the footer row.
        val isUSDCurrency = currency.currencyCode == "USD"

        if (isUSDCurrency) {
            termsFooter.isVisible = true
            termsFooter.text = getString(R.string.zsdk_card_reader_payment_pos_terms_footer_label,
                getString(R.string.zsdk_card_reader_transaction_fee_description))
            methodsIconHeader.isVisible = !visible
            methodsIconFooter.isVisible = false
        } else {
            methodsIconHeader.isVisible = false
            methodsIconFooter.isVisible = !visible
        }
    }

    private fun View.adjustFooterConstraints(
        cancelButton: View,
        accessibilityButton: View,
        footerBarrier: Barrier,
        transaction: PaymentTransaction
    ) {
        val status = transaction.status
        // Returns unless the status is Failed with a positive timeoutMillis; a Failed status with
        // timeout 0, for example, changes nothing.
        if (status !is ReaderStatus.Failed || status.timeoutMillis <= 0) {
            return
        }

        // Pin the action buttons above the footer barrier
        ConstraintSet().apply {
            // The receiver must be a ConstraintLayout, or the cast throws; here it is always the
            // fragment's root view.
            val layout = this@adjustFooterConstraints as ConstraintLayout
            // Cloning first keeps every other constraint of the layout, so only the buttons' top
            // and bottom anchors change below.
            clone(layout)

            // The top constraints are cleared so each button is held only by its new bottom anchor
            // to the barrier, offset by the content padding margin.
            clear(cancelButton.id, ConstraintSet.TOP)
            clear(accessibilityButton.id, ConstraintSet.TOP)
            val margin =
                requireContext().resources.getDimensionPixelSize(R.dimen.zsdk_reader_content_padding_margin)

            connect(
                cancelButton.id, ConstraintSet.BOTTOM, footerBarrier.id, ConstraintSet.TOP, margin
            )
            connect(
                accessibilityButton.id,
                ConstraintSet.BOTTOM,
                footerBarrier.id,
                ConstraintSet.TOP,
                margin
            )
            // Nothing restores the earlier top constraints, so once applied the buttons stay
            // pinned above the barrier for the life of this view.
            applyTo(layout)
        }
    }

    /**
     * The companion acts as a () -> PaymentFragment2 factory, so the class name can be passed
     * wherever such a factory is expected.
     */
    companion object : () -> PaymentFragment2 {
        override fun invoke(): PaymentFragment2 = PaymentSummaryFragment()
    }
}

/*
 * Shows a screen where the cardholder picks a high-contrast theme. Nothing appears until
 * onCardPrompt delivers the prompt: it stores the current accessibility mode and adds one themed,
 * clickable option per supported theme that the event offers. A tap turns the stored mode and the
 * chosen option into a configure action. The cancel button sends the cancel action instead. The
 * root layout must be bound in onViewCreated before any prompt arrives.
 */
package app.cardreader.ui

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.payment3.CardReaderPayment.PaymentEventState
import app.payment3.CardReaderPayment.PaymentAction
import card.reader.AccessibilityMode
import card.reader.ContrastOption
import card.reader.ContrastTheme
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2
import cardreader.feature.LayoutIds
import cardreader.feature.ThemeIds
import cardreader.feature.ViewIds

class ContrastModeFragment : PaymentFragment2() {

    /**
     * Set only by onCardPrompt; while it is null, option taps send nothing.
     */
    private var selectedOption: AccessibilityMode? = null
    private lateinit var root: ConstraintLayout

    companion object : () -> PaymentFragment2 {
        override fun invoke(): PaymentFragment2 {
            return ContrastModeFragment()
        }
    }

    /**
     * The inflater is wrapped in the option's own theme, so each option previews its colors. The
     * child takes layout params from root without being attached to it, and is then placed in the
     * FrameLayout container with the given id.
     */
    private fun addOptionView(id: Int, option: ContrastOption) {
        val parent = root.findViewById<FrameLayout>(
                id
        )

        val inflater = LayoutInflater.from(
                ContextThemeWrapper(
                        requireActivity(), contrastThemeFor(option)
                )
        )

        val child = inflater.inflate(
                LayoutIds.contrastModeOption,
                root, false
        )

        child.setOnClickListener {
            selectOption(option)
        }

        parent.addView(child)
    }

    /**
     * Pairs the mode from the last prompt with the tapped option, so a tap before any prompt is
     * ignored.
     */
    private fun selectOption(option: ContrastOption) {
        selectedOption?.let {
            handleAction(
                    PaymentAction.ConfigureAccessibilityModeAction(
                            it,
                            option
                    )
            )
        }
    }

    /**
     * Covers the four ContrastTheme values; any other option throws an IllegalStateException.
     */
    private fun contrastThemeFor(option: ContrastOption) = when (option) {
        ContrastTheme.HighContrastWhiteOnBlack -> ThemeIds.highContrastWhiteOnBlack
        ContrastTheme.HighContrastBlackOnYellow -> ThemeIds.highContrastBlackOnYellow
        ContrastTheme.HighContrastBlackOnWhite -> ThemeIds.highContrastBlackOnWhite
        ContrastTheme.HighContrastWhiteOnBlue -> ThemeIds.highContrastWhiteOnBlue
        else -> error("unknown high contrast mode type")
    }

    /**
     * Filtering the supported list keeps its order, so the n-th offered theme in that order goes
     * into the n-th container id. For example, if the event omits the second supported theme, the
     * third theme fills the second container.
     */
    override fun onCardPrompt(event: PaymentEventState.CardPromptEvent) {
        selectedOption = event.mode
        ContrastModeOptions.supportedContrastThemes().filter {
            it in event.contrastOptions
        }.forEachIndexed { index, option ->
            addOptionView(ContrastModeOptions.optionContainerIds()[index], option)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
                LayoutIds.fragmentContrastMode, container, false
        )
    }

    override fun onViewCreated(
            view: View, savedInstanceState: Bundle?
    ) {
        super.onViewCreated(
                view,
                savedInstanceState
        )

        root = view.findViewById(ViewIds.contrastModeRoot)

        val cancelButton = root.findViewById<Button>(ViewIds.contrastModeCancel)

        // Cancelling sends a fixed action and does not depend on whether a prompt has arrived.
        cancelButton.setOnClickListener {
            handleAction(PaymentAction.CancelAccessibilityModeAction)
        }
    }
}

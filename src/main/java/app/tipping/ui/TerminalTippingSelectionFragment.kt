/*
 * Shows the tipping settings screen and turns taps on it into view-model intents. Each state
 * emitted by the activity-scoped view model first sets which of the progress bar, error
 * placeholder and content is visible, then sets the accept switch, the tip-style radio buttons and
 * their navigation rows. Each accepted change on the switch or on a checked radio button goes back
 * to the view model through one shared listener. Taps on a navigation row ask the parent
 * TippingHostFragment to open the custom-amount or predefined-options screen, built from the last
 * emitted enabled state. After every state, the switch's checked value is written into this
 * fragment's arguments for the host to read.
 */
package app.tipping.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import cardreader.feature.DrawableIds
import cardreader.feature.LayoutIds
import cardreader.feature.StringIds
import cardreader.feature.ViewIds
import com.zalsavel.ui.components.selectcontrol.RadiobuttonComponent
import com.zalsavel.ui.components.selectcontrol.SelectControlComponent
import com.zalsavel.ui.components.selectcontrol.SwitchComponent
import gratuity.AmountTiming
import gratuity.AmountTiming.CustomTipSelection
import gratuity.AmountTiming.PercentageGratuity
import gratuity.AmountTiming.TotalAmountGratuity
import terminal.tipping.TerminalTippingSelectionViewModel as TippingSelectionViewModel
import terminal.tipping.TerminalTippingSelectionViewModel.Intent as Action
import terminal.tipping.TerminalTippingSelectionViewModel.State as ViewState

internal class TerminalTippingSelectionFragment : Fragment() {

    /**
     * Scoped to the activity, so this fragment and the other tipping screens opened by the host
     * can share one view model instance.
     */
    private val viewModel: TippingSelectionViewModel by activityViewModels()

    /**
     * One listener instance serves the switch and both radio buttons; onToggleChanged tells them
     * apart by comparing the component with each field.
     */
    private val selectListener = SelectControlComponent.OnCheckedChangeListener { component, isChecked ->
        onToggleChanged(component, isChecked)
    }

    private lateinit var contentGroup: Group

    private lateinit var errorPlaceholder: ConstraintLayout

    private lateinit var acceptTextView: TextView
    private lateinit var acceptSwitch: SwitchComponent
    private lateinit var progressBar: ProgressBar
    private lateinit var iconView: ImageView
    private lateinit var customTipButton: RadiobuttonComponent
    private lateinit var predefinedTipButton: RadiobuttonComponent
    private lateinit var customTipNavView: FrameLayout
    private lateinit var predefinedTipNavView: FrameLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(LayoutIds.fragment_tipping_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast gives null when another parent hosts this fragment, and then the toolbar setup
        // is skipped. The title is set before applyToolbarInsets, because that method searches the
        // toolbar for a view showing the current title.
        val hostFragment = parentFragment as? TippingHostFragment
        hostFragment?.setToolbarTitle(StringIds.tipping_settings_title)
        hostFragment?.applyToolbarInsets()

        contentGroup = view.findViewById(ViewIds.tipping_settings_content)
        errorPlaceholder = view.findViewById(ViewIds.tipping_settings_error_placeholder)

        acceptTextView = view.findViewById(ViewIds.tipping_settings_accept_text)
        acceptSwitch = view.findViewById(ViewIds.tipping_settings_accept)
        progressBar = view.findViewById(ViewIds.tipping_settings_progress)
        iconView = view.findViewById(ViewIds.tipping_settings_icon)
        customTipButton = view.findViewById(ViewIds.tipping_settings_custom_tip)
        predefinedTipButton = view.findViewById(ViewIds.tipping_settings_predefined_tip)
        customTipNavView = view.findViewById(ViewIds.tipping_settings_custom_tip_nav)
        predefinedTipNavView = view.findViewById(ViewIds.tipping_settings_predefined_tip_nav)

        // Only the state observer uses this group, so it stays a local that the lambda captures
        // instead of a field.
        val optionsGroup = view.findViewById<Group>(ViewIds.tipping_settings_options)

        // The three visibility updates run for every state before the per-state branch, so exactly
        // one of progress, error and content reflects the new state.
        viewModel.state.observe(viewLifecycleOwner) { viewState ->
            updateProgressVisibility(viewState)
            updateErrorVisibility(viewState)
            updateContentVisibility(viewState)

            when (viewState) {
                ViewState.Initial -> {
                    // NOOP
                }
                ViewState.Unavailable -> {
                    // Only the enabled flag changes here; the checked value and the options group
                    // keep whatever an earlier state set.
                    acceptSwitch.setSwitchEnabled(false)
                }
                is ViewState.TippingDisabled -> {
                    acceptSwitch.isChecked = false
                    optionsGroup.visibility = View.GONE
                }
                is ViewState.TippingEnabled -> {
                    acceptSwitch.isChecked = true
                    optionsGroup.visibility = View.VISIBLE

                    // The buttons are updated first, because updateTipNavigation decides which
                    // rows react to taps from the buttons' checked values.
                    updateTipButtons(viewState)
                    updateTipNavigation(viewState)
                }
            }

            // Runs after every state, including Initial and Unavailable, so the stored flag
            // follows the switch's current checked value.
            saveTippingEnabledArgument()
        }

        acceptSwitch.addOnCheckedChangeListener(selectListener)
        // Routes a tap on the label text to the switch's toggle.
        acceptTextView.setOnClickListener{
            acceptSwitch.toggle()
        }
        customTipButton.addOnCheckedChangeListener(selectListener)
        customTipButton.setHintText(getString(StringIds.tipping_custom_tip_hint))
        predefinedTipButton.addOnCheckedChangeListener(selectListener)
        predefinedTipButton.setHintText(getString(StringIds.tipping_predefined_tip_hint))
    }

    private fun onToggleChanged(view: View, checked: Boolean) {

        when (view) {
            // The switch maps both directions: checked sends Enable and unchecked sends Disable.
            acceptSwitch -> {
                viewModel.dispatch(
                        if (checked) Action.Enable
                        else Action.Disable)
            }
            customTipButton -> {
                // For the radio buttons, only a check sends an intent and an uncheck is ignored.
                if(checked) {
                    viewModel.dispatch(Action.SelectDefaultStyle)
                }
            }
            predefinedTipButton -> {
                if (checked) {
                    viewModel.dispatch(Action.SelectStyle)
                }
            }
        }

    }

    /**
     * Picks the icon from the first style that is not a percentage. For example, [Percentage,
     * CustomTipSelection] gives the custom icon, [Percentage, TotalAmount] gives the total icon,
     * and an empty or all-percentage list finds nothing and also gives the total icon.
     */
    private fun resolveTipMode(styles: List<AmountTiming>): Int {
        val firstNonPercentage = styles.firstOrNull { it !is PercentageGratuity }
        val isCustomTipped = firstNonPercentage is CustomTipSelection
        return if (isCustomTipped) DrawableIds.tipping_mode_custom else DrawableIds.tipping_mode_total
    }

    /**
     * Returns the percentages of the first PercentageGratuity in the list, or an empty list when
     * there is none.
     */
    private fun getPresetAmounts(styles: List<AmountTiming>): List<Int> {
        return styles.firstOrNull { it is PercentageGratuity }
                ?.let { it as? PercentageGratuity }
                ?.percentages
                ?: emptyList()
    }

    /**
     * TotalAmountGratuity and CustomTipSelection both count as custom, so either one enables and
     * checks the custom button.
     */
    private fun isCustomSelection(value: AmountTiming) = value is TotalAmountGratuity || value is CustomTipSelection
    private fun isPredefinedSelection(value: AmountTiming) = value is PercentageGratuity

    private fun updateContentVisibility(viewState: ViewState) {
        // INVISIBLE rather than GONE keeps each hidden view's space in the layout, so switching
        // states does not shift the other views.
        contentGroup.visibility = if (viewState.isTippable()) View.VISIBLE else View.INVISIBLE
    }

    private fun updateErrorVisibility(viewState: ViewState) {
        errorPlaceholder.visibility = if (viewState == ViewState.Unavailable) View.VISIBLE else View.INVISIBLE
    }

    private fun updateProgressVisibility(viewState: ViewState) {
        progressBar.visibility = if (viewState == ViewState.Initial) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Listeners are rebound on every enabled state, so each lambda holds the newest state. A row
     * whose button is unchecked gets a null listener and ignores taps.
     */
    private fun updateTipNavigation(viewState: ViewState.TippingEnabled) {
        if (customTipButton.isChecked) {
            customTipNavView.setOnClickListener { view -> onCustomNavClicked(viewState, view) }
        } else {
            customTipNavView.setOnClickListener(null)
        }

        if (predefinedTipButton.isChecked) {
            predefinedTipNavView.setOnClickListener { view -> onPredefinedNavClicked(viewState, view) }
        } else {
            predefinedTipNavView.setOnClickListener(null)
        }
    }

    internal fun onCustomNavClicked(
        value: ViewState.TippingEnabled,
        view: View
    ) {
        val parent = parentFragment as? TippingHostFragment
        val tipMode = resolveTipMode(value.availableStyles)
        // Passes the switch's enabled flag, not its checked value, to the next screen.
        val tippingEnabled = acceptSwitch.isEnabled

        parent?.showChildFragment(
            TerminalTippingCustomAmountFragment.newInstance(tippingEnabled, tipMode),
            TerminalTippingCustomAmountFragment.fragmentTag
        )
    }

    internal fun onPredefinedNavClicked(
        value: ViewState.TippingEnabled,
        view: View
    ) {

        val parent = (parentFragment as? TippingHostFragment)
        // The predefined screen also gets the state's currency and maxPercentage along with the
        // percentages found here.
        val presetAmounts = getPresetAmounts(value.availableStyles)
        val tippingEnabled = acceptSwitch.isEnabled

        parent?.showChildFragment(
            TerminalTippingPredefinedOptionsFragment.newInstance(
                tippingEnabled,
                presetAmounts,
                value.currency,
                value.maxPercentage
            ),
            TerminalTippingPredefinedOptionsFragment.getTag()
        )
    }

    private fun updateTipButtons(value: ViewState.TippingEnabled) {
        // A button is enabled when any available style fits its category, and checked when the
        // selected style does; both can change on each emission.
        customTipButton.isEnabled = value.availableStyles.any { isCustomSelection(it) }
        customTipButton.isChecked = isCustomSelection(value.selectedStyle)

        predefinedTipButton.isEnabled = value.availableStyles.any { isPredefinedSelection(it) }
        predefinedTipButton.isChecked = isPredefinedSelection(value.selectedStyle)
    }

    private fun saveTippingEnabledArgument() {
        // Writes into this fragment's own arguments bundle only when one exists. The host reads
        // the value back from its fragment container when tracking the read-more click.
        arguments?.putBoolean("TippingSettings.TippingEnabled.Key", acceptSwitch.isChecked)
    }
}

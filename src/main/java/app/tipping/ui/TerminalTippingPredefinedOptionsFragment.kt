/*
 * Shows three predefined tip option views for a terminal and opens an edit dialog when asked. The
 * options, currency, maximum percentage and tip mode come from the fragment arguments, so
 * `newInstance` must set them before any lazy value is read. They seed an activity-scoped
 * `PredefinedOptionsViewModel`. The views are bound once from the arguments, then rebound from
 * each `InitialState` the view model emits, and an `EditPredefinedOptions` state shows the dialog.
 */
package app.tipping.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import cardreader.feature.LayoutIds
import cardreader.feature.StringIds
import cardreader.feature.ViewIds
import com.torlatro.sdk.feature.cardreader.ui.settings.TerminalTippingPredefinedOptionView
import java.util.Currency
import terminal.tipping.PredefinedOptionsViewModel
import terminal.tipping.PredefinedOptionsViewModel.Intent as Action
import terminal.tipping.PredefinedOptionsViewModel.State
import terminal.tipping.PredefinedOptionsViewModel.TipMode

class TerminalTippingPredefinedOptionsFragment : Fragment() {
    private val options by lazy {
        // Throws `IllegalArgumentException` when the arguments, the key or any list entry is
        // missing.
        requireNotNull(arguments?.getIntegerArrayList(OPTIONS_KEY)?.takeIf { it.isNotEmpty() }) { "Empty options list" }
    }

    private val currency by lazy {
        requireNotNull(arguments?.getSerializable(CURRENCY_KEY) as? Currency) { "Unknown currency" }
    }

    private val maxPercentage by lazy {
        // `getInt` returns 0 for an absent key, so this throws only when the arguments themselves
        // are null.
        requireNotNull(arguments?.getInt(MAX_PERCENTAGE_KEY)) { "Unknown max percentage" }
    }

    private val editMode by lazy {
        // Falls back to `PERCENT` when the arguments are null or when `getTipModeByIndex` yields
        // null.
        arguments?.getInt(EDIT_MODE_KEY)?.let { TipMode.getTipModeByIndex(it) } ?: TipMode.PERCENT
    }

    /**
     * The model is shared across the hosting activity, so this factory runs only when no instance
     * exists there yet; otherwise these arguments are ignored.
     */
    private val viewModel by activityViewModels<PredefinedOptionsViewModel> {
        PredefinedOptionsViewModel.Factory(options, currency, maxPercentage, editMode)
    }

    /**
     * Assigned in `onViewCreated`; calling `bindOptions` earlier throws.
     */
    private lateinit var optionViews: List<TerminalTippingPredefinedOptionView>

    /**
     * Remembers the shown dialog so that repeated edit states do not stack a second visible copy.
     */
    private var tippingDialog: TippingOptionDialogFragment? = null

    private val onSaveClick: (View) -> Unit = {
        viewModel.dispatch(Action.Dismiss)
    }

    private fun bindOptions(options: List<Int>, currency: Currency, mode: TipMode) {
        // `zip` stops at the shorter list: five amounts bind only three views, and two amounts
        // leave the third view as it was.
        optionViews.zip(options).forEachIndexed { index, (view, amount) ->
            // Option positions are numbered from 1
            val assignedIndex = index + 1
            view.bind(assignedIndex, amount, mode, currency)
            // For example, list index 0 with amount 15 formats the label with 1 and 15.
            view.contentDescription = getString(StringIds.optionLabel, assignedIndex, amount)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.predefinedOptions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (parentFragment as? TippingHostFragment)?.run {
            setToolbarTitle(StringIds.tippingOptions)
            applyToolbarInsets()
        }
        view.findViewById<ImageView>(ViewIds.saveButton).setOnClickListener(onSaveClick)

        optionViews = listOf(
            view.findViewById(ViewIds.option1),
            view.findViewById(ViewIds.option2),
            view.findViewById(ViewIds.option3)
        )

        // Binds from the arguments straight away, before the view model's state arrives.
        bindOptions(options, currency, editMode)

        // Tied to the view lifecycle, so updates stop once the view is destroyed.
        viewModel.getState().observe(viewLifecycleOwner) {
            when (it) {
                is State.InitialState -> bindOptions(it.items.filterNotNull(), it.currency, it.mode)
                is State.EditPredefinedOptions -> tippingDialog.run {
                    // Here `this` is `tippingDialog`.
                    if (this == null || !isVisible) {
                        TippingOptionDialogFragment().also {
                            it.show(
                                this@TerminalTippingPredefinedOptionsFragment.childFragmentManager,
                                TippingOptionDialogFragment.getTag()
                            )
                            tippingDialog = it
                        }
                    }
                }
            }
        }
    }

    companion object {
        private val TAG = "TerminalTippingPredefinedOptionsFragment"
        fun getTag() = TAG

        private const val OPTIONS_KEY = "TerminalTippingPredefinedOptionsFragment.Options.Key"
        private const val CURRENCY_KEY = "TerminalTippingPredefinedOptionsFragment.Currency.Key"
        private const val MAX_PERCENTAGE_KEY = "TerminalTippingPredefinedOptionsFragment.MaxPercentage.Key"
        private const val EDIT_MODE_KEY = "TerminalTippingPredefinedOptionsFragment.EditMode.Key"

        fun newInstance(
            isTippingEnabled: Boolean,
            options: List<Int>,
            currency: Currency,
            maxPercentage: Int,
            editMode: Int = TipMode.PERCENT.ordinal
        ) = TerminalTippingPredefinedOptionsFragment().apply {
            arguments = Bundle().apply {
                putBoolean("TippingSettings.TippingEnabled.Key", isTippingEnabled)
                // The `Bundle` API takes an `ArrayList`, so any `List` is copied into one.
                putIntegerArrayList(OPTIONS_KEY, ArrayList(options))
                putSerializable(CURRENCY_KEY, currency)
                putInt(MAX_PERCENTAGE_KEY, maxPercentage)
                putInt(EDIT_MODE_KEY, editMode)
            }
        }
    }
}

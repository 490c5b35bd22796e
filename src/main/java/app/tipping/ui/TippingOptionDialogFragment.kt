/*
 * Shows a bottom-sheet dialog for editing three predefined tip percentages, typed on an in-sheet
 * keypad instead of the system keyboard. Each key press goes to the activity-scoped view model as
 * an EnterDigit intent carrying the focused field's index. The view model's EditPredefinedOptions
 * state comes back through an observer that rewrites each field's text, error and accessibility
 * text, and enables confirm only when no field has an error. The sheet's behavior is created once
 * the dialog is shown, and a field gaining focus expands the sheet. Cancel dispatches Reset,
 * confirm dispatches Save, and both then dismiss the dialog.
 */
package app.tipping.ui

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.zalsavel.ui.components.textfield.OttoTextField
import com.torlatro.sdk.feature.cardreader.ui.util.DimensionConverterKt.spToPx
import com.torlatro.sdk.feature.tipping.ui.keypad.KeypadView
import cardreader.feature.ColorIds
import cardreader.feature.LayoutIds
import cardreader.feature.StringIds
import cardreader.feature.ThemeIds
import cardreader.feature.ViewIds
import keypad.KeypadDigit as KeypadInput
import terminal.tipping.PredefinedOptionsViewModel

class TippingOptionDialogFragment : BottomSheetDialogFragment() {

    companion object {
        private const val TAG = "TerminalTippingSettingsModalFragment"
        fun getTag() = TAG
    }

    private val viewModel: PredefinedOptionsViewModel by activityViewModels()
    private lateinit var optionField1: OttoTextField
    private lateinit var optionField2: OttoTextField
    private lateinit var optionField3: OttoTextField
    private lateinit var keypad: KeypadView
    private lateinit var behavior: BottomSheetBehavior<View>
    private var anchorView: View? = null

    /**
     * Lazy, so it must first be read after the three lateinit fields are assigned in
     * onViewCreated; an earlier read throws.
     */
    private val optionFields by lazy { listOf(optionField1, optionField2, optionField3) }

    override fun onCreateDialog(
        savedInstanceState: Bundle?,
    ): BottomSheetDialog = BottomSheetDialog(requireContext(), ThemeIds.bottomSheetDialog)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(LayoutIds.tippingSettingsModal, container, false)

    @SuppressLint("SoonBlockedPrivateApi")
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        anchorView = view.findViewById(ViewIds.anchor)
        // The show listener runs once the dialog window exists, which is when onDialogShow can
        // find the sheet container and assign behavior.
        dialog?.setOnShowListener { onDialogShow(view, it) }
        view.findViewById<ImageView>(ViewIds.closeButton).setOnClickListener(this::onCancelClick)
        val confirmButton = view.findViewById<Button>(ViewIds.confirmButton)
        confirmButton.setOnClickListener(this::onConfirmClick)
        optionField1 = view.findViewById(ViewIds.optionField1)
        optionField2 = view.findViewById(ViewIds.optionField2)
        optionField3 = view.findViewById(ViewIds.optionField3)
        optionFields.forEach { field ->
            field.getEditText().showSoftInputOnFocus = false
            field.getEditText().setOnFocusChangeListener { v, hasFocus ->
                onFieldFocusChange(field, v, hasFocus)
            }
        }
        keypad = view.findViewById(ViewIds.keypad)
        keypad.setActionKey(KeypadView.ActionKey.BACK)
        keypad.setExtraKey(KeypadView.ExtraKey.DOUBLE_ZERO)
        viewModel.getState().observe(viewLifecycleOwner) { state ->
            if (state is PredefinedOptionsViewModel.State.EditPredefinedOptions) {
                // zip pairs options with fields by position and stops at the shorter list, so i is
                // also the index into editErrors for the same field.
                state.modifiedOptions.zip(optionFields).forEachIndexed { i, (percentage, field) ->
                    field.setText(percentage?.toString() ?: "")
                    // This description is a fallback; every branch of the when below overwrites
                    // it.
                    field.contentDescription =
                        getString(StringIds.optionDescription, percentage, i + 1)
                    if (field.hasFocus()) {
                        // Moves the caret to the end of the new text: a value of 15 puts it at 2,
                        // and null puts it at 0.
                        field.getEditText().setSelection(percentage?.toString()?.length ?: 0)
                    }
                    when (state.editErrors[i]) {
                        PredefinedOptionsViewModel.ItemError.NONE -> {
                            field.setDefaultState()
                            field.contentDescription =
                                getString(StringIds.optionValidDescription, i + 1, percentage)
                        }

                        PredefinedOptionsViewModel.ItemError.EMPTY -> {
                            val message = getString(StringIds.optionErrorEmpty)
                            field.showError(message)
                            field.contentDescription = message
                        }

                        PredefinedOptionsViewModel.ItemError.GRATUITY_TOO_LOW -> {
                            val message = getString(StringIds.optionErrorTooLow, state.maxPercentage)
                            field.showError(message)
                            field.contentDescription = message
                        }

                        PredefinedOptionsViewModel.ItemError.GRATUITY_TOO_HIGH -> {
                            val message = getString(StringIds.optionErrorTooHigh, state.maxPercentage)
                            field.showError(message)
                            field.contentDescription = message
                        }
                    }
                }

                // The button is enabled only when every entry in editErrors is NONE.
                confirmButton.isEnabled = state.editErrors.all { error ->
                    error == PredefinedOptionsViewModel.ItemError.NONE
                }
            }
        }
        keypad.setOnInputListener { input: KeypadInput -> dispatchKeypadInput(view, input) }
    }

    private fun dispatchKeypadInput(view: View, input: KeypadInput) {
        // findFocus gives the focused edit text, and findFieldOf climbs to its OttoTextField; with
        // nothing focused the key press is dropped.
        val field = findFieldOf(view.findFocus())
        if (field != null) {
            // The field index comes from matching view ids, for example optionField2 gives 1, so
            // the view model knows which option to change.
            viewModel.dispatch(
                PredefinedOptionsViewModel.Intent.EnterDigit(
                    input.key,
                    optionFields.map { it.id }.indexOf(field.id),
                    input.value
                )
            )
        }
    }

    private fun onDialogShow(view: View, di: DialogInterface) {
        val bottomSheetDialog = di as BottomSheetDialog
        // The cast throws if the dialog has no view with this id or it is not a FrameLayout.
        val bottomSheet = bottomSheetDialog.findViewById<View>(ViewIds.bottomSheet) as FrameLayout
        // Back presses and outside taps no longer close the sheet, so the close and confirm
        // buttons are the ways out.
        bottomSheetDialog.setCancelable(false)
        behavior = BottomSheetBehavior.from(bottomSheet)
        bottomSheet.updateLayoutParams {
            // The sheet is made as tall as the full display in pixels, so expanding it can use the
            // whole screen.
            height = Resources.getSystem().displayMetrics.heightPixels
        }
        bottomSheet.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // The listener removes itself, so this setup runs only on the first layout after
                // the dialog is shown.
                v.removeOnLayoutChangeListener(this)
                val inputMethodSelectorBase = view.findViewById<View>(ViewIds.inputMethodSelectorBase)
                // In the collapsed state the sheet shows only the input method selector base,
                // using its measured height.
                behavior.peekHeight = inputMethodSelectorBase.measuredHeight
                behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                // With dragging off, the sheet changes state only from code, such as the expand in
                // onFieldFocusChange.
                behavior.isDraggable = false
            }
        })
    }

    private fun onCancelClick(view: View) {
        viewModel.dispatch(PredefinedOptionsViewModel.Intent.Reset)
        // This dismissal still works after the fragment's state has been saved, where a plain
        // dismiss would throw.
        dismissAllowingStateLoss()
    }

    private fun onConfirmClick(view: View) {
        viewModel.dispatch(PredefinedOptionsViewModel.Intent.Save)
        dismissAllowingStateLoss()
    }

    private fun onFieldFocusChange(field: OttoTextField, view: View, hasFocus: Boolean) {
        // The cursor uses one color while the field has focus and another when it loses it.
        tintCursor(
            field.getEditText(),
            ContextCompat.getColor(requireContext(), if (hasFocus) ColorIds.cursorFocused else ColorIds.cursorDefault)
        )
        if (hasFocus) {
            // Focusing a field expands the sheet from its collapsed peek height. This reads
            // behavior, which is assigned only after the dialog is shown.
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun tintCursor(textView: TextView, color: Int) {
        // The textCursorDrawable setter only exists from API 29, so on older devices the cursor
        // keeps its theme color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Both gradient stops use the same color, so the cursor is a solid bar.
            val drawable = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(color, color)
            )
            // The cursor is 2sp wide, converted to pixels, and as tall as the text size in pixels.
            drawable.setSize(spToPx(2, textView.context).toInt(), textView.textSize.toInt())
            textView.textCursorDrawable = drawable
        }
    }

    /**
     * Any other view, including null, has no matching field, so the method returns null.
     */
    private fun findFieldOf(view: View?): OttoTextField? {
        if (view is TextInputEditText) {
            // The edit text sits three levels below its OttoTextField.
            return view.parent?.parent?.parent as? OttoTextField
        }
        return null
    }
}

/*
 * Shows a read-only text field that opens an OptionsDialogFragment when tapped and displays the
 * options chosen there. Options arrive through setOptionList, which also applies any options
 * already marked SELECTED. The dialog reports back through onSelectionChanged, which writes the
 * value text, sets the start icon in single mode and tells the matching listener. The title, hint,
 * subtitle, supporting text and select type stored on this view are read only when the dialog is
 * built. Saved state is one Bundle holding the displayed text and the option list, and child views
 * save nothing of their own.
 */
package com.zalsavel.ui.components.select

import android.content.Context
import android.content.res.TypedArray
import android.os.Bundle
import android.os.Parcelable
import android.text.InputType
import android.util.AttributeSet
import android.util.SparseArray
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.resources.R
import app.ui.ext.findActivity
import com.zalsavel.ui.components.textfield.OttoTextField
import app.select.OptionState
import selection.OptionsDialogFragment
import selection.SelectAttributes
import selection.SelectType

class OttoSelect @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.style.defaultStyle
) : ConstraintLayout(context, attrs, defStyleAttr), OptionsDialogFragment.Listener {

    private var optionsDialog: OptionsDialogFragment? = null
    var optionList: OttoSelectOptionList? = null
        private set
    private var options: List<OttoSelectOption> = emptyList()
    private var title: String? = null
    private var hint: String? = null
    private var selectType = SelectType.SINGLE
    /**
     * True only for SelectType.MULTIPLE. SINGLE_RADIO_BUTTON counts as single here, so it also
     * rejects several preselected options.
     */
    private var multiple = false
    private var subtitle: String? = null
    private var supportingText: String? = null
    /**
     * Listeners are called only when onSelectionChanged gets shouldNotify true, so preselection
     * and restore never reach them.
     */
    private var singleSelectionListener: SingleSelectionListener? = null
    private var multipleSelectionListener: MultipleSelectionListener? = null
    private var openOptionsCallback: (() -> Unit)? = { openOptionsDialog() }
    private lateinit var componentAttributes: SelectAttributes

    private lateinit var styledAttributes: TypedArray

    /**
     * Looked up on every access, so it resolves only after inflateLayout has added the child with
     * this id.
     */
    val textField: OttoTextField
        get() = findViewById(R.id.select_text_field)

    init {
        styledAttributes =
            context.obtainStyledAttributes(
                attrs,
                R.styleable.OttoSelect
            )
        // Attributes are read before inflation because alternativeLayout picks the layout. The
        // text field is configured only after inflation, since it must exist first.
        readAttributes(attrs)
        inflateLayout(context)
        configureTextField()
        styledAttributes.recycle()
    }

    private fun inflateLayout(context: Context) {
        when (componentAttributes.alternativeLayout) {
            true -> inflate(context, R.layout.otto_select_alternative, this)
            false -> inflate(context, R.layout.otto_select, this)
        }
    }

    private fun readAttributes(attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, R.styleable.OttoSelect).let {
            componentAttributes = SelectAttributes(it)
        }
    }

    fun setOptionList(options: OttoSelectOptionList) {
        this.optionList = options
        selectPreselectedOptions()
    }

    private fun selectPreselectedOptions() {
        optionList?.let { list ->
            if (list.selectOptions.any { it.state == OptionState.SELECTED }) {
                applyInitialSelection(list)
            }
        }
    }

    /**
     * Throws IllegalArgumentException when a non-multiple select has two or more SELECTED options,
     * e.g. A and B both selected under SINGLE. It passes false so listeners are not told about
     * preselected values.
     */
    private fun applyInitialSelection(list: OttoSelectOptionList) {
        if (!multiple && list.selectOptions.count { it.state == OptionState.SELECTED } > 1) {
            throw IllegalArgumentException("Single select can not have multiple selected options")
        }
        onSelectionChanged(
            list.selectOptions.filter { it.state == OptionState.SELECTED },
            false
        )
    }

    /**
     * Does nothing without an activity. Any open dialog is dismissed first, and if no option list
     * is set nothing new is shown. Pending transactions run before show so the dismissal completes
     * and the fragment manager state is current.
     */
    private fun showOptionsDialog() {
        context.findActivity()?.let { activity ->
            val fragmentManager = activity.supportFragmentManager
            optionsDialog?.dismiss()
            optionList?.let {
                optionsDialog = OptionsDialogFragment.newInstance(
                    it.selectOptions,
                    title,
                    hint,
                    selectType,
                    subtitle,
                    supportingText,
                    this@OttoSelect
                )
                val ottoSelectOptionsDialogFragment = optionsDialog
                if (ottoSelectOptionsDialogFragment != null && !ottoSelectOptionsDialogFragment.isAdded) {
                    fragmentManager.executePendingTransactions()
                    ottoSelectOptionsDialogFragment.show(
                        fragmentManager,
                        "OttoSelectOptionsDialogFragment"
                    )
                }
            }
        }
    }

    private fun configureTextField() {
        componentAttributes.run {
            textField.run {
                setLabelText(label)
                setCanBeDisabled(disableable)
                requestInputFocus(requestFocus)
                setHelperText(helperText)
                setSuffix(suffix)
                this@OttoSelect.setSelectType(selectType)
                setTintColors(
                    R.drawable.selectIcon,
                    ContextCompat.getColor(
                        context,
                        R.color.iconTint
                    )
                )

                // The field acts as a button. It cannot take focus, shows no cursor, and inputType
                // TYPE_NULL keeps the keyboard from opening. A tap opens the options dialog.
                with(editTextField) {
                    isFocusable = false
                    isFocusableInTouchMode = false
                    isCursorVisible = false
                    inputType = InputType.TYPE_NULL
                    setOnClickListener { openOptionsDialog() }
                }
            }
            // These values stay on the view and go to OptionsDialogFragment.newInstance each time
            // the dialog opens.
            title = label
            setHint(placeholder)
            setAccessibilityDescription(accessibilityDescription)
            setSubtitle(subtitle)
            setSupportingText(supportingText)
        }
        refreshTextField()
    }

    fun refreshTextField() {
        textField.applyDisabledState()
    }

    private fun applyStartIcon(iconResId: Int?) {
        // The icon is shown only for SelectType.SINGLE. A null icon or any other type leaves the
        // current start icon unchanged.
        if (iconResId != null && selectType == SelectType.SINGLE) {
            textField.setStartIcon(
                iconResId,
                ResourcesCompat.getColor(
                    resources,
                    R.color.iconTint,
                    context.theme
                )
            )
        }
    }

    fun setSubtitle(subtitle: String?) {
        this.subtitle = subtitle
    }

    fun setSupportingText(supportingText: String?) {
        this.supportingText = supportingText
    }

    fun setAccessibilityDescription(description: String?) {
        this.contentDescription = description
    }

    fun setValueText(value: String) {
        textField.setText(value)
    }

    fun setSelectType(selectType: SelectType) {
        this.selectType = selectType
        this.multiple = selectType == SelectType.MULTIPLE
    }

    fun setHint(hint: String?) {
        this.hint = hint
    }

    private fun openOptionsDialog() = showOptionsDialog()

    /**
     * In single modes only the first option counts, and an empty list changes nothing. In MULTIPLE
     * mode the names are joined with the default ", " separator, e.g. Red and Blue become "Red,
     * Blue", and an empty list clears the text. Other types are ignored.
     */
    override fun onSelectionChanged(selectedOptions: List<OttoSelectOption>, shouldNotify: Boolean) {
        when (selectType) {
            SelectType.SINGLE, SelectType.SINGLE_RADIO_BUTTON -> {
                if (selectedOptions.isNotEmpty()) {
                    setValueText(selectedOptions[0].name)
                    applyStartIcon(selectedOptions[0].iconResId)
                    if (shouldNotify) singleSelectionListener?.onOptionSelected(selectedOptions[0])
                }
            }
            SelectType.MULTIPLE -> {
                setValueText(selectedOptions.joinToString { it.name })
                if (shouldNotify) multipleSelectionListener?.onOptionsSelected(selectedOptions)
            }
            else -> {
                // Not applicable
            }
        }
    }

    interface SingleSelectionListener {
        fun onOptionSelected(option: OttoSelectOption)
    }

    interface MultipleSelectionListener {
        fun onOptionsSelected(options: List<OttoSelectOption>)
    }

    /**
     * Only this view's own state is frozen and thawed and children are skipped, so inner text
     * fields that share the same id across selects cannot restore each other's text.
     */
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>?) {
        dispatchFreezeSelfOnly(container)
    }

    /**
     * The text is restored first, then setOptionList reapplies any SELECTED options, which
     * overwrites that text with their names. A state that is not a Bundle goes straight to the
     * parent.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            textField.setText(state.getString("optionValue"))
            val ottoSelectOptionList =
                state.getParcelable<Parcelable>("optionsValue") as? OttoSelectOptionList
            if (ottoSelectOptionList != null) {
                setOptionList(ottoSelectOptionList)
            }
            super.onRestoreInstanceState(state.getParcelable("superState"))
            return
        }
        super.onRestoreInstanceState(state)
    }

    /**
     * The framework calls this only for a select that has an id. The option list is stored as a
     * parcelable so the SELECTED states survive with it.
     */
    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putParcelable("superState", super.onSaveInstanceState())
        bundle.putString("optionValue", textField.text)
        bundle.putParcelable("optionsValue", optionList)
        return bundle
    }

    companion object
}

/*
 * Builds a composite date field from an inflated layout that holds a due date and a delivery date
 * text field. The fields are set up from XML attributes, which are also kept and updated in a
 * StyleAttributes object. Taps on either field's edit text and accessibility click actions on the
 * whole view both go through dispatchClick, which calls the single or the range listener depending
 * on the selection mode. Range mode shows the delivery field and single mode hides it, while the
 * status setters push the same state onto both fields. Child view states are saved inside this
 * view's own SavedState.
 */
package com.zalsavel.ui.components.datepicker

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.google.android.material.textfield.TextInputEditText
import com.zalsavel.ui.components.textfield.OttoTextField
import app.attrs.FieldStatus
import app.attrs.SelectionMode
import app.attrs.StyleAttributes
import uikit.R
import app.ui.ext.restoreChildStates
import app.ui.ext.saveChildStates

/**
 * The `OttoDatePickerComponent` class is a custom layout that extends [ConstraintLayout]
 * and provides a flexible way to create date picker fields. It supports both single
 * and range date selection modes, allowing customization of various attributes and
 * event handling for user interactions.
 *
 * @constructor Creates an `OttoDatePickerComponent` instance with optional attributes and a default style.
 *
 * @param context The `Context` used to access application-specific resources and themes.
 * @param attrs Optional `AttributeSet` for applying custom attributes defined in XML.
 * @param defStyleAttr An optional default style attribute defined in the theme.
 */
class OttoDatePickerComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Filled from XML in readAttributes, then overwritten by the label and helper setters; prefix
     * doubles as the error message shown in the error status.
     */
    private lateinit var componentAttributes: StyleAttributes
    /**
     * dispatchClick calls only the listener that matches datePickerType; if that listener is null,
     * a click does nothing.
     */
    private var singleDateListener: OnSingleDateClickListener? = null
    private var rangeDateListener: OnRangeDateClickListener? = null
    private var datePickerType: SelectionMode = SelectionMode.SINGLE

    /**
     * Looks the view up again on every access, so it returns a field only after inflateLayout has
     * run.
     */
    val dueDateField: OttoTextField
        get() = findViewById(R.id.date_picker_due_date_textfield)

    val deliveryDateField: OttoTextField
        get() = findViewById(R.id.date_picker_delivery_date_textfield)

    /**
     * Attributes must be read before applyAttributes uses them, and the layout must be inflated
     * before any setter or bindTextFields reaches the child fields.
     */
    init {
        readAttributes(attrs)
        inflateLayout(context)
        applyAttributes()
        bindTextFields()
        setupClickListener()
    }

    private fun inflateLayout(context: Context) {
        inflate(context, R.layout.otto_date_picker_component, this)
    }

    /**
     * Routes an accessibility service's click on this view to the same dispatchClick path that a
     * touch takes.
     */
    private fun setupClickListener() = ViewCompat.replaceAccessibilityAction(
        this,
        AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
        null
    ) { _, _ ->
        dispatchClick()
    }

    private fun readAttributes(set: AttributeSet?) {
        val array = context.obtainStyledAttributes(set, R.styleable.OttoDatePickerComponent)
        componentAttributes = StyleAttributes(array)
    }

    private fun bindTextFields() {
        dueDateField.getEditText().apply { setDatePickerToggle(this) }
        deliveryDateField.getEditText().apply { setDatePickerToggle(this) }
    }

    /**
     * applyStatus runs before setHelperText, but prefix has already been loaded from XML, so an
     * error status set in XML still finds its message.
     */
    private fun applyAttributes() {
        setDatePickerType(componentAttributes.mode)
        applyStatus(componentAttributes.status)
        setDueDateLabel(componentAttributes.primary)
        setDeliveryDateLabel(componentAttributes.secondary)
        setHelperText(componentAttributes.prefix)
        setDueDateHint(componentAttributes.suffix)
        setDeliveryDateHint(componentAttributes.helper)
        setInputDescription(componentAttributes.placeholder)
        applyContentDescription(componentAttributes.counter)
    }

    /**
     * Always returns true, so the accessibility click counts as handled even when no listener is
     * set.
     */
    private fun dispatchClick(): Boolean {
        requestFocus()
        when (datePickerType) {
            SelectionMode.SINGLE -> singleDateListener?.onSingleDateClick(this)
            SelectionMode.RANGE -> rangeDateListener?.onRangeDateClick(this)
        }
        return true
    }

    private fun setHelperText(title: String?) {
        componentAttributes.prefix = title
    }

    /**
     * For ERROR, the prefix is shown only when it is non-null and non-empty, so a prefix of ""
     * leaves both fields unchanged; any status outside the four listed cases only gets stored.
     */
    fun applyStatus(status: FieldStatus) {
        componentAttributes.status = status

        when (status) {
            FieldStatus.ERROR -> {
                componentAttributes.prefix?.takeUnless { it.isEmpty() }?.let {
                    setErrorMessage(componentAttributes.prefix)
                }
            }

            FieldStatus.SUCCESS -> setSuccessState()
            FieldStatus.DEFAULT -> setDefaultState()
            FieldStatus.DISABLED -> setDisabledState()
            else -> {}
        }
    }

    /**
     * Only ACTION_UP is consumed. It calls performClick so that accessibility sees a click, then
     * dispatchClick; returning true keeps that up event from the field's own touch handling. Every
     * other action returns false and passes through.
     */
    private fun setDatePickerToggle(input: TextInputEditText) {
        input.setOnTouchListener { view: View?, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_UP) {
                input.performClick()
                dispatchClick()
                return@setOnTouchListener true
            }
            false
        }
    }

    private fun setDeliveryDateLabel(label: String?) {
        componentAttributes.secondary = label
        deliveryDateField.inputLayout.setHint(label)
    }

    private fun setDueDateLabel(label: String?) {
        componentAttributes.primary = label
        dueDateField.inputLayout.setHint(label)
    }

    /**
     * GONE removes the delivery field from layout in single mode, instead of leaving an empty gap.
     */
    fun setDatePickerType(datePickerType: SelectionMode) {
        this.datePickerType = datePickerType

        when (datePickerType) {
            SelectionMode.RANGE -> deliveryDateField.visibility = View.VISIBLE
            SelectionMode.SINGLE -> deliveryDateField.visibility = View.GONE
            else -> {}
        }
    }

    fun setDefaultState() {
        dueDateField.setDefaultState()
        deliveryDateField.setDefaultState()
    }

    fun setDeliveryDateHint(text: String?) {
        deliveryDateField.setAccessibilityText(text)
    }

    /**
     * Each field is flagged with setCanBeDisabled(true) before its disabled state is applied.
     */
    fun setDisabledState() {
        dueDateField.setCanBeDisabled(true)
        deliveryDateField.setCanBeDisabled(true)
        dueDateField.applyDisabledState()
        deliveryDateField.applyDisabledState()
    }

    fun setDueDateHint(text: String?) {
        dueDateField.setAccessibilityText(text)
    }

    /**
     * The same text goes to both fields, including the delivery field while it is hidden in single
     * mode.
     */
    fun setErrorMessage(errorText: String?) {
        dueDateField.showError(errorText)
        deliveryDateField.showError(errorText)
    }

    fun applyContentDescription(title: String?) {
        contentDescription = title
    }

    fun setInputDescription(title: String?) {
        dueDateField.inputLayout.setEndIconContentDescription(title)
        deliveryDateField.inputLayout.setEndIconContentDescription(title)
    }

    /**
     * Only this view's own state is restored here; the children get theirs from SavedState in
     * onRestoreInstanceState. Every instance inflates children with the same ids, so this keeps
     * each instance's fields from reading another's entries.
     */
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    /**
     * Freezes only this view; the child states are gathered into SavedState by
     * onSaveInstanceState.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        dispatchFreezeSelfOnly(container)
    }

    fun setSuccessState() {
        dueDateField.setSuccessState()
        deliveryDateField.setSuccessState()
    }

    /**
     * Handles click events on the date field in single date selection mode.
     */
    fun interface OnSingleDateClickListener {
        /**
         * Invoked when a single date is clicked in the `OttoDatePickerComponent`.
         *
         * @param component The `OttoDatePickerComponent` instance where the date was clicked.
         */
        fun onSingleDateClick(component: OttoDatePickerComponent)
    }

    /**
     * Handles click events on the date fields in range selection mode.
     */
    fun interface OnRangeDateClickListener {
        /**
         * Invoked when a date range is clicked in the `OttoDatePickerComponent`.
         *
         * @param component The `OttoDatePickerComponent` instance where the date was clicked.
         */
        fun onRangeDateClick(component: OttoDatePickerComponent)
    }

    /**
     * In the parcel, the superclass state comes first, followed by the sparse array of child
     * states, which the Parcel constructor reads in that order.
     */
    class SavedState : BaseSavedState {
        constructor(superState: Parcelable?) : super(superState)
        constructor(source: Parcel) : super(source) {
            // Uses this class's loader so the child Parcelables inside the array can be rebuilt.
            hierarchyState = source.readSparseArray(
                SavedState::class.java.classLoader
            )
        }

        var hierarchyState: SparseArray<Parcelable>? = null
        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeSparseArray(hierarchyState as SparseArray<Any>)
        }

        companion object SavedStateCompanion {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(source: Parcel): SavedState {
                    return SavedState(source)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Any state that is not a SavedState goes straight to the superclass, and no child state is
     * restored.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        if (state is SavedState) {
            super.onRestoreInstanceState(state.superState)
            state.hierarchyState?.let { restoreChildStates(it) }
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    /**
     * Wraps the superclass state and attaches a snapshot of the children, so the freeze and thaw
     * overrides above and this pair work together.
     */
    override fun onSaveInstanceState(): Parcelable {
        val superState = super.onSaveInstanceState()
        val state = SavedState(superState)
        state.hierarchyState = saveChildStates()
        return state
    }
}

/*
 * Wraps a Material TextInputLayout and a non-editable AutoCompleteTextView into a select field
 * that opens a SelectDialog supplied from outside instead of taking typed input. Construction
 * reads the styled attributes first, because the compact flag picks which layout to inflate. It
 * then looks up the two child views, styles them, and only then recycles the TypedArray. Touches,
 * focus and accessibility click actions all lead into openDialog, which shows the dialog and
 * notifies the open listener. The dialog or adapter calls back through the single or multi
 * listener interfaces, which write the chosen names into the field, move the state to POPULATED
 * and forward the selection to the listeners registered on this view.
 */
package com.zalsavel.ui.components.selectcomponent

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.text.InputType
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.google.android.material.textfield.TextInputLayout

import app.resources.AttributeIds
import app.resources.ColorIds
import app.resources.Dimen
import app.resources.ImageIds
import resources.InputLayoutIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds

import app.select.SelectDialog
import app.select.SelectOptionAdapter

import app.ui.ext.findActivity

class SelectComponent @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr),
    SelectOptionAdapter.SingleItemListener,
    SelectDialog.SingleListener,
    SelectDialog.MultiListener {

    private val textView: AutoCompleteTextView
    private val inputLayout: TextInputLayout

    /**
     * Set in init to a lambda that calls openDialog; both replaced accessibility actions invoke
     * it.
     */
    private lateinit var dismissSelectDropdown: () -> Unit

    /**
     * Must be assigned from outside before the field is opened; while it is null, opening only
     * requests focus and notifies the open listener.
     */
    var dialog: SelectDialog? = null

    /**
     * Usable only between obtainStyledAttributes and recycle in init, so every value is copied
     * into fields by readAttributes before the array is recycled.
     */
    @SuppressLint("CustomViewStyleable")
    private lateinit var attributes: TypedArray

    private var disabled = false
    private var autoFocus = false
    private var compact = false
    private var helperText: String? = null
    private var label: String? = null
    private var labelResId: Int? = null
    private var hintResId: Int? = null
    private var tintResId: Int = 0
    private var multiSelect = false
    private var contentDescription: String? = null
    private var supportingText: String? = null
    private var placeholder: String? = null
    private var singleSelectListener: OnOptionSelectedListener? = null
    private var multiSelectListener: OnOptionsSelectedListener? = null
    private var openListener: OnOpenListener? = null

    /**
     * disable() checks this to avoid restyling twice, while focus loss and new selections
     * overwrite it; only DEFAULT, POPULATED and DISABLED are assigned here.
     */
    private var state: State = State.DEFAULT

    private var selectionMode: SelectionMode = SelectionMode.SINGLE

    init {
        dismissSelectDropdown = { openDialog() }

        // Must run before inflateLayout, because the compact value read here selects the layout
        // resource.
        attributes = context.obtainStyledAttributes(attrs, AttributeIds.styleableOttoSelect)
        readAttributes()

        inflateLayout(context)

        // These lookups only succeed after inflation has added the layout's children to this
        // FrameLayout.
        textView = findViewById(ResourceIds.selectButtonTextView)
        inputLayout = findViewById(ResourceIds.selectButton)

        initViews(context)

        // Recycled last; no method reads attributes after this point.
        attributes.recycle()
    }

    private fun initViews(context: Context) {
        inputLayout.setTypeface(ResourcesCompat.getFont(context, StringIds.textFont))
        textView.typeface = ResourcesCompat.getFont(context, StringIds.textFont)

        // label is null when the attribute is absent, which leaves the hint empty.
        inputLayout.setHint(label)
        inputLayout.setLabelFor(textView.id)

        inputLayout.setHintTextAppearance(InputLayoutIds.labelStyle)

        applyStrokeTint(tintResId, ContextCompat.getColor(context, ColorIds.colorDefault))

        // A hidden cursor and TYPE_NULL keep typing out of the field, so its text changes only
        // through setSelectedText.
        textView.isCursorVisible = false
        textView.inputType = InputType.TYPE_NULL

        textView.setupFocusListener()
        textView.setupTouchOpen()

        if (autoFocus) {
            textView.requestFocus()
        }

        setDescriptionText(contentDescription)
        showHelperText()
        // Does nothing unless the disabled attribute was true.
        disable()

        setupTouchListeners()
    }

    private fun inflateLayout(context: Context) {
        // The compact attribute decides which of the two layouts is inflated into this view.
        when (compact) {
            true -> View.inflate(context, LayoutIds.compactLayout, this)
            false -> View.inflate(context, LayoutIds.defaultLayout, this)
        }
    }

    private fun readAttributes() {
        // The attribute integer is used as an ordinal: 0 is SINGLE, 1 SINGLE_RADIOBUTTON and 2
        // MULTI; any other value throws ArrayIndexOutOfBoundsException.
        selectionMode = SelectionMode.values()[attributes.getInt(AttributeIds.attrSelectionMode, 0)]
        multiSelect = selectionMode == SelectionMode.MULTI
        compact = attributes.getBoolean(AttributeIds.attrCompact, false)
        disabled = attributes.getBoolean(AttributeIds.attrDisabled, false)
        autoFocus = attributes.getBoolean(AttributeIds.attrAutoFocus, false)
        helperText = attributes.getString(AttributeIds.attrHelperText)
        label = attributes.getString(AttributeIds.attrLabel)
        // getResourceId returns 0 when the attribute is missing or not a resource reference.
        labelResId = attributes.getResourceId(AttributeIds.attrLabel, 0)
        hintResId = attributes.getResourceId(AttributeIds.attrHint, 0)
        // The end icon resource is fixed rather than read from attributes.
        tintResId = ImageIds.selectIcon
        contentDescription = attributes.getString(AttributeIds.attrContentDescription)
        supportingText = attributes.getString(AttributeIds.attrSupportingText)
        placeholder = attributes.getString(AttributeIds.attrPlaceholder)
    }

    // Both accessibility actions open the selection dialog
    private fun setupTouchListeners() {
        ViewCompat.replaceAccessibilityAction(
            textView,
            AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK,
            contentDescription,
            { view, arguments ->
                dismissSelectDropdown.invoke()
                true
            })

        ViewCompat.replaceAccessibilityAction(
            textView,
            AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
            contentDescription,
            { view, arguments ->
                dismissSelectDropdown.invoke()
                true
            })
    }

    /**
     * Shows the dialog under the tag "dialog" only when an activity is found from the context, a
     * dialog has been assigned and that instance is not already added; otherwise nothing is shown.
     */
    private fun showDialog() {
        val activity: FragmentActivity? = context.findActivity()
        if (activity != null) {
            val fragmentManager: FragmentManager? = activity.supportFragmentManager
            if (fragmentManager != null) {
                dialog?.let {
                    if (!it.isAdded) {
                        // Flushes queued fragment transactions before this show is committed.
                        fragmentManager.executePendingTransactions()
                        it.show(fragmentManager, "dialog")
                    }
                }
            }
        }
    }

    /**
     * Focus is requested first so the field is focused while the dialog is open; the open listener
     * is notified even when showDialog showed nothing.
     */
    private fun openDialog() {
        textView.requestFocus()
        showDialog()
        openListener?.onOpen()
    }

    /**
     * The start icon appears only in SINGLE mode; SINGLE_RADIOBUTTON, MULTI or a null id clears
     * it. The drawable is mutated before tinting so the tint does not spread to other users of the
     * same resource, and icon!! throws if the vector cannot be created.
     */
    private fun setIcon(iconResId: Int?) {
        if (iconResId != null && selectionMode == SelectionMode.SINGLE) {
            val icon = VectorDrawableCompat.create(context.resources, iconResId, context.theme)
            val drawable = DrawableCompat.wrap(icon!!).mutate()
            (drawable.mutate() as VectorDrawableCompat).apply {
                setTint(
                    ResourcesCompat.getColor(
                        resources,
                        ColorIds.colorDefault,
                        context.theme
                    )
                )
            }
            inputLayout.setStartIconDrawable(drawable)
        } else {
            inputLayout.setStartIconDrawable(null)
        }
    }

    /**
     * Losing focus restores DEFAULT styling and state even when a value is shown; the text itself
     * is kept.
     */
    private fun AutoCompleteTextView.setupFocusListener() {
        this.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                resetToDefault()
            }
        }
    }

    /**
     * ACTION_DOWN opens the dialog at once and returns true to consume the gesture, calling
     * performClick so that click handling and accessibility still see a click; other actions are
     * left unhandled.
     */
    private fun AutoCompleteTextView.setupTouchOpen() {
        this.setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    this.performClick()
                    openDialog()
                    true
                }
                else -> false
            }
        }
    }

    fun setDescriptionText(description: String?) {
        inputLayout.contentDescription = description
    }

    fun setOnOptionSelectedListener(listener: OnOptionSelectedListener?) {
        singleSelectListener = listener
    }

    fun setOnOptionsSelectedListener(listener: OnOptionsSelectedListener?) {
        multiSelectListener = listener
    }

    fun setOnOpenListener(listener: OnOpenListener?) {
        openListener = listener
    }

    /**
     * Any text, including the empty string from an empty multi-selection, clears the error and
     * marks the field POPULATED.
     */
    fun setSelectedText(text: String) {
        applyPopulatedStyle()

        textView.setText(text)
    }

    /**
     * Same handling as onOptionChosen: set the text, set the start icon, then forward to the
     * single listener.
     */
    override fun onOptionSelected(option: SelectOption, index: Int) {
        setSelectedText(option.name)
        setIcon(option.iconResId)
        singleSelectListener?.onOptionSelected(option, index)
    }

    override fun onSelectionChanged(selectedOptions: List<SelectOption>) {
        // joinToString's default ", " separator is used, so options Red and Blue show as "Red,
        // Blue".
        setSelectedText(selectedOptions.joinToString { it.name })
        multiSelectListener?.onOptionsSelected(selectedOptions)
    }

    private fun applyPopulatedStyle() {
        inputLayout.setError(null)
        applyStrokeTint(tintResId, ContextCompat.getColor(context, ColorIds.colorDefault))
        state = State.POPULATED
    }

    /**
     * Clears any error and restores the default icon color; called when the field loses focus.
     */
    fun resetToDefault() {
        inputLayout.setError(null)
        applyStrokeTint(tintResId, ContextCompat.getColor(context, ColorIds.colorDefault))
        state = State.DEFAULT
    }

    /**
     * Styles the field as disabled only when the disabled attribute was set and the state is not
     * already DISABLED, so repeated calls do nothing.
     */
    fun disable() {
        if (disabled && state != State.DISABLED) {
            inputLayout.setHintEnabled(false)
            textView.apply {
                isFocusableInTouchMode = false
                isClickable = false
                isLongClickable = false
                isEnabled = false
            }
            inputLayout.setBoxBackgroundColor(ContextCompat.getColor(context, ColorIds.colorDisabledBackground))
            inputLayout.setBoxStrokeColor(ContextCompat.getColor(context, ColorIds.colorDisabledText))
            applyStrokeTint(tintResId, ContextCompat.getColor(context, ColorIds.colorDisabledStroke))
            state = State.DISABLED
        }
    }

    /**
     * Does nothing for null or blank helper text; otherwise it enables the helper text and gives
     * its view a top padding of Dimen.textTopPadding.
     */
    fun showHelperText() {
        if (!helperText.isNullOrBlank()) {
            inputLayout.setHelperTextEnabled(true)
            inputLayout.setHelperText(helperText)
            findViewById<AppCompatTextView>(ResourceIds.helperTextView)
                .setPadding(0, resources.getDimension(Dimen.textTopPadding).toInt(), 0, 0)
        }
    }

    /**
     * Replaces the end icon with the given vector tinted in one color, and leaves the icon
     * untouched when resId is 0 or less. Both the activated and not activated entries map to the
     * same color, so the tint does not change with activation.
     */
    fun applyStrokeTint(resId: Int, color: Int) {
        if (resId > 0) {
            val icon = VectorDrawableCompat.create(context.resources, resId, context.theme)
            val drawable = DrawableCompat.wrap(icon!!).mutate()

            val states = arrayOf(intArrayOf(android.R.attr.state_activated), intArrayOf(-android.R.attr.state_activated))
            val colors = intArrayOf(color, color)

            // -1 is TextInputLayout.END_ICON_CUSTOM, the mode that accepts a custom drawable.
            inputLayout.setEndIconMode(-1)
            inputLayout.setEndIconDrawable(drawable)
            inputLayout.setEndIconTintList(ColorStateList(states, colors))
            DrawableCompat.setTint(drawable, color)
        }
    }

    /**
     * Same handling as onSelectionChanged, reached through the dialog's multi listener.
     */
    override fun onOptionsChosen(selectedOptions: List<SelectOption>) {
        setSelectedText(selectedOptions.joinToString { it.name })
        multiSelectListener?.onOptionsSelected(selectedOptions)
    }

    /**
     * Same handling as onOptionSelected, reached through the dialog's single listener.
     */
    override fun onOptionChosen(option: SelectOption, index: Int) {
        setSelectedText(option.name)
        setIcon(option.iconResId)
        singleSelectListener?.onOptionSelected(option, index)
    }

    /**
     * The order is significant, because readAttributes indexes values() with the attribute
     * integer.
     */
    enum class SelectionMode {
        SINGLE,
        SINGLE_RADIOBUTTON,
        MULTI
    }

    enum class State(@JvmField val value: String) {
        DEFAULT("default"),
        POPULATED("populated"),
        ACTIVE("active"),
        ERROR("error"),
        DISABLED("disabled")
    }

    interface OnOptionSelectedListener {
        fun onOptionSelected(option: SelectOption, index: Int)
    }

    interface OnOptionsSelectedListener {
        fun onOptionsSelected(options: List<SelectOption>)
    }

    interface OnOpenListener {
        fun onOpen()
    }

    companion object
}

/*
 * A ConstraintLayout compound text field that wraps a Material TextInputLayout and
 * TextInputEditText, reads its styled attributes once at construction, and then draws the end,
 * start and error icons, box colours and label styles from a single ReaderMode state. Each state
 * method sets state before it repaints, so the colour routing reads the new mode. That routing
 * goes through applyColors: applyColorsForState for DEFAULT, SUCCESS and DISABLED,
 * updateErrorColors for ERROR, and updatePasswordInput whenever the configured input type is 129.
 * Optional text watchers added during init either swap in a clear button while text is present or
 * change state from the typed text. Saved state holds the text, the error text and the mode name,
 * and restoring it replays the matching state method.
 */
package com.zalsavel.ui.components.textfield

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import design.R
import ext.TextSelection
import reader.attrs.ReaderAttributes
import reader.attrs.ReaderMode

/**
 * Both child views are found with findViewById on every access of editTextField and inputLayout,
 * so those properties only work after inflateLayout has added the layout. That layout must contain
 * the ids text_field_layout and text_field_edit_text.
 */
class OttoTextField @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * This is mutable beyond construction: applyColors writes layoutResId when storeIcon is true,
     * so later state changes redraw whichever end icon was last passed through setTintColors.
     */
    private lateinit var componentAttributes: ReaderAttributes
    /**
     * It starts as DEFAULT, and applyAttributes overwrites it from the attributes before any icon
     * is drawn.
     */
    private var state: ReaderMode = ReaderMode.DEFAULT
    /**
     * This gates applyDisabledState. It must be set, through setDisableableFlag or
     * setCanBeDisabled, before that call, or the disabled styling is skipped.
     */
    private var disableable = false
    /**
     * Only togglePasswordVisibility flips this value. updatePasswordInput and updateErrorColors
     * read it to pick the input type, the icon and the content description.
     */
    private var passwordVisible = false

    /**
     * This is the default content description for the end icon. It is also the error icon's
     * description when no password icon applies, falling back to a string resource when null.
     */
    private var hint: String? = null
    /**
     * hiddenHint and visibleHint describe the password toggle icon. activeHint describes the clear
     * action shown while focused, non-empty primary fields are being edited.
     */
    private var hiddenHint: String? = null
    private var visibleHint: String? = null
    private var activeHint: String? = null

    val editTextField: TextInputEditText
        get() = findViewById(R.id.text_field_edit_text)

    val inputLayout: TextInputLayout
        get() = findViewById(R.id.text_field_layout)

    val text: String
        get() = getEditable().toString()

    /**
     * Order matters. inflateLayout reads componentAttributes.focusable, which is lateinit and
     * throws if read before readAttributes. applyAttributes looks up the inflated child views, so
     * it must follow inflation.
     */
    init {
        readAttributes(attrs)
        inflateLayout(context)
        applyAttributes()
    }

    private fun inflateLayout(context: Context) {
        // The focusable attribute picks between two layout resources. Both must provide the same
        // child ids, because every other method looks them up by id.
        if (componentAttributes.focusable) {
            inflate(context, R.layout.otto_text_field_focusable, this)
        } else {
            inflate(context, R.layout.otto_text_field, this)
        }
    }

    private fun readAttributes(attrs: AttributeSet?) {
        // The default style otto_text_field supplies any value that the XML attributes leave out.
        this.componentAttributes = ReaderAttributes(
            context.obtainStyledAttributes(attrs, R.styleable.OttoTextField, 0, R.style.otto_text_field)
        )
    }

    private fun applyAttributes() = with(componentAttributes) {
        // The custom font is not loaded while the view is rendered in the layout editor.
        if (!this@OttoTextField.isInEditMode) {
            inputLayout.setTypeface(ResourcesCompat.getFont(context, R.font.otto_text_field))
        }
        // State is copied first because setTintColors and setStartIcon below branch on it.
        this@OttoTextField.state = this.mode

        this@OttoTextField.setTitle(this.title)
        this@OttoTextField.setHint(this.hint)
        this@OttoTextField.setActiveHint(this.description)
        this@OttoTextField.setHiddenHint(this.label)
        this@OttoTextField.setVisibleHint(this.caption)
        this@OttoTextField.setAccessibilityText(this.subtitle)
        this@OttoTextField.setTextSelectable(this.visible)
        this@OttoTextField.enableValidation(this.required)

        this@OttoTextField.setInputType2(this.gravity)
        this@OttoTextField.setLabelText(this.name)
        this@OttoTextField.setValidationEnabled(this.primary)
        this@OttoTextField.setDisableableFlag(this.tintable)
        // Focus is requested after setValidationEnabled has installed the focus listener, so a
        // focus gained here is seen by updateClearButtonVisibility.
        this@OttoTextField.requestInputFocus(this.secondary)

        val iconColor = R.color.otto_text_field_icon
        // The start icon and the stored end icon are first drawn in the default icon colour. For
        // fields whose input type is 129, setTintColors ignores layoutResId and draws the
        // hidden-password toggle instead.
        this@OttoTextField.setStartIcon(this.iconResId, ContextCompat.getColor(context, iconColor))
        this@OttoTextField.setTintColors(this.layoutResId, ContextCompat.getColor(context, iconColor))
        this@OttoTextField.setHelperText(this.footer)
        this@OttoTextField.setText(this.text?.toString())
        this@OttoTextField.setSuffix(this.tag)

        // This runs last so that the disabled colours override everything set above. It does
        // nothing unless the disableable flag was set from tintable.
        this@OttoTextField.applyDisabledState()
    }

    /**
     * Despite the name, this runs on both focus and blur. It redraws the stored end icon with the
     * colour for the current state: SUCCESS gives otto_text_field_icon_success, ERROR gives the
     * error colour, and DEFAULT or DISABLED give the plain icon colour.
     */
    private fun applyFocusedState() {
        inputLayout.setErrorIconOnClickListener { requestFocus() }
        val colorRes = when (state) {
            ReaderMode.SUCCESS -> R.color.otto_text_field_icon_success
            ReaderMode.ERROR -> R.color.otto_text_field_icon_error
            else -> R.color.otto_text_field_icon
        }
        this@OttoTextField.setTintColors(
            componentAttributes.layoutResId,
            ContextCompat.getColor(context, colorRes)
        )
    }

    /**
     * The end icon's description is updated right away, and later repaints reuse the stored value.
     */
    fun setHint(value: String?) {
        hint = value
        inputLayout.setEndIconContentDescription(value)
    }

    /**
     * This installs the clear-button behaviour. A watcher repaints the end icon after every edit,
     * and a focus listener repaints it on focus change.
     */
    private fun setupClearButton(editText: TextInputEditText) = with(editText) {
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // With text present, DEFAULT and SUCCESS show the clear icon through
                // applyColorsForState directly, so layoutResId is not overwritten and emptying the
                // field brings back the stored icon. ERROR hands off to updateClearIconFocus, and
                // DISABLED draws nothing.
                if (s?.isNotEmpty() == true) {
                    when (state) {
                        ReaderMode.DEFAULT, ReaderMode.SUCCESS ->
                            applyColorsForState(
                                R.drawable.ic_text_field_clear,
                                ContextCompat.getColor(context, R.color.otto_text_field_icon)
                            )
                        ReaderMode.ERROR -> updateClearIconFocus()
                        else -> {
                            /*NOP*/
                        }
                    }
                } else {
                    when (state) {
                        ReaderMode.DEFAULT ->
                            applyColorsForState(
                                componentAttributes.layoutResId,
                                ContextCompat.getColor(context, R.color.otto_text_field_icon)
                            )
                        // For SUCCESS with a layoutResId of zero or less, applyColorsForState
                        // falls back to ic_text_field_success in the success colour.
                        ReaderMode.SUCCESS ->
                            applyColorsForState(
                                componentAttributes.layoutResId,
                                ContextCompat.getColor(context, R.color.otto_text_field_icon_success)
                            )
                        ReaderMode.ERROR -> updateClearIconFocus()
                        else -> {
                            /*NOP*/
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // A view holds only one focus-change listener. For 129 fields in ERROR, the listener that
        // updateErrorColors installs replaces this one.
        setOnFocusChangeListener { _, focused ->
            updateClearButtonVisibility(focused, text)
        }
    }

    /**
     * In ERROR, the icon is drawn through the error icon slot rather than the end icon. A positive
     * overrideColor is used as the drawable; otherwise the drawable is picked here. For example, a
     * focused 129 field with passwordVisible false and an overrideColor of 0 shows
     * ic_text_field_password_hidden described by hiddenHint, while an unfocused field shows
     * ic_text_field_error described by hint.
     */
    private fun updateErrorColors(overrideColor: Int, tint: Int) {
        val isPassword = componentAttributes.gravity == 129
        val states = arrayOf(
            intArrayOf(android.R.attr.state_activated),
            intArrayOf(-android.R.attr.state_activated)
        )

        val hint: String?
        val resolvedResId: Int

        if (isPassword && editTextField.isFocused) {
            if (!passwordVisible) {
                resolvedResId = R.drawable.ic_text_field_password_hidden
                hint = hiddenHint
            } else {
                resolvedResId = R.drawable.ic_text_field_password_visible
                hint = visibleHint
            }
        } else {
            resolvedResId = R.drawable.ic_text_field_error
            hint = this.hint
        }

        val actualIconResId = if (overrideColor > 0) overrideColor else resolvedResId
        // Activated and non-activated states get the same colour, so the tint does not change with
        // activation.
        val colors = intArrayOf(tint, tint)

        // The value -1 matches TextInputLayout.END_ICON_CUSTOM.
        inputLayout.setEndIconMode(-1)
        inputLayout.setErrorIconDrawable(actualIconResId)
        inputLayout.setErrorIconTintList(ColorStateList(states, colors))
        setErrorIconDescription(
            inputLayout, hint ?: resources.getString(
                R.string.otto_text_field_error_icon_description
            )
        )

        // A focused, non-empty primary field turns the error icon into a clear button. This takes
        // precedence over the password toggle.
        if (componentAttributes.primary && editTextField.isFocused && text.isNotEmpty()) {
            setErrorIconDescription(inputLayout, activeHint)
            inputLayout.setErrorIconOnClickListener { setText("") }
        } else if (isPassword) {
            if (editTextField.isFocused) {
                inputLayout.setErrorIconOnClickListener {
                    requestFocus()
                    togglePasswordVisibility()
                }
            }
            editTextField.setOnFocusChangeListener { _, _ ->
                if (state == ReaderMode.ERROR) {
                    updateErrorColors(
                        componentAttributes.layoutResId,
                        ContextCompat.getColor(this.context, R.color.otto_text_field_icon_error)
                    )
                }
            }
        } else {
            // All other fields get an error icon that does not respond to clicks.
            inputLayout.setErrorIconOnClickListener(null)
        }
    }

    private fun togglePasswordVisibility() {
        passwordVisible = !passwordVisible
        updatePasswordInput()
    }

    /**
     * For a focused primary field, the clear icon is shown when there is text and the stored icon
     * when there is none. For a focused non-primary field nothing changes. Losing focus always
     * restores the stored icon in the state colour.
     */
    private fun updateClearButtonVisibility(focused: Boolean, text: Editable?) {
        if (focused) {
            if (componentAttributes.primary) {
                if (text != null && text.isNotEmpty()) {
                    this.applyDefaultColor()
                } else {
                    this.applyFocusedState()
                }
            }
        } else {
            this.applyFocusedState()
        }
    }

    /**
     * storeIcon is false, so the temporary clear icon never replaces layoutResId.
     */
    private fun applyDefaultColor() {
        applyColors(
            overrideColor = R.drawable.ic_text_field_clear,
            tint = ContextCompat.getColor(
                context,
                R.color.otto_text_field_icon
            ),
            storeIcon = false
        )
    }

    /**
     * This is the central router. For 129 fields both arguments are ignored and the toggle is
     * redrawn from passwordVisible. Otherwise storeIcon saves overrideColor as layoutResId, so
     * later calls to setDefaultState, showError and applyDisabledState reuse it.
     */
    private fun applyColors(overrideColor: Int, tint: Int, storeIcon: Boolean) {
        if (componentAttributes.gravity == 129) {
            updatePasswordInput()
        } else {
            if (storeIcon) {
                componentAttributes.layoutResId = overrideColor
            }
            when (state) {
                ReaderMode.DEFAULT, ReaderMode.SUCCESS, ReaderMode.DISABLED ->
                    applyColorsForState(overrideColor, tint)

                ReaderMode.ERROR -> updateErrorColors(overrideColor, tint)
                else -> Unit
            }
        }
    }

    /**
     * The watcher derives state from the text itself. "success" is checked first, so text
     * containing both words becomes SUCCESS. Text containing neither word resets an ERROR or
     * SUCCESS field to DEFAULT and leaves DEFAULT or DISABLED alone. Empty text changes nothing.
     */
    private fun addValidationWatcher(editText: TextInputEditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s?.isNotEmpty()!!) {
                    when {
                        s!!.contains("success") -> setSuccessState()
                        s.contains("error") -> showErrorResource(R.string.otto_text_field_validation_error)
                        state == ReaderMode.ERROR || state == ReaderMode.SUCCESS -> setDefaultState()
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * The description is set on the layout's internal error icon view, found by its id
     * text_input_error_icon.
     */
    private fun setErrorIconDescription(inputLayout: TextInputLayout, contentDescription: CharSequence?) {
        inputLayout.findViewById<View>(R.id.text_input_error_icon).contentDescription = contentDescription
    }

    /**
     * While hidden, the field uses input type 129 and passes visibleHint. While shown, it uses 145
     * and passes hiddenHint. In ERROR the toggle is drawn through updateErrorColors so it keeps
     * the error tint.
     */
    private fun updatePasswordInput() {
        if (!passwordVisible) {
            editTextField.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            if (state == ReaderMode.ERROR) {
                updateErrorColors(
                    R.drawable.ic_text_field_password_hidden,
                    ContextCompat.getColor(this.context, R.color.otto_text_field_icon_error)
                )
            } else {
                applyColorsForState(
                    R.drawable.ic_text_field_password_hidden,
                    ContextCompat.getColor(context, R.color.otto_text_field_icon)
                )
            }
            this.inputLayout.setEndIconContentDescription(visibleHint)
        } else {
            editTextField.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            if (state == ReaderMode.ERROR) {
                updateErrorColors(
                    R.drawable.ic_text_field_password_visible,
                    ContextCompat.getColor(this.context, R.color.otto_text_field_icon_error)
                )
            } else {
                applyColorsForState(
                    R.drawable.ic_text_field_password_visible,
                    ContextCompat.getColor(context, R.color.otto_text_field_icon)
                )
            }
            inputLayout.setEndIconContentDescription(hiddenHint)
        }

        // This places the cursor after the last character once the input type has been switched.
        editTextField.text?.let { editTextField.setSelection(it.length) }
    }

    /**
     * This draws the end icon for the non-error states. In DEFAULT, an overrideColor of zero or
     * less hides the icon (mode 0). SUCCESS with no override shows ic_text_field_success in the
     * success colour, replacing the given tint. DISABLED always uses the disabled colour, whatever
     * tint is passed. Any other state hides the icon.
     */
    private fun applyColorsForState(overrideColor: Int, tint: Int) {
        val iconResId: Int?

        val states = arrayOf(
            intArrayOf(android.R.attr.state_activated),
            intArrayOf(-android.R.attr.state_activated)
        )

        var colors = intArrayOf(tint, tint)

        // Fields with input type 129 always show the icon passed in, whatever the state.
        if (componentAttributes.gravity == 129) {
            iconResId = overrideColor
        } else {
            when (state) {
                ReaderMode.DEFAULT -> {
                    iconResId = if (overrideColor > 0) overrideColor else null
                }
                ReaderMode.SUCCESS -> {
                    if (overrideColor > 0) {
                        iconResId = overrideColor
                    } else {
                        iconResId = R.drawable.ic_text_field_success
                        colors = intArrayOf(
                            ContextCompat.getColor(context, R.color.otto_text_field_icon_success),
                            ContextCompat.getColor(this.context, R.color.otto_text_field_icon_success)
                        )
                    }
                }
                ReaderMode.DISABLED -> {
                    iconResId = if (overrideColor > 0) overrideColor else null
                    colors = intArrayOf(
                        ContextCompat.getColor(context, R.color.otto_text_field_icon_disabled),
                        ContextCompat.getColor(this.context, R.color.otto_text_field_icon_disabled)
                    )
                }
                else -> iconResId = null
            }
        }

        if (iconResId != null) {
            inputLayout.setEndIconMode(-1)
            inputLayout.setEndIconDrawable(iconResId)
            inputLayout.setEndIconTintList(ColorStateList(states, colors))
            inputLayout.setEndIconContentDescription(hint)
        } else {
            // The value 0 matches TextInputLayout.END_ICON_NONE, which removes the icon.
            inputLayout.setEndIconMode(0)
        }

        // Non-password fields get a click handler only in the focused, non-empty primary case.
        // Otherwise the previous listener stays in place.
        if (componentAttributes.gravity == 129) {
            inputLayout.setEndIconOnClickListener { togglePasswordVisibility() }
        } else {
            if (componentAttributes.primary && editTextField.isFocused && text.isNotEmpty()) {
                inputLayout.setEndIconContentDescription(activeHint)
                inputLayout.setEndIconOnClickListener { setText("") }
            }
        }
    }

    /**
     * This applies only once, and only when disableable is set. The edit text stops taking touch
     * focus, clicks and input, and the box, end icon and start icon switch to the disabled
     * colours.
     */
    fun applyDisabledState() {
        if (disableable) {
            if (state != ReaderMode.DISABLED) {
                state = ReaderMode.DISABLED

                editTextField.apply {
                    isFocusableInTouchMode = false
                    isClickable = false
                    isLongClickable = false
                    isEnabled = false
                }

                inputLayout.setBoxBackgroundColor(ContextCompat.getColor(context, R.color.otto_text_field_background_disabled))
                inputLayout.setBoxStrokeColor(ContextCompat.getColor(context, R.color.otto_text_field_box_disabled))

                // This runs after state becomes DISABLED, so applyColors takes the DISABLED branch
                // and re-stores layoutResId.
                setTintColors(
                    componentAttributes.layoutResId,
                    ContextCompat.getColor(context, R.color.otto_text_field_icon_disabled)
                )
                setStartIcon(
                    componentAttributes.iconResId,
                    ContextCompat.getColor(
                        context,
                        R.color.otto_text_field_icon_disabled
                    )
                )
            }
        }
    }

    /**
     * This runs only in ERROR, from the clear-button watcher. A layout holding focus with
     * non-empty text gets the clear icon in the default colour: its description becomes activeHint
     * and a click clears the text. Otherwise the stored icon comes back in the error colour with
     * hint as its description.
     */
    private fun updateClearIconFocus() {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_activated),
            intArrayOf(-android.R.attr.state_activated)
        )

        if (inputLayout.hasFocus() && text.isNotEmpty()) {
            val stateColor = ContextCompat.getColor(context, R.color.otto_text_field_icon)
            val colors = intArrayOf(stateColor, stateColor)
            updateErrorColors(R.drawable.ic_text_field_clear, stateColor)
            inputLayout.setEndIconContentDescription(activeHint)
            inputLayout.setErrorIconTintList(ColorStateList(states, colors))
            inputLayout.setErrorIconOnClickListener { setText("") }
        } else {
            val stateColor = ContextCompat.getColor(context, R.color.otto_text_field_icon_error)
            val colors = intArrayOf(stateColor, stateColor)
            inputLayout.setEndIconContentDescription(hint)
            updateErrorColors(componentAttributes.layoutResId, stateColor)
            inputLayout.setErrorIconTintList(ColorStateList(states, colors))
        }
    }

    /**
     * This is the public way to change the end icon. The icon is remembered as layoutResId, unless
     * the field is 129, where it is ignored.
     */
    fun setTintColors(overrideColor: Int, tint: Int) {
        applyColors(overrideColor, tint, true)
    }

    /**
     * Each call with true adds another watcher, so calling it twice runs the state checks twice
     * per edit.
     */
    fun enableValidation(enabled: Boolean) {
        if (enabled) addValidationWatcher(editTextField)
    }

    fun setHiddenHint(value: String?) {
        hiddenHint = value
    }

    /**
     * SUCCESS clears the error display and restyles the box and labels. The end icon is drawn
     * directly without storing it, using the stored layoutResId.
     */
    fun setSuccessState() {
        state = ReaderMode.SUCCESS

        inputLayout.apply {
            setErrorEnabled(false)
            setBoxStrokeColor(ContextCompat.getColor(context, R.color.otto_text_field_box_success))
            setHintTextAppearance(R.style.otto_text_field_label_success)
            setHelperTextTextAppearance(R.style.otto_text_field_caption_success)
        }

        val tintResId = componentAttributes.layoutResId
        applyColorsForState(tintResId, ContextCompat.getColor(context, R.color.otto_text_field_icon_success))
        setStartIcon(
            componentAttributes.iconResId,
            ContextCompat.getColor(context, R.color.otto_text_field_icon_success)
        )
    }

    fun getEditText(): TextInputEditText = this.editTextField

    fun ensureInputLayout(): TextInputLayout = this.inputLayout

    fun resetState() = setDefaultState()

    /**
     * Setting text fires any installed watchers, so validation and clear-button repaints run here
     * too. The cursor is then moved to the end.
     */
    fun setText(text: String?) {
        editTextField.setText(text)
        editTextField.text?.let { editTextField.setSelection(it.length) }
    }

    /**
     * Each call replaces the layout's accessibility delegate with one that carries the new text.
     */
    fun setAccessibilityText(text: String?) {
        ensureInputLayout().setTextInputAccessibilityDelegate(AccessibilityHelper(ensureInputLayout(), text))
    }

    fun setTextSelectable(shouldAllowSelection: Boolean) {
        if (shouldAllowSelection) {
            TextSelection.enable(editTextField)
        } else {
            TextSelection.disable(editTextField)
        }
    }

    /**
     * setDisableableFlag and setCanBeDisabled both write disableable. Neither applies or removes
     * the disabled look on its own.
     */
    fun setDisableableFlag(tintable: Boolean) {
        this.disableable = tintable
    }

    fun setCanBeDisabled(canBeDisabled: Boolean) {
        this.disableable = canBeDisabled
    }

    /**
     * True installs the clear-button watcher and focus listener from setupClearButton. It does not
     * add the text-based validation.
     */
    fun setValidationEnabled(validationEnabled: Boolean) {
        if (validationEnabled) {
            setupClearButton(editTextField)
        }
    }

    /**
     * A string resource that resolves to empty text shows nothing and leaves the state unchanged.
     */
    fun showErrorResource(messageRes: Int) {
        val errorText = context.getString(messageRes)
        if (errorText.isNotEmpty()) {
            val message = context.getString(messageRes)
            showError(message)
        }
    }

    fun setTitle(title: String?) {
        ensureInputLayout().setStartIconContentDescription(title)
    }

    /**
     * An iconResId of zero or less leaves the current start icon untouched. The resource must load
     * as a vector drawable: VectorDrawableCompat.create returns null otherwise, and the !! throws.
     * mutate keeps this tint off other users of the same drawable.
     */
    fun setStartIcon(iconResId: Int, color: Int) {
        if (iconResId > 0) {
            val drawable = VectorDrawableCompat
                .create(context.resources, iconResId, context.theme)!!
                .let { DrawableCompat.wrap(it).mutate() }

            val states = arrayOf(
                intArrayOf(android.R.attr.state_activated),
                intArrayOf(-android.R.attr.state_activated)
            )
            val colors = intArrayOf(color, color)

            ensureInputLayout().apply {
                setStartIconDrawable(drawable)
                setStartIconTintList(ColorStateList(states, colors))
            }
        }
    }

    fun setActiveHint(activeHint: String?) {
        this.activeHint = activeHint
    }

    fun setSuffix(text: String?) {
        ensureInputLayout().setSuffixText(text)
    }

    /**
     * Null or empty text is ignored and leaves the state as it was. Otherwise state becomes ERROR
     * before updateErrorColors runs, so the focus listener it may install sees ERROR.
     */
    fun showError(text: String?) {
        if (text != null && text.isNotEmpty()) {
            state = ReaderMode.ERROR

            val states = arrayOf(
                intArrayOf(android.R.attr.state_activated),
                intArrayOf(-android.R.attr.state_activated)
            )
            val boxColors = intArrayOf(
                ContextCompat.getColor(context, R.color.otto_text_field_box_error),
                ContextCompat.getColor(context, R.color.otto_text_field_box_error)
            )
            val errorTextColors = intArrayOf(
                ContextCompat.getColor(context, R.color.otto_text_field_error_text),
                ContextCompat.getColor(context, R.color.otto_text_field_error_text)
            )
            val iconTintColors = intArrayOf(
                ContextCompat.getColor(context, R.color.otto_text_field_icon_error),
                ContextCompat.getColor(context, R.color.otto_text_field_icon_error)
            )

            ensureInputLayout().apply {
                setBoxStrokeColorStateList(ColorStateList(states, boxColors))
                setErrorTextColor(ColorStateList(states, errorTextColors))
                setError(text)
            }

            updateErrorColors(
                componentAttributes.layoutResId,
                ContextCompat.getColor(context, R.color.otto_text_field_icon_error)
            )

            ensureInputLayout().setErrorIconTintList(ColorStateList(states, iconTintColors))
            setStartIcon(
                componentAttributes.iconResId,
                ContextCompat.getColor(context, R.color.otto_text_field_icon_error)
            )

            // The error text view may be absent, so its top padding is applied only if it is
            // found.
            findViewById<AppCompatTextView>(R.id.text_field_error_text)
                ?.setPadding(0, resources.getDimension(R.dimen.otto_text_field_helper_padding_top).toInt(), 0, 0)
        }
    }

    /**
     * This sets the floating label through TextInputLayout.setHint. It does not change the hint
     * field used for icon descriptions.
     */
    fun setLabelText(labelText: String?) {
        inputLayout.setHint(labelText)
        inputLayout.setHintTextAppearance(R.style.otto_text_field_label_default)
    }

    /**
     * DEFAULT turns the error display off and restores the default box and label styles.
     * setTintColors then redraws the stored end icon and stores the same value again.
     */
    fun setDefaultState() {
        state = ReaderMode.DEFAULT
        ensureInputLayout().apply {
            setBoxStrokeColor(ContextCompat.getColor(context, R.color.otto_text_field_box_default))
            setHintTextAppearance(R.style.otto_text_field_label_default)
            setHelperTextTextAppearance(R.style.otto_text_field_caption_default)
            setErrorEnabled(false)
            setEndIconContentDescription(this@OttoTextField.hint)
        }
        val newLayoutId = componentAttributes.layoutResId
        val colorResId = R.color.otto_text_field_icon

        setTintColors(newLayoutId, ContextCompat.getColor(context, colorResId))

        setStartIcon(componentAttributes.iconResId, ContextCompat.getColor(context, colorResId))
    }

    /**
     * This writes the input type directly. Password routing keeps checking
     * componentAttributes.gravity, not this value.
     */
    fun setInputType2(gravity: Int) {
        editTextField.inputType = gravity
    }

    fun getEditable(): Editable? = editTextField.text

    fun requestInputFocus(shouldFocus: Boolean) {
        if (shouldFocus) {
            editTextField.requestFocus()
        }
    }

    /**
     * Blank text returns early without disabling helper text that was set earlier.
     */
    fun setHelperText(helperText: CharSequence?) {
        if (helperText.isNullOrBlank()) return

        ensureInputLayout().setHelperTextEnabled(true)
        ensureInputLayout().setHelperText(helperText)
        findViewById<AppCompatTextView>(R.id.text_field_helper_text)
            .setPadding(0, resources.getDimension(R.dimen.otto_text_field_helper_padding_top).toInt(), 0, 0)
    }

    fun setVisibleHint(visibleHint: String?) {
        this.visibleHint = visibleHint
    }

    /**
     * The bundle holds the parent state plus the text, the error text as a string, and the mode
     * name. onRestoreInstanceState reads these same keys.
     */
    override fun onSaveInstanceState(): Parcelable {
        return Bundle().apply {
            putParcelable("superState", super.onSaveInstanceState())
            putString("textValue", text)
            putString("errorTextValue", ensureInputLayout().getError().toString())
            putString("state", state.name)
        }
    }

    /**
     * Only this view's state is saved and restored. Child views such as the edit text do not save
     * their own, so the bundle above is the only source.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>?) {
        dispatchFreezeSelfOnly(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    /**
     * The text is restored first, which runs the watchers. The saved mode is then replayed through
     * setState. ReaderMode.valueOf throws for a name that is not a ReaderMode constant.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            setText(state.getString("textValue"))
            state.getString("state")?.let { ReaderMode.valueOf(it) }?.let { setState(it, state.getString("errorTextValue")) }
            super.onRestoreInstanceState(state.getParcelable("superState"))
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    /**
     * ERROR is replayed with the saved error text. If that text is null or empty, showError makes
     * no change.
     */
    private fun setState(mode: ReaderMode, textValue: String? = null) {
        when (mode) {
            ReaderMode.DEFAULT -> resetState()
            ReaderMode.SUCCESS -> setSuccessState()
            ReaderMode.DISABLED -> applyDisabledState()
            ReaderMode.ERROR -> showError(textValue)
            else -> Unit
        }
    }

    /**
     * This delegate exposes the field to accessibility services. A non-empty placeholder replaces
     * the typed text as the node text, and the label is reported as hint text.
     */
    class AccessibilityHelper(
        val layout: TextInputLayout,
        val placeholder: String?
    ) :
        TextInputLayout.AccessibilityDelegate(layout) {
        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfoCompat
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)

            val originalText = layout.editText?.text

            // For example, with placeholder "Amount" and typed text "12", the node text is
            // "Amount". With a null or empty placeholder, the node text is "12".
            val text =
                if (placeholder == null || placeholder.isEmpty()) originalText else placeholder

            val hint = layout.getHint()
            val error = layout.getError()

            val placeholderVisible = !TextUtils.isEmpty(text)
            val hintVisible = !TextUtils.isEmpty(hint)
            val errorVisible = !TextUtils.isEmpty(error)

            // When there is no text to report, the label serves as the node text.
            if (placeholderVisible) {
                info.setText(text)
            } else if (hintVisible) {
                info.setText(hint)
            }

            if (hintVisible) {
                info.setHintText(hint)

                // The node is marked as showing hint text only when the label had to stand in for
                // empty text.
                if (!placeholderVisible && hintVisible) {
                    info.setShowingHintText(true)
                } else {
                    info.setShowingHintText(false)
                }
            }

            // A non-empty error is reported, and the node is marked invalid.
            if (errorVisible) {
                info.setError(error)
                info.setContentInvalid(true)
            }

        }
    }

    companion object
}

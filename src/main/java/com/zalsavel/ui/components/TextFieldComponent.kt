/*
 * Builds a text field view that wraps a Material TextInputLayout and its TextInputEditText,
 * configured from XML attributes. Construction reads the attributes, inflates an outlined or
 * filled layout, looks up both child views, and then wires icons, clear button, password toggle,
 * validation and helper text. The `state` field records the current FieldState. The clear-button
 * watcher, the validation watcher and the disabled guard all read it, and every state setter
 * writes it. Text, error text and state are saved in a Bundle by the component itself, not by the
 * child views.
 */
package com.zalsavel.ui.components

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.SparseArray
import android.view.MotionEvent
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

import kotlin.jvm.internal.Ref

import app.resources.AttributeIds
import app.resources.BoxIds
import app.resources.ColorIds
import app.resources.Dimen
import app.resources.ErrorIds
import app.resources.ImageIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds


class TextFieldComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = BoxIds.defaultStyle
) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    companion object

    /**
     * Obtained from the XML attributes at construction and recycled at the end of init, so
     * readAttributes is the only place it may be read.
     */
    @SuppressLint("CustomViewStyleable")
    private val attributes: TypedArray =
        context.obtainStyledAttributes(attrs, AttributeIds.OttoTextField)

    /**
     * Notified after a touch on the clear icon has emptied the field; the call is skipped while
     * this is null.
     */
    private var clearListener: OnClearListener? = null

    /**
     * End icon resource from the XML endIcon attribute, or 0 when absent; states fall back to it,
     * and setEndIcon ignores 0, so the previous icon stays.
     */
    private var defaultIconResId = 0

    interface OnClearListener {
        fun onClear()
    }

    /**
     * Save and restore store the constant's name through toString() and read it back with
     * valueOf(), for example "ERROR", not the lowercase value string.
     */
    enum class FieldState(val value: String) {
        ERROR("error"),
        SUCCESS("success"),
        DEFAULT("default"),
        DISABLED("disabled")
    }

    private var outlined: Boolean = false
    private var clearButtonEnabled: Boolean = false
    private var disableable: Boolean = false
    private var autofocus: Boolean = false
    private var validationEnabled: Boolean = false
    private var selectAllOnFocus: Boolean = false
    private var helperText: String? = null
    private var initialText: String? = null
    private var hint: String? = null
    /**
     * Stays TYPE_NULL (0) when the XML gives no inputType; a password toggle is added only for the
     * exact text-password combination.
     */
    private var inputType: Int = InputType.TYPE_NULL
    private var startIconResId = 0
    private var startIconDrawable: Drawable? = null
    private var startIconDescription: String? = null
    private var endIconDrawable: Drawable? = null
    private var endIconDescription: String? = null
    private var accessibilityHint: String? = null
    /**
     * Shared by the text watchers, the disabled guard and onSaveInstanceState; each state setter
     * assigns it as its last step.
     */
    private var state: FieldState = FieldState.DEFAULT

    val editText: TextInputEditText

    val text: String
        get() = editText.text.toString()

    fun getInputLayout(): TextInputLayout {
        return inputLayout
    }

    private val inputLayout: TextInputLayout

    /**
     * Order matters: readAttributes must run first because `outlined` selects the layout, and
     * findViewById only works after inflation.
     */
    init {
        readAttributes()
        inflateLayout(context)

        inputLayout = findViewById(ResourceIds.textFieldLayout)
        editText = findViewById(ResourceIds.textFieldEditText)

        setupViews(context)

        // Every attribute has already been copied into fields, so the TypedArray is released here.
        attributes.recycle()
    }

    /**
     * Inflates one of two layouts into this view; both must contain the ids looked up in init.
     */
    private fun inflateLayout(context: Context) {
        if (outlined) {
            inflate(context, LayoutIds.textFieldOutlined, this)
        } else if (!outlined) {
            inflate(context, LayoutIds.textFieldFilled, this)
        }
    }

    /**
     * Absent attributes default to false, 0 or null.
     */
    private fun readAttributes() {
        selectAllOnFocus = attributes.getBoolean(AttributeIds.selectAllOnFocus, false)
        validationEnabled = attributes.getBoolean(AttributeIds.validationEnabled, false)
        outlined = attributes.getBoolean(AttributeIds.outlined, false)
        clearButtonEnabled = attributes.getBoolean(AttributeIds.clearButtonEnabled, false)
        disableable = attributes.getBoolean(AttributeIds.disableable, false)
        autofocus = attributes.getBoolean(AttributeIds.autofocus, false)
        startIconResId = attributes.getResourceId(AttributeIds.startIcon, 0)
        defaultIconResId = attributes.getResourceId(AttributeIds.endIcon, 0)
        startIconDescription = attributes.getString(AttributeIds.startIconDescription)
        endIconDescription = attributes.getString(AttributeIds.endIconDescription)
        accessibilityHint = attributes.getString(AttributeIds.accessibilityHint)
        helperText = attributes.getString(AttributeIds.helperText)
        initialText = attributes.getString(AttributeIds.initialText)
        inputType = attributes.getInt(AttributeIds.inputType, InputType.TYPE_NULL)
        hint = attributes.getString(AttributeIds.hint)
    }

    private fun setupViews(ctx: Context) {
        // Skips loading the font when the view is drawn in the layout editor.
        if (!isInEditMode) {
            inputLayout.setTypeface(ResourcesCompat.getFont(ctx, StringIds.fieldFont))
        }
        inputLayout.setHint(hint)
        inputLayout.setHintTextAppearance(BoxIds.normalLabel)

        editText.inputType = inputType
        // Icon ids of 0 are ignored by setStartIcon and setEndIcon, so a field without icon
        // attributes shows none.
        setStartIcon(startIconResId, ContextCompat.getColor(ctx, ColorIds.colorDefault))
        setEndIcon(defaultIconResId, ContextCompat.getColor(ctx, ColorIds.colorDefault))
        // Both the clear button and the password toggle call setOnTouchListener, and a view keeps
        // only one. When both are enabled, the password toggle, added next, takes over touches.
        if (clearButtonEnabled) {
            addClearButton(editText)
        }
        // `or` binds tighter than `==`, so this compares inputType against TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_PASSWORD (0x81). Any extra flag makes the check false.
        if (inputType == InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            addPasswordToggle(editText)
        }
        if (selectAllOnFocus) {
            editText.setSelectAllOnFocus(true)
        }
        if (validationEnabled) {
            addValidationWatcher(editText)
        }
        if (autofocus) {
            editText.requestFocus()
        }
        setHelperText(helperText)
        // Runs after the watchers are attached, so the initial text passes through them. For
        // example, with validation on, an initial text containing "error" starts the field in the
        // error state.
        setText(initialText)
        setAccessibilityHint(accessibilityHint)
        // Runs last, so a disableable field starts disabled and its icons are repainted in the
        // disabled color over whatever the watchers set.
        setDisabledState()
    }

    /**
     * Makes the end icon a clear button: it shows the clear image while the field has text, is
     * focused and is in DEFAULT state, and clears the text on tap.
     */
    private fun addClearButton(editText: TextInputEditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // In the error, success or disabled state, the end icon stays on the default
                // resource even when there is text.
                if (s.isNotEmpty() && state == FieldState.DEFAULT) {
                    setEndIcon(
                        ImageIds.imageClear,
                        ContextCompat.getColor(editText.context, ColorIds.colorDefault)
                    )
                } else {
                    setEndIcon(
                        defaultIconResId,
                        ContextCompat.getColor(editText.context, ColorIds.colorDefault)
                    )
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // The tap counts only on release, and only when it lands inside the right compound
        // padding, where the end icon is drawn.
        editText.setOnTouchListener { editView: View?, motionEvent: MotionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                // Touch released over the end icon area
                if (motionEvent.x >= editText.width - editText.compoundPaddingRight) {
                    editText.requestFocus()
                    // Emptying the text fires the watcher above, which sees empty text and
                    // restores the default end icon.
                    editText.setText("")
                    if (clearListener != null) {
                        clearListener!!.onClear()
                    }
                    // The event is consumed so the tap does not also move the cursor; other
                    // touches return false and keep normal editing.
                    return@setOnTouchListener true
                }
            }
            false
        }
        // Gaining focus with text shows the clear icon, and gaining focus while empty shows the
        // default icon. Losing focus always restores the default icon.
        editText.setOnFocusChangeListener { _: View?, focus: Boolean ->
            if (focus && this.editText.text.isNullOrEmpty()) {
                setEndIcon(
                    defaultIconResId,
                    ContextCompat.getColor(editText.context, ColorIds.colorDefault)
                )
            } else if (focus) {
                setEndIcon(
                    ImageIds.imageClear,
                    ContextCompat.getColor(editText.context, ColorIds.colorDefault)
                )
            } else {
                setEndIcon(
                    defaultIconResId,
                    ContextCompat.getColor(editText.context, ColorIds.colorDefault)
                )
            }
        }
    }

    /**
     * Adds a tap-to-reveal toggle on the end icon for password fields. It also applies the field
     * font, which is skipped in the layout editor.
     */
    private fun addPasswordToggle(editText: TextInputEditText) {
        // One mutable flag, starting false (masked), is shared by the watcher and the touch
        // handler so that both see each toggle.
        val isPasswordVisible = Ref.BooleanRef()
        editText.takeIf { !it.isInEditMode }?.apply {
            typeface = ResourcesCompat.getFont(context, StringIds.fieldFont)
        }
        editText.addTextChangedListener(
            PasswordVisibilityWatcher(
                isPasswordVisible,
                this,
                editText
            )
        )
        // Replaces any touch listener set earlier, including the clear button's.
        editText.setOnTouchListener { _: View?, motionEvent: MotionEvent ->
            onPasswordToggleTouch(
                editText,
                isPasswordVisible,
                motionEvent
            )
        }
    }

    /**
     * Returns true only for a release over the end icon, which consumes the event.
     */
    private fun onPasswordToggleTouch(
        editText: TextInputEditText,
        isPasswordVisible: Ref.BooleanRef,
        motionEvent: MotionEvent
    ): Boolean {
        // For example, with width 600 and compoundPaddingRight 96, a release at x ≥ 504 toggles,
        // and one at x = 400 falls through to normal editing.
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            // Touch released over the end icon area
            if (motionEvent.x >= editText.width - editText.compoundPaddingRight) {
                editText.requestFocus()
                // Visible switches to masked: it restores the password variation, shows the hidden
                // image, and clears the flag.
                if (isPasswordVisible.element) {
                    editText.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    setEndIcon(
                        ImageIds.imagePasswordHidden,
                        ContextCompat.getColor(editText.context, ColorIds.colorDefault)
                    )
                    isPasswordVisible.element = false
                } else {
                    // Text class with the visible-password variation, so the characters are shown
                    editText.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    setEndIcon(
                        ImageIds.imagePasswordVisible,
                        ContextCompat.getColor(editText.context, ColorIds.colorDefault)
                    )
                    isPasswordVisible.element = true
                }
                // Consumed so the toggle tap does not also place the cursor.
                return true
            }
        }
        return false
    }

    /**
     * Drives state from the text itself: any text containing "success" or "error" switches state.
     */
    private fun addValidationWatcher(editText: TextInputEditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Empty text changes nothing, so clearing the field keeps the current state.
                if (s.isNotEmpty()) {
                    if (s.contains("success")) {
                        setSuccessState()
                    } else if (s.contains("error")) {
                        setErrorRes(ErrorIds.requiredField)
                    } else if (state == FieldState.ERROR || state == FieldState.SUCCESS) {
                        // Text without either word resets only an error or success field. For
                        // example, editing "my error" to "my err" returns it to DEFAULT, while a
                        // disabled field is left alone.
                        setDefaultState()
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Only ERROR uses errorTextValue; the other states ignore it.
     */
    private fun applyState(state: FieldState, errorTextValue: String?) {
        when (state) {
            FieldState.DEFAULT -> {
                setDefaultState()
            }
            FieldState.ERROR -> {
                setErrorState(errorTextValue)
            }
            FieldState.SUCCESS -> {
                setSuccessState()
            }
            FieldState.DISABLED -> {
                setDisabledState()
            }
        }
    }

    /**
     * Resets the stroke color, label and helper appearance, and turns the error off. Icons go back
     * to the default resources in the default color.
     */
    fun setDefaultState() {
        inputLayout.setBoxStrokeColor(
            ContextCompat.getColor(
                context,
                ColorIds.colorNeutral
            )
        )
        inputLayout.setHintTextAppearance(BoxIds.normalLabel)
        inputLayout.setHelperTextTextAppearance(BoxIds.normalCaption)
        // Disabling the error also removes any message set by setErrorState.
        inputLayout.setErrorEnabled(false)
        setEndIcon(
            defaultIconResId,
            ContextCompat.getColor(context, ColorIds.colorDefault)
        )
        setStartIcon(
            startIconResId,
            ContextCompat.getColor(context, ColorIds.colorDefault)
        )
        state = FieldState.DEFAULT
    }

    /**
     * Greys out the field and stops editing and clicks; nothing in this class turns them back on.
     */
    fun setDisabledState() {
        // This is a no-op unless the disableable attribute was set, and it skips repeat calls.
        if (!disableable || state == FieldState.DISABLED) {
            return
        }
        editText.apply {
            isFocusableInTouchMode = false
            isClickable = false
            isLongClickable = false
            isEnabled = false
        }
        inputLayout.setBoxBackgroundColor(
            ContextCompat.getColor(
                context,
                ColorIds.colorDisabledText
            )
        )
        inputLayout.setBoxStrokeColor(
            ContextCompat.getColor(
                context,
                ColorIds.colorDisabledHint
            )
        )
        setEndIcon(
            defaultIconResId,
            ContextCompat.getColor(context, ColorIds.colorDisabled)
        )
        setStartIcon(
            startIconResId,
            ContextCompat.getColor(context, ColorIds.colorDisabled)
        )
        state = FieldState.DISABLED
    }

    /**
     * Resolves the string resource; setErrorState is skipped when the string is null or empty.
     */
    fun setErrorRes(error: Int) {
        val errorText = context.getString(error)
        if (!errorText.isNullOrEmpty()) {
            setErrorState(context.getString(error))
        }
    }

    /**
     * A null or empty message returns early and leaves the current state unchanged.
     */
    fun setErrorState(error: String?) {
        if (error.isNullOrEmpty()) {
            return
        }
        // Both the activated and not-activated entries get the same color, so the stroke and error
        // text keep one color either way.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_activated),
            intArrayOf(-android.R.attr.state_activated)
        )
        val colors1 = intArrayOf(
            ContextCompat.getColor(
                context,
                ColorIds.colorError
            ), ContextCompat.getColor(context, ColorIds.colorError)
        )
        val colors2 = intArrayOf(
            ContextCompat.getColor(
                context,
                ColorIds.colorErrorText
            ), ContextCompat.getColor(context, ColorIds.colorErrorText)
        )
        val myList1 = ColorStateList(states, colors1)
        val myList2 = ColorStateList(states, colors2)
        inputLayout.setBoxStrokeColorStateList(myList1)
        inputLayout.setErrorTextColor(myList2)
        inputLayout.setError(error)
        inputLayout.setErrorIconDrawable(
            VectorDrawableCompat.create(
                resources,
                ImageIds.imageError, context.theme
            )
        )
        // Only the start icon gets the error tint; the end icon stays as it was.
        setStartIcon(startIconResId, ContextCompat.getColor(context, ColorIds.colorErrorIcon))

        // The nullable lookup skips the padding when the inflated layout has no view with this id.
        val errorTextView: AppCompatTextView? = findViewById(ResourceIds.errorText)
        errorTextView?.setPadding(
            0,
            resources.getDimension(Dimen.errorTopPadding).toInt(),
            0,
            0
        )

        state = FieldState.ERROR
    }

    /**
     * Null or blank text is ignored, so it cannot hide helper text that is already shown.
     */
    fun setHelperText(helperText: CharSequence?) {
        if (!helperText.isNullOrBlank()) {
            inputLayout.setHelperTextEnabled(true)
            inputLayout.setHelperText(helperText)
            val helperTextView =
                findViewById<AppCompatTextView>(ResourceIds.helperText)
            helperTextView.setPadding(
                0,
                resources.getDimension(Dimen.errorTopPadding).toInt(),
                0,
                0
            )
        }
    }

    /**
     * Ids of 0 or below are ignored, leaving the current start icon in place.
     */
    fun setStartIcon(imageRes: Int, color: Int) {
        if (imageRes > 0) {
            val drawable = VectorDrawableCompat.create(
                context.resources,
                imageRes, context.theme
            )
            // mutate() gives this drawable its own state, so tinting it does not recolor other
            // drawables loaded from the same resource.
            val mutatedDrawable = DrawableCompat.wrap(drawable!!).mutate()
            val states = arrayOf(
                intArrayOf(android.R.attr.state_activated),
                intArrayOf(-android.R.attr.state_activated)
            )
            val colors =
                intArrayOf(color, color)
            val myList = ColorStateList(states, colors)
            inputLayout.setStartIconDrawable(mutatedDrawable)
            inputLayout.setStartIconTintList(myList)
            inputLayout.setStartIconContentDescription(startIconDescription)
            startIconDrawable = mutatedDrawable
            // The tint is applied both through the layout's tint list and on the drawable itself;
            // before Lollipop, a SRC_IN color filter is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DrawableCompat.setTint(mutatedDrawable, color)
            } else {
                mutatedDrawable.mutate()
                    .setColorFilter(color, PorterDuff.Mode.SRC_IN)
            }
        }
    }

    /**
     * Ids of 0 or below are ignored. Each call loads a fresh drawable and uses the
     * endIconDescription from XML.
     */
    fun setEndIcon(imageRes: Int, color: Int) {
        if (imageRes > 0) {
            val drawable = VectorDrawableCompat.create(
                context.resources,
                imageRes, context.theme
            )
            val mutatedDrawable = DrawableCompat.wrap(drawable!!).mutate()
            val states = arrayOf(
                intArrayOf(android.R.attr.state_activated),
                intArrayOf(-android.R.attr.state_activated)
            )
            val colors =
                intArrayOf(color, color)
            val myList = ColorStateList(states, colors)
            // Custom mode is set first so the layout shows this drawable instead of a built-in end
            // icon.
            inputLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM)
            inputLayout.setEndIconDrawable(mutatedDrawable)
            inputLayout.setEndIconTintList(myList)
            inputLayout.setEndIconContentDescription(endIconDescription)
            endIconDrawable = mutatedDrawable
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DrawableCompat.setTint(mutatedDrawable, color)
            } else {
                mutatedDrawable.mutate()
                    .setColorFilter(color, PorterDuff.Mode.SRC_IN)
            }
        }
    }

    /**
     * Restores only this view's own state, not the children's; text and state come back through
     * onRestoreInstanceState.
     */
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    /**
     * Freezes only this view. Each instance inflates the same child ids, so child-saved state
     * could otherwise overwrite another instance's on restore.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>?) {
        dispatchFreezeSelfOnly(container)
    }

    /**
     * The success image replaces the end icon, and the start icon is tinted in the success color.
     */
    fun setSuccessState() {
        inputLayout.setBoxStrokeColor(
            ContextCompat.getColor(
                context,
                ColorIds.colorSuccessHint
            )
        )
        inputLayout.setHintTextAppearance(BoxIds.successLabel)
        inputLayout.setHelperTextTextAppearance(BoxIds.successCaption)
        setEndIcon(
            ImageIds.imageSuccess,
            ContextCompat.getColor(context, ColorIds.colorSuccess)
        )
        setStartIcon(
            startIconResId,
            ContextCompat.getColor(context, ColorIds.colorSuccess)
        )

        state = FieldState.SUCCESS
    }

    /**
     * Each call installs a new delegate, replacing the previous one.
     */
    fun setAccessibilityHint(hint: String?) {
        inputLayout.setTextInputAccessibilityDelegate(TextFieldAccessibilityDelegate(inputLayout, hint))
    }

    /**
     * Fires every attached text watcher, which can change icons and state.
     */
    fun setText(text: String?) {
        editText.setText(text)
    }

    /**
     * Saves the parent state, text, error text and state name in one Bundle.
     */
    public override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        bundle.putParcelable("superState", super.onSaveInstanceState())
        bundle.putString("textValue", text)
        // A null error is stored as the string "null"; it is used on restore only when the saved
        // state is ERROR.
        bundle.putString("errorTextValue", inputLayout.getError().toString())
        bundle.putString("state", state.toString())

        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            // Setting the text first lets the watchers run, and applyState then overrides any
            // state they set.
            setText(state.getString("textValue"))
            val stateValue = state.getString("state")
            if (stateValue != null) {
                // For example, "ERROR" with "Required" calls setErrorState("Required"), and
                // "SUCCESS" calls setSuccessState.
                applyState(FieldState.valueOf(stateValue), state.getString("errorTextValue"))
            }
            // The parent gets the state saved under "superState", not the Bundle itself.
            super.onRestoreInstanceState(state.getParcelable("superState"))
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    /**
     * Fills accessibility node info from the edit text's content, an optional fixed hint, and the
     * layout's hint and error.
     */
    class TextFieldAccessibilityDelegate(
        private val layout: TextInputLayout,
        private val hintText: String?
    ) :
        TextInputLayout.AccessibilityDelegate(layout) {

        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfoCompat
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            // Starts from the typed text; a non-empty hintText replaces it.
            var hint: CharSequence? = layout.editText?.text
            if (!hintText.isNullOrEmpty()) {
                hint = hintText
            }
            // The local `error` holds the layout's hint, and `helperText` holds the layout's error
            // message.
            val error = layout.getHint()
            val helperText = layout.getError()
            val showHintText = !TextUtils.isEmpty(hint)
            val showErrorText = !TextUtils.isEmpty(error)
            val showHelperText = !TextUtils.isEmpty(helperText)
            // For example, with no hintText, text "abc" and layout hint "Email", the node text is
            // "abc" and its hint text is "Email". With empty text, the node text becomes "Email".
            if (showHintText) {
                info.setText(hint)
            } else if (showErrorText) {
                info.setText(error)
            }
            // showingHintText is true only when the node text came from the layout hint.
            if (showErrorText) {
                info.setHintText(error)
                info.setShowingHintText(!showHintText && showErrorText)
            }
            // A non-empty layout error is reported as the node's error and marks the content
            // invalid.
            if (showHelperText) {
                info.setError(helperText)
                info.setContentInvalid(true)
            }
        }
    }

}

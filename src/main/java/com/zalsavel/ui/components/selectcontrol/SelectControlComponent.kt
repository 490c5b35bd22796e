/*
 * A checkable row made of a background, a check indicator image, a label and a hint text, all
 * inflated from one layout and set up from styled XML attributes. Construction reads the
 * attributes, inflates the layout and then applies the attributes, in that order because applying
 * them writes to the inflated views. A click calls toggle, which goes through setChecked to
 * notifyCheckedChanged. Only a real change updates the flag, notifies the registered listeners,
 * refreshes the indicator and rebuilds the drawable state. Subclasses supply the background and
 * indicator drawables and may override updateIndicator.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Checkable
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.resources.AttrIds
import app.resources.AttributeIds
import app.resources.LayoutIds
import app.resources.ViewIds
import app.ui.attrs.SelectControlComponentAttributes as SelectControlAttributes
import app.ui.ext.expandTouchTarget
import app.ui.ext.setVisible

open class SelectControlComponent
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RelativeLayout(context, attrs, defStyleAttr), Checkable {
    // Listeners run in the order they were registered. Adding the same listener twice makes it run
    // twice, and removing it drops only the first match.
    private val changeListeners: MutableList<OnCheckedChangeListener> = ArrayList()
    private var labelText: String? = null
    private var hintText: String? = null
    private var hintShown = false
    private var checked = false
    private var defaultLabel: String? = null
    private var defaultHint: String? = null
    private var displayText: String? = null
    private lateinit var componentAttributes: SelectControlAttributes

    init {
        readAttributes(attrs)
        inflateLayout(context)
        applyAttributes()
    }

    // Each view accessor runs findViewById on every access instead of caching the view, so it
    // needs inflateLayout to have run first.
    val backgroundView: RelativeLayout
        get() = findViewById(ViewIds.selectControlBackground)

    val hintTextView: AppCompatTextView
        get() = findViewById(ViewIds.selectControlHintText)

    val indicatorView: CheckableImageView
        get() = findViewById(ViewIds.selectControlIndicator)

    val labelView: AppCompatTextView
        get() = findViewById(ViewIds.selectControlLabel)

    private fun inflateLayout(context: Context) {
        // Inflates the layout with this view as its root, so the child views are attached directly
        // to it.
        inflate(context, LayoutIds.selectControlLayout, this)
    }

    private fun readAttributes(set: AttributeSet?) {
        val ta = context.obtainStyledAttributes(set, AttributeIds.selectControlComponent)
        componentAttributes = SelectControlAttributes(ta)
    }

    private fun applyAttributes() {
        val attributes = componentAttributes
        setLabelText(attributes.title)
        setDefaultLabel(attributes.label)
        setDefaultHint(attributes.hint)
        // The hint mode comes from the focusable attribute. Because this call runs after
        // setDefaultLabel and setDefaultHint, it sets displayText a last time: to the default hint
        // when true, and to the default label otherwise.
        setHintShown(attributes.focusable)
        // Sets the initial value directly so no listener fires during construction.
        // updateIndicator below then shows or hides the indicator to match it.
        setCheckedState(attributes.checked)
        isEnabled = attributes.enabled
        isClickable = attributes.selectable
        isFocusable = true
        updateIndicator()
        expandTouchTarget()
    }

    /**
     * Updates the checked state and notifies the listeners when it changes.
     *
     * @param checked value of new state that will be checked
     * @param animated passed on to [updateIndicator]
     */
    private fun notifyCheckedChanged(checked: Boolean, animated: Boolean = true) {
        // Returns early when the state is unchanged. Listeners run before the indicator and the
        // drawable state update, and they already see the new value through isChecked.
        if (this.checked != checked) {
            this.checked = checked
            changeListeners.forEach { listener -> listener.onCheckedChanged(this@SelectControlComponent, this.checked) }
            updateIndicator(animated)
            refreshDrawableState()
        }
    }

    /**
     * Set checked state without triggering listeners
     *
     * @param checked the new state
     */
    private fun setCheckedState(checked: Boolean) {
        this.checked = checked
    }

    /**
     * Register an [OnCheckedChangeListener] that will be called when the select control is checked or unchecked.
     *
     * @param listener the listener to be called on checked changes
     */
    fun addOnCheckedChangeListener(listener: OnCheckedChangeListener) {
        changeListeners.add(listener)
    }

    /**
     * Remove a previously registered [OnCheckedChangeListener].
     *
     * @param listener listener that should be removed
     *
     * @see .addOnCheckedChangeListener
     */
    fun removeOnCheckedChangeListener(listener: OnCheckedChangeListener) {
        changeListeners.remove(listener)
    }

    override fun isChecked(): Boolean {
        return checked
    }

    fun setDefaultLabel(defaultLabel: String?) {
        this@SelectControlComponent.defaultLabel = defaultLabel
        // Overwrites displayText, so whichever of this method and setDefaultHint runs last decides
        // the accessibility text.
        displayText = this@SelectControlComponent.defaultLabel
    }

    fun setDefaultHint(defaultHint: String?) {
        this@SelectControlComponent.defaultHint = defaultHint
        displayText = this@SelectControlComponent.defaultHint
    }

    fun setHintShown(hintShown: Boolean) {
        this.hintShown = hintShown
        // Reapplies the stored default so displayText matches the new mode. refreshDrawableState
        // then adds or drops the hint-shown state.
        if (hintShown) {
            setDefaultHint(defaultHint)
        } else {
            setDefaultLabel(defaultLabel)
        }
        refreshDrawableState()
    }

    fun setHintText(hintText: String?) {
        this@SelectControlComponent.hintText = hintText
        hintTextView.text = this@SelectControlComponent.hintText
        // Hidden when the hint is null or empty, and shown otherwise.
        hintTextView.setVisible(!(hintText.isNullOrEmpty()))
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Reserves two extra slots, one for the hint-shown state and one for state_checked. Each
        // is merged only when its flag is set.
        val drawableState = super.onCreateDrawableState(extraSpace + 2)
        if (hintShown) {
            mergeDrawableStates(drawableState, EXTRA_STATE_SET)
        }
        if (isChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }
        return drawableState
    }

    override fun onInitializeAccessibilityEvent(event: AccessibilityEvent?) {
        super.onInitializeAccessibilityEvent(event)
        event?.isChecked = isChecked
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo?) {
        super.onInitializeAccessibilityNodeInfo(info)
        info?.isCheckable = true
        info?.isChecked = isChecked
        // Falls back from displayText to labelText to the class's simple name. For example, a
        // SwitchComponent with neither text is announced as "SwitchComponent".
        info?.text = displayText ?: (labelText ?: (this::class.simpleName))
    }

    override fun performClick(): Boolean {
        // Toggles before calling super so any click listener already sees the new checked state.
        toggle()
        return super.performClick()
    }

    fun setLabelText(labelText: String?) {
        this.labelText = labelText
        labelView.text = this.labelText
        labelView.setVisible(!(labelText.isNullOrEmpty()))
    }

    open fun updateIndicator(animated: Boolean = true) {
        // When unchecked, the indicator is hidden. When checked, it is shown and its animated
        // drawable, if one is set, is started.
        if (!isChecked) {
            indicatorView.visibility = View.GONE
        } else {
            indicatorView.visibility = View.VISIBLE
            (indicatorView.drawable as AnimatedVectorDrawableCompat?)?.start()
        }
    }

    override fun setChecked(checked: Boolean) {
        // Goes through notifyCheckedChanged, so unlike setCheckedState this notifies listeners and
        // animates the indicator.
        notifyCheckedChanged(checked)
    }

    override fun toggle() {
        setChecked(!checked)
    }

    fun interface OnCheckedChangeListener {
        /**
         * Called when the checked state of a select control has changed.
         *
         * @param view the select control whose state changed
         * @param newCheckedState the new checked state
         */
        fun onCheckedChanged(
            view: View,
            newCheckedState: Boolean
        )
    }

    companion object {
        /**
         * A custom hint-shown state, merged by onCreateDrawableState so that state-list resources
         * can style the hint mode.
         */
        private val EXTRA_STATE_SET = intArrayOf(AttrIds.stateHintShown)
        private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
    }
}

/*
 * An image view that carries a checked flag and exposes it both as the platform state_checked
 * drawable state and to accessibility services. setChecked and toggle change the flag,
 * refreshDrawableState rebuilds the state through onCreateDrawableState, and drawableStateChanged
 * then redraws the view.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageView

class CheckableImageView
/**
 * attrs is non-null, so this view can only be built with an AttributeSet, as when it is inflated
 * from layout XML.
 */
constructor(context: Context, attrs: AttributeSet) : AppCompatImageView(context, attrs), Checkable {
    private var checked: Boolean = false

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // Redraws at once so drawables that react to the new state, such as a checked selector,
        // show it without waiting for another draw.
        invalidate()
    }

    override fun isChecked(): Boolean {
        return checked
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Reserves one extra slot so state_checked has room when it is merged below.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }
        return drawableState
    }

    override fun onInitializeAccessibilityEvent(event: AccessibilityEvent) {
        super.onInitializeAccessibilityEvent(event)
        event.isChecked = checked
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.isCheckable = true
        info.isChecked = checked
    }

    override fun setChecked(checked: Boolean) {
        if (checked != this.checked) {
            this.checked = checked
            // Runs only on a real change, so setting the same value twice does not rebuild the
            // drawable state.
            refreshDrawableState()
        }
    }

    override fun toggle() {
        setChecked(!checked)
    }

    companion object {
        private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
    }
}
